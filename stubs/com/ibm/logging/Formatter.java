// Stands in for com.ibm.logging.Formatter of an outside logging toolkit (not in any registry).
package com.ibm.logging;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Turns a record into one line (or several, for a stack trace) of text.
 */
public abstract class Formatter {

    /** Line separator for subclasses that write more than one line. */
    protected String lineSep = System.getProperty("line.separator");

    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat _timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public Formatter() {
    }

    /** The text of the record. */
    public abstract String format(ILogRecord record);

    /** Separator between the parts of a line. */
    public String getSeparator() {
        return " ";
    }

    /** Sets the SimpleDateFormat pattern of getDate. */
    public void setDateFormat(String pattern) {
        _dateFormat = new SimpleDateFormat(pattern);
    }

    public synchronized String getDate(long timeStamp) {
        return _dateFormat.format(new Date(timeStamp));
    }

    /** Time of day, to the millisecond. */
    public synchronized String getTime(long timeStamp) {
        return _timeFormat.format(new Date(timeStamp));
    }

    /**
     * The text of a text record, or the message of a message record:
     * its key followed by the bundle text with the parameters filled in.
     */
    public String getMessage(ILogRecord record) {
        String text = (String) record.getAttribute("text");
        if (text != null) {
            return text;
        }
        String key = (String) record.getAttribute("messageKey");
        String file = (String) record.getAttribute("messageFile");
        Object[] params = (Object[]) record.getAttribute("messageParameters");
        String pattern = null;
        try {
            if (file != null) {
                pattern = ResourceBundle.getBundle(file).getString(key);
            }
        } catch (MissingResourceException mre) {
        }
        if (pattern == null) {
            // no bundle or no such key: show the key and the raw parameters
            StringBuffer sb = new StringBuffer(String.valueOf(key));
            for (int i = 0; params != null && i < params.length; i++) {
                sb.append(' ').append(params[i]);
            }
            return sb.toString();
        }
        return key + ": " + MessageFormat.format(pattern, params);
    }
}
