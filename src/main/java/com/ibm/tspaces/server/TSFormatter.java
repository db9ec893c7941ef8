package com.ibm.tspaces.server;

import com.ibm.logging.Formatter;
import com.ibm.logging.ILogRecord;

/** TSFormatter manages the way log records are
    written out to the log file. Log records are
    designed to be read linearly or by tools
    like AWK.
*/

public class TSFormatter extends Formatter implements TSLogTypes, FormatChangeListener {

    // log file separator
    private static String _sep = null;
    /**
     * Year, month and day are separated by dots, so dates sort correctly as text.
     */
    private static final String _dateFmt = "yyyy.MM.dd";
    private int _formatStyle = 0;

    /** A normal call.  */
    public TSFormatter() {
        super();
        _sep = getSeparator();
        setDateFormat(_dateFmt);
        // Only this constructor follows the global style and registers for later changes.
        _formatStyle = TSLogger.getFormatStyle();
        // make sure we get notified when user changes format
        TSLogger.addFormatChangeListener(this);
    }

    /** Creates a formatter with a fixed format style. */
    public TSFormatter(int format) {
        super();
        _sep = getSeparator();
        setDateFormat(_dateFmt);
        // This instance is not registered as a listener, so the style stays fixed unless
        // formatChanged is called directly.
        _formatStyle = format;
    }

    /** this is called when user changes format. */
    public void formatChanged(int format) {
        _formatStyle = format;
    }

    /** This method is where the output stream and attributes are combined
        and the various types of log records are handled.
    */
    public String format(ILogRecord iLogEvent) {
        long type = iLogEvent.getType();
        StringBuffer out = new StringBuffer(256); // save some space

        String thr = (String) iLogEvent.getAttribute("threadID");
        String cls = (String) iLogEvent.getAttribute("loggingClass");
        String meth = (String) iLogEvent.getAttribute("loggingMethod");

        // if user failed to say what type of message give them one
        if (((type & TS_TRACE) == 0) && ((type & TS_MESSAGE) == 0)) {
            if ((type & TS_ALWAYS) != 0) {
                type |= TS_MESSAGE;
            } else if (((type & 8L) == 0) && ((type & 1L) == 0) && ((type & 2L) == 0) && ((type & 4L) == 0)) {
                type |= TS_TRACE;
            } else {
                type |= TS_MESSAGE;
            }
        }

        // show the time of the event
        // If it's short format, we don't output the date/time stamp
        // TRC Log type
        if ((type & TS_TRACE) != 0) {
            if (_formatStyle != TSLogger._FORMATSTYLE_MINIMAL) {
                out.append(getTime(iLogEvent.getTimeStamp())).append(_sep); // time stamp
            }

            // records logged from dbg.* show only the thread
            if (((type & TS_ALWAYS) != 0) && ("dbg.*".equals(cls + "." + meth))) {
                out.append(thr + "|" + _sep);
            } else {
                if (_formatStyle != TSLogger._FORMATSTYLE_MINIMAL) {
                    out.append(thr + "|" + cls + "." + meth + _sep);
                } else {
                    // Minimal style shortens class names with stripExtra.
                    String newcls = stripExtra(cls);
                    out.append(thr + "|" + newcls + "." + meth + _sep);
                }
            }

            out.append(getMessage(iLogEvent));

            // Bit 0x200 marks an exception record. The exception is printed only when both the
            // throwable and its trace attributes are present.
            if ((type & 0x200L) != 0) {
                // if we have an exception trace then give a
                // header and then dump out StackTrace
                Throwable t = (Throwable) iLogEvent.getAttribute("throwable");
                String trace = (String) iLogEvent.getAttribute("throwableTrace");

                if ((t != null) && (trace != null)) {
                    out.append("Exception: " + t + lineSep).append(trace);
                }
            }

        } else // MSG Log Type
          if ((type & TS_MESSAGE) != 0) {
            // Only the first matching prefix is written, checked in the order WARNING, ERROR,
            // FATAL.
            if ((type & 2L) != 0) {
                out.append("WARNING: ");
            } else if ((type & 4L) != 0) {
                out.append("ERROR: ");
            } else if ((type & 8L) != 0) {
                out.append("FATAL: ");
            }

            if (_formatStyle != TSLogger._FORMATSTYLE_MINIMAL) {
                out.append(getDate(iLogEvent.getTimeStamp())).append("|");
                out.append(getTime(iLogEvent.getTimeStamp())).append(_sep); // time stamp
            }

            // TS_ALWAYS messages leave out the thread id.
            if ((type & TS_ALWAYS) != 0) {
                out.append(getMessage(iLogEvent));
            } else {
                out.append(thr + ": ").append(getMessage(iLogEvent));
            }

            if ((type & 0x200L) != 0) {
                // if we have an exception trace then give a
                // header and then dump out StackTrace
                Throwable t = (Throwable) iLogEvent.getAttribute("throwable");
                String trace = (String) iLogEvent.getAttribute("throwableTrace");

                if ((t != null) && (trace != null)) {
                    out.append("Exception: " + t + lineSep).append(trace);
                }
            }
        }

        return out.toString();
    }

    /** strip out some info to make logging more readable.
    */
    private String stripExtra(String inputClass) {
        // 15 is the length of "com.ibm.tspaces", so "com.ibm.tspaces.server.TSFileStore" becomes
        // "*.server.TSFileStore".
        int len = 15;
        if (inputClass.startsWith("com.ibm.tspaces")) {
            return "*" + inputClass.substring(len);
        }

        // Names outside that package are returned unchanged.
        return inputClass;
    }
}
