// Stands in for com.ibm.logging.IFilter of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * Decides whether a handler writes a record.
 */
public interface IFilter {

    public boolean isLoggable(ILogRecord record);
}
