// Part of the stand-in for the com.ibm.logging toolkit: the record TraceLogger builds.
package com.ibm.logging;

import java.util.HashMap;

/**
 * The ILogRecord built by TraceLogger for each call.
 */
class LogRecord implements ILogRecord {

    private long _type;
    private long _timeStamp = System.currentTimeMillis();
    private HashMap _attributes = new HashMap();

    LogRecord(long type, Object cls, String method) {
        _type = type;
        setAttribute("threadID", Thread.currentThread().getName());
        setAttribute("loggingClass", cls instanceof String ? (String) cls
                     : cls instanceof Class ? ((Class) cls).getName()
                     : cls == null ? null : cls.getClass().getName());
        setAttribute("loggingMethod", method);
    }

    void setAttribute(String name, Object value) {
        _attributes.put(name, value);
    }

    public long getType() {
        return _type;
    }

    public long getTimeStamp() {
        return _timeStamp;
    }

    public Object getAttribute(String name) {
        return _attributes.get(name);
    }
}
