// Stands in for com.ibm.logging.TraceLogger of an outside logging toolkit (not in any registry).
package com.ibm.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * A logger that builds a record for each text, message or exception call
 * and hands it to all its handlers; the handlers' filters pick what they write.
 */
public class TraceLogger {

    /** Type bit set on every exception record. */
    private static final long EXCEPTION_BIT = 0x200L;

    protected String _name;
    protected String _description;
    protected String _organization;
    protected String _server;
    protected String _client;
    protected String _product;
    private String _messageFile = null;
    private boolean _logging = false;
    private Vector _handlerList = new Vector();

    public TraceLogger(String name, String description) {
        _name = name;
        _description = description;
    }

    public void setOrganization(String organization) {
        _organization = organization;
    }

    public void setServer(String server) {
        _server = server;
    }

    public void setClient(String client) {
        _client = client;
    }

    public void setProduct(String product) {
        _product = product;
    }

    /** Base name of the ResourceBundle that holds the message keys. */
    public void setMessageFile(String messageFile) {
        _messageFile = messageFile;
    }

    /** When false, text, message and exception do nothing. */
    public void setLogging(boolean logging) {
        _logging = logging;
    }

    public void addHandler(IHandler handler) {
        if (!_handlerList.contains(handler)) {
            _handlerList.addElement(handler);
        }
    }

    public void removeHandler(IHandler handler) {
        _handlerList.removeElement(handler);
    }

    /** Logs a text. */
    public void text(long type, Object cls, String method, String text) {
        if (!_logging) {
            return;
        }
        LogRecord r = new LogRecord(type, cls, method);
        r.setAttribute("text", text);
        publish(r);
    }

    /** Logs the message of that key in the message file. */
    public void message(long type, Object cls, String method, String key) {
        message(type, cls, method, key, new Object[0]);
    }

    public void message(long type, Object cls, String method, String key, Object p1) {
        message(type, cls, method, key, new Object[] {p1});
    }

    public void message(long type, Object cls, String method, String key, Object p1, Object p2) {
        message(type, cls, method, key, new Object[] {p1, p2});
    }

    private void message(long type, Object cls, String method, String key, Object[] params) {
        if (!_logging) {
            return;
        }
        LogRecord r = new LogRecord(type, cls, method);
        r.setAttribute("messageKey", key);
        r.setAttribute("messageFile", _messageFile);
        r.setAttribute("messageParameters", params);
        publish(r);
    }

    /** Logs an exception and its stack trace. */
    public void exception(long type, Object cls, String method, Throwable t) {
        if (!_logging) {
            return;
        }
        LogRecord r = new LogRecord(type | EXCEPTION_BIT, cls, method);
        r.setAttribute("text", "");
        r.setAttribute("throwable", t);
        StringWriter sw = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(sw, true));
        }
        r.setAttribute("throwableTrace", sw.toString().trim());
        publish(r);
    }

    private void publish(ILogRecord r) {
        Object[] handlers = _handlerList.toArray();
        for (int i = 0; i < handlers.length; i++) {
            ((IHandler) handlers[i]).handleRecord(r);
        }
    }
}
