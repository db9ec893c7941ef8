// Stands in for com.ibm.logging.ILogRecord of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * One logged event: its type bits, when it happened and its attributes
 * ("threadID", "loggingClass", "loggingMethod", "text", "messageKey",
 * "messageFile", "messageParameters", "throwable", "throwableTrace").
 */
public interface ILogRecord {

    public long getType();

    public long getTimeStamp();

    /** The attribute of that name, or null. */
    public Object getAttribute(String name);
}
