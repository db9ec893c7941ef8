/*
 * A single process-wide logger with two channels, trace and message, each with its own mask filter
 * and up to three default handlers (console, file, socket) kept in a table by fixed names.
 * getLogger builds the instance once, takes the local IP address for its name, adds both console
 * handlers, then installs level-0 masks. setMask replaces the filter on every default handler of a
 * channel, and setHandlerMaskToCurrent gives a newly built handler the current filter.
 * setTraceLevel maps a level to a mask and a static on/off flag that callers test before logging.
 * An in-memory circular handler can stand in for the trace console and file handlers.
 */
package com.ibm.tspaces.server;

import com.ibm.logging.AllMaskFilter;
import com.ibm.logging.AnyMaskFilter;
import com.ibm.logging.ConsoleHandler;
import com.ibm.logging.ErrorHandler;
import com.ibm.logging.ExcludeMaskFilter;
import com.ibm.logging.FileHandler;
import com.ibm.logging.Handler;
import com.ibm.logging.IFilter;
import com.ibm.logging.IHandler;
import com.ibm.logging.MaskFilter;
import com.ibm.logging.SocketHandler;
import com.ibm.logging.TraceLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the TSpaces custom tracing and messaging logger.
 */
public class TSLogger extends TraceLogger implements TSLogTypes {

    /**
     * Created lazily by getLogger under the class lock; every caller of getLogger shares this one
     * instance.
     */
    private static TSLogger      _instance = null;
    /**
     * Filled in by getLogger before the constructor runs, because the two-argument constructor
     * passes it to setServer.
     */
    private static String    _ipAddr = null;

    // Handlers by name.
    private Hashtable           _handlers = new Hashtable();
    // mask[0] is trace
    // mask[1] is msg
    private MaskFilter[]        _mask = {null, null};
    /**
     * Kind of filter last installed per channel, indexed like _mask; stays -1 until setMask gets a
     * known mask type.
     */
    private int[]               _maskType = {-1, -1};


    /**
     * Handlers added through addHandler minus those removed through removeHandler; stopHandlers
     * sets it back to zero.
     */
    private int _handlerCount = 0;

    /**
     * Read directly by callers such as TSObjectInputStream to skip building log text while a
     * channel is off; changed through setMessaging and setTracing.
     */
    public static boolean messageOn = false;
    public static boolean traceOn = false;


    /**
     * Prefix for handlers added without a name; _handlerNameInc supplies the suffix, so the first
     * unnamed handler becomes TShandler0 and the next TShandler1.
     */
    private static final String _handlerBase = "TShandler";
    private int _handlerNameInc = 0;

    /**
     * The trace mask
     */
    public static final int _TRACE_MASK = 0;
    /**
     * The messaging mask
     */
    public static final int _MSG_MASK  = 1;

    /**
     * Fixed keys into _handlers; the add, remove and get methods below find a default handler by
     * these names, so at most one handler per name is reachable through them.
     */
    public static final String _DFLT_TRACE_CONSOLE = "TSpacesTraceConsoleHandler";
    public static final String _DFLT_TRACE_FILE = "TSpacesTraceFileHandler";
    public static final String _DFLT_TRACE_SOCKET = "TSpacesTraceSocketHandler";
    public static final String _DFLT_MSG_CONSOLE = "TSpacesMessageConsoleHandler";
    public static final String _DFLT_MSG_FILE = "TSpacesMessageFileHandler";
    public static final String _DFLT_MSG_SOCKET = "TSpacesMessageSocketHandler";

    /**
     * Accepted values for setMask's maskType; any other value makes setMask change nothing.
     */
    public static final int _MASK_TYPE_ANY = 1;
    public static final int _MASK_TYPE_ALL = 2;
    public static final int _MASK_TYPE_EXC = 3;


    /**
     * Message resource name passed to setMessageFile when the singleton is built.
     */
    public static final String MSGFILE = "com.ibm.tspaces.server.TraceMsg";

    // House keeping
    public static boolean          _TRACEON = false;
    /**
     * These mirror the last setTraceLevel call for each channel: whether it is on and which level
     * 0 to 3 was chosen.
     */
    public static boolean          _MSGON = false;
    public static int              _TRACELEVEL = 0;
    public static int              _MSGLEVEL = 0;

    // in memory debugging ------------------------
    private Handler _inMemoryH = null;


    /**
     * The only style values kept; setFormatStyle maps anything else to FULL.
     */
    public final static int _FORMATSTYLE_FULL = 1;
    public final static int _FORMATSTYLE_MINIMAL = 2;
    /**
     * Starts at 0, which is neither style, so the first setFormatStyle call always counts as a
     * change and notifies every listener.
     */
    private static int _formatStyle = 0; // uninitialised
    /**
     * Listeners told when the style changes; removeHandler also drops a handler from here if it is
     * a listener.
     */
    private static Vector _formatChangeListeners = new Vector();

    /**
     * Remembered so stopInMemoryDebug can rebuild the trace file handler on the same file after
     * in-memory debugging ends.
     */
    private String _traceFile = null;
    private String _msgFile = null;

    /**
     * ctor
     */
    private TSLogger() {
        // Fixed name only; server, client and product are not set here, so getLogger uses the
        // two-argument form.
        super("TupleSpaceLogger", "TupleSpace logger");
    }

    private TSLogger( String name, String desc) {
        super(name, desc);

        // specific to the TupleSpace server...
        setOrganization("IBM");
        // Relies on getLogger having set _ipAddr first; if it has not, the server field is set to
        // null.
        setServer(_ipAddr);
        setClient("tsclients");
        setProduct("TSpaces server version 3.1.04 Release - April 15, 2004");
    }

    /**
     * Get the singleton.
     */
    public static synchronized TSLogger getLogger() {
        // The class-level lock keeps two first callers from each building an instance.
        if (_instance == null) {
            try {
            InetAddress ourAddress = InetAddress.getLocalHost();
                String tempHostName = ourAddress.toString();
                _ipAddr = tempHostName.substring(tempHostName.indexOf("/")+1);
            }
            catch(UnknownHostException uhe) {
                _ipAddr = "127.0.0.1"; // default to loopback
            }
            // we get here only on the first access.
            _instance = new TSLogger("TupleSpaceServerLog:"+
                                     TSLogger._ipAddr,
                                     "TupleSpace server logger on "+
                                     TSLogger._ipAddr);
            _instance.setMessageFile(TSLogger.MSGFILE);

            // logging is always enabled, it is the handlers that
            // activate this
            _instance.setLogging(true);
            // console handlers added for tracing and messaging,
            // others added as necessary.
            _instance.addDefaultTraceConsoleHandler();
            _instance.addDefaultMsgConsoleHandler();
            // Mask is set on ALL, defaults
            // for messaging and tracing of each console handler
            // are different.

            TSLogger.setTracing(false);
            // Both flags start off, so callers that test traceOn or messageOn log nothing until
            // setTraceLevel raises a level.
            TSLogger.setMessaging(false);

            // These are the level-0 masks that setTraceLevel also uses; because the two console
            // handlers already exist, addFilter attaches the new filters to them directly.
            _instance.setMask(TSLogger._TRACE_MASK, 0x7fffL, TSLogger._MASK_TYPE_ALL);
            _instance.setMask(TSLogger._MSG_MASK, 0xdfffL, TSLogger._MASK_TYPE_ALL);

        }
        return _instance;
    }

    /**
     * See: TraceLogger.addHandler("...")
     *      Table version of the handler, allowing
     *      quicker access via name
     */
    public synchronized void addHandler( IHandler handler) {
        // The parent registers the handler first; a handler without a name gets TShandlerN here
        // before its name is used as the table key, since Hashtable rejects null keys.
        super.addHandler(handler);
        if ((handler.getName()) == null) {
            handler.setName(""+TSLogger._handlerBase+(_handlerNameInc++));
        }
        // A handler with a name already in the table replaces that entry, so name lookups find
        // only the latest one.
        _handlers.put(handler.getName(), handler);
        _handlerCount++;
    }

    /**
     * Create and add our default tracing console handler.
     */
    void addDefaultTraceConsoleHandler() {
        // remove old one if necessary.
        removeDefaultTraceConsoleHandler();

        // Uses the fixed default name so the remove and get methods can find it; it gets the
        // default TSFormatter, while the message console asks for FULL style.
        ErrorHandler eh = new ErrorHandler(TSLogger._DFLT_TRACE_CONSOLE,
                                           "TSpaces tracing console handler");
        eh.addFormatter(new TSFormatter());
        // The filter goes on before addHandler so the handler never runs without the channel mask;
        // while no mask exists yet nothing is attached, and a later setMask reaches the handler
        // through addFilter.
        setHandlerMaskToCurrent(TSLogger._TRACE_MASK,
                                eh);          // set current mask filter
        addHandler(eh);                       // activate it
    }

    /**
     * Create message console handler.
     */
    void addDefaultMsgConsoleHandler() {
        // remove old one if necessary.
        removeDefaultMsgConsoleHandler();

        ErrorHandler eh = new ErrorHandler(TSLogger._DFLT_MSG_CONSOLE,
                                           "TSpaces messaging console handler");
        eh.addFormatter(new TSFormatter(TSLogger._FORMATSTYLE_FULL));
        setHandlerMaskToCurrent(TSLogger._MSG_MASK,
                                eh);          // set current mask filter
        addHandler(eh);                       // activate it
    }

    /**
     * Tracing file handler.
     */
    void addDefaultTraceFileHandler(String fileName) {

        // Stored before the old handler is removed so stopInMemoryDebug can rebuild this handler
        // on the same file.
        _traceFile = fileName;

        // remove old one if necessary.
        removeDefaultTraceFileHandler();

        FileHandler fh = new FileHandler(TSLogger._DFLT_TRACE_FILE,
                                           "TSpaces tracing file handler",
                                           fileName);
        fh.deleteLog();

        fh.addFormatter(new TSFormatter());
        setHandlerMaskToCurrent(TSLogger._TRACE_MASK,
                                fh);          // set current mask filter
        addHandler(fh);                       // activate it
        // Logged after addHandler, so the new file handler can record its own start if the trace
        // mask admits this entry.
        text(286720L, "TSLogger", "addDfltTraceFile",
             "Trace file started: "+fileName);
    }

    /**
     * Add file message handler.
     */
    void addDefaultMsgFileHandler(String fileName) {
        // remove old one if necessary.
        _msgFile = fileName;

        // Any earlier message file handler is stopped and unregistered before the new one takes
        // its name.
        removeDefaultMsgFileHandler();

        FileHandler fh = new FileHandler(TSLogger._DFLT_MSG_FILE,
                                           "TSpaces messaging file handler",
                                           fileName);
        fh.deleteLog();

        fh.addFormatter(new TSFormatter(TSLogger._FORMATSTYLE_FULL));
        setHandlerMaskToCurrent(TSLogger._MSG_MASK,
                                fh);          // set current mask filter
        addHandler(fh);                       // activate it
        // Reports the new file through the message channel as a message key with the file name as
        // its value, not as literal text.
        message(311296L, "TSLogger",
                "addDfltMessageFile",
                "TS_MISC0009I",
                fileName );
    }

    /**
     * Add tracing socket handler.
     */
    void addDefaultTraceSocketHandler(String server, int port) {
        // remove old one if necessary.
        removeDefaultTraceSocketHandler();

        SocketHandler sh = new SocketHandler(TSLogger._DFLT_TRACE_SOCKET,
                                             "TSpaces tracing socket handler",
                                             server, port);
        sh.addFormatter(new TSFormatter());
        setHandlerMaskToCurrent(TSLogger._TRACE_MASK,
                                sh);          // set current mask filter
        addHandler(sh);
    }

    /**
     * Add messaging socket handler.
     */
    void addDefaultMsgSocketHandler(String server, int port) {
        // remove old one if necessary.
        removeDefaultMsgSocketHandler();

        SocketHandler sh = new SocketHandler(TSLogger._DFLT_MSG_SOCKET,
                                             "TSpaces messaging socket handler",
                                             server, port);
        // Unlike the message console and file handlers, the message socket handler gets the
        // default formatter, not FULL style.
        sh.addFormatter(new TSFormatter());
        setHandlerMaskToCurrent(TSLogger._MSG_MASK,
                                sh);          // set current mask filter
        addHandler(sh);
    }

    /**
     * Stops the handler before unregistering it; does nothing when no handler of this name is
     * registered, so it is safe to call before every add.
     */
    void removeDefaultTraceConsoleHandler() {
        IHandler handler = (IHandler)_handlers.get(TSLogger._DFLT_TRACE_CONSOLE);
        if (handler != null) {
            handler.stop();
            removeHandler(handler);
        }
    }

    void removeDefaultMsgConsoleHandler() {
        IHandler handler = (IHandler)_handlers.get(TSLogger._DFLT_MSG_CONSOLE);
        if (handler != null) {
            handler.stop();
            removeHandler(handler);
        }
    }

    void removeDefaultTraceFileHandler() {
        IHandler handler = (IHandler)_handlers.get(TSLogger._DFLT_TRACE_FILE);
        if (handler != null) {
            handler.stop();
            removeHandler(handler);
        }
    }

    void removeDefaultMsgFileHandler() {
        IHandler handler = (IHandler)_handlers.get(TSLogger._DFLT_MSG_FILE);
        if (handler != null) {
            handler.stop();
            removeHandler(handler);
        }
    }

    void removeDefaultTraceSocketHandler() {
        IHandler handler = (IHandler)_handlers.get(TSLogger._DFLT_TRACE_SOCKET);
        if (handler != null) {
            handler.stop();
            removeHandler(handler);
        }
    }

    void removeDefaultMsgSocketHandler() {
        IHandler handler = (IHandler)_handlers.get(TSLogger._DFLT_MSG_SOCKET);
        if (handler != null) {
            handler.stop();
            removeHandler(handler);
        }
    }



    /**
     * See: TraceLogger.removeHandler("...")
     */
    public synchronized void removeHandler( IHandler handler) {
        // Handlers that are also format listeners leave the static listener list too, so a removed
        // handler stops getting style changes.
        super.removeHandler(handler);
        if (handler instanceof FormatChangeListener) {
            removeFormatChangeListener((FormatChangeListener)handler);
        }
        _handlers.remove(handler.getName());
        _handlerCount--;
    }

    /**
     * Each getter returns null when no handler of that name is registered; addFilter relies on
     * this to skip channels' missing handlers.
     */
    IHandler getDefaultTraceConsoleHandler() {
        return (IHandler)_handlers.get(TSLogger._DFLT_TRACE_CONSOLE);
    }

    IHandler getDefaultMsgConsoleHandler() {
        return (IHandler)_handlers.get(TSLogger._DFLT_MSG_CONSOLE);
    }

    IHandler getDefaultTraceFileHandler() {
        return (IHandler)_handlers.get(TSLogger._DFLT_TRACE_FILE);
    }

    IHandler getDefaultMsgFileHandler() {
        return (IHandler)_handlers.get(TSLogger._DFLT_MSG_FILE);
    }

    IHandler getDefaultTraceSocketHandler() {
        return (IHandler)_handlers.get(TSLogger._DFLT_TRACE_SOCKET);
    }

    IHandler getDefaultMsgSocketHandler() {
        return (IHandler)_handlers.get(TSLogger._DFLT_MSG_SOCKET);
    }


    /**
     * (re) Set the trace or message mask.
     */
    synchronized void setMask(int which, long mask, int maskType) {
        // which indexes the two-element arrays, so it must be _TRACE_MASK or _MSG_MASK.
        Object o = null;
        // An unknown maskType matches no case, leaving the current filter, _mask and _maskType as
        // they were.
        switch(maskType) {
        case _MASK_TYPE_ALL:
            // ALL and ANY filters always get bits 8 and 0x200 added to the mask; for the level-0
            // trace mask 0x7fff | 0x8 | 0x200 is still 0x7fff, since both bits lie inside it,
            // while the exclude filter uses the mask unchanged.
            o = new AllMaskFilter("defaultAllMask",
                                  "defaultAllMask",
                                  mask | 8L |
                                  0x200L);
            _maskType[which] = maskType;
            break;
        case _MASK_TYPE_ANY:
            o = new AnyMaskFilter("defaultAnyMask",
                                  "defaultAnyMask",
                                  mask | 8L |
                                  0x200L);
            _maskType[which] = maskType;
            break;
        case _MASK_TYPE_EXC:
            o = new ExcludeMaskFilter("defaultExcludeMask",
                                      "defaultExcludeMask",
                                      mask);
            _maskType[which] = maskType;
            break;
        }
        if (o != null) {  // null on bad maskType
            addFilter(which, (IFilter)o);
            _mask[which] = (MaskFilter)o;
        }
    }


    /**
     * Every filter on each registered default handler of the channel is removed before the new one
     * is added; handlers registered under other names keep their filters.
     */
    private void addFilter(int which, IFilter mf) {

        IHandler h = null;

        switch (which) {
        case _TRACE_MASK:
            h = getDefaultTraceConsoleHandler();
            if (h != null) {
                h.removeAllFilters();
                h.addFilter(mf);
            }
            h = getDefaultTraceFileHandler();
            if (h != null) {
                h.removeAllFilters();
                h.addFilter(mf);
            }
            h = getDefaultTraceSocketHandler();
            if (h != null) {
                h.removeAllFilters();
                h.addFilter(mf);
            }
            // The in-memory handler is not under a default name, so it is reached through its
            // field; it belongs to the trace channel only.
            if (_inMemoryH != null) {
                _inMemoryH.removeAllFilters();
                _inMemoryH.addFilter(mf);
            }
            break;
        case _MSG_MASK:
            h = getDefaultMsgConsoleHandler();
            if (h != null) {
                h.removeAllFilters();
                h.addFilter(mf);
            }
            h = getDefaultMsgFileHandler();
            if (h != null) {
                h.removeAllFilters();
                h.addFilter(mf);
            }
            h = getDefaultMsgSocketHandler();
            if (h != null) {
                h.removeAllFilters();
                h.addFilter(mf);
            }
            break;
        }
    }

    /**
     * Used when adding a handler.
     */
    void setHandlerMaskToCurrent(int which, IHandler h) {
        // Adds rather than replaces, so it suits a freshly built handler; while the channel has no
        // mask yet nothing is attached.
        if (getCurrentMaskFilter(which) != null) {
            h.addFilter(getCurrentMaskFilter(which));
        }
    }

    private int getCurrentMaskType(int which) {
        return _maskType[which];
    }

    private MaskFilter getCurrentMaskFilter(int  which) {
        return _mask[which];
    }


    /**
     * Stops each handler in the name table and empties the table and count; handlers are not
     * passed to removeHandler, so format listeners stay registered.
     */
    synchronized void stopHandlers() {
        Handler h = null;
        for (Enumeration e = _handlers.elements();
             e.hasMoreElements();) {
            h = (Handler)e.nextElement();
            h.stop();
        }
        _handlers.clear();
        _handlerCount = 0;
    }

    public static boolean isTracingOn() {
        return traceOn;
    }

    public static boolean isMessagingOn() {
        return messageOn;
    }

    /**
     * Only the flag changes; masks and handlers are untouched, and setTraceLevel is what changes
     * both together.
     */
    static synchronized void setMessaging(boolean onOff) {
        messageOn = onOff;
    }

    static synchronized void setTracing(boolean onOff) {
        traceOn = onOff;
    }

    /**
     * Debug (use for debugging statements outside
     *        of tracing and messaging paths
     */
    public void debug(String message) {
        // Uses the same entry type as error(), so debug text passes or fails the mask filters
        // exactly as error text does.
        text(28672L,
             "dbg", "*", message);
    }

    /**
     * Debug (use for debugging statements outside
     *        of tracing and messaging paths
     */
    public void debug(Throwable t, String message) {
        // A null message skips the text entry, but the throwable is still logged.
        if (message != null)
            text(28672L,
                 "dbg", "*", message);
        exception(29184L,
                  "dbg", "*", t);
    }

    public void error(String methodName_, String message_) {
        if (message_ == null) {
            message_ = "null message";
        }
        // Passing no throwable means only the text entry is written.
        error(methodName_, message_, null);
    }

    public void error(String methodName_, String message_, Throwable t_) {
        if (message_ == null) {
            message_ = "null message";
        }
        text(28672L,
             "<< error >>", methodName_, message_);
        if (t_ != null ) {
            exception(29184L,
                      "<< error >>", methodName_, t_);
        }
    }



    /**
     * Each level above 0 adds one more bit to the level-0 mask: trace 0x7fff, then 0x47fff
     * (+0x40000), 0xc7fff (+0x80000), 0x1c7fff (+0x100000); messages climb the same way from
     * 0xdfff to 0x1cdfff.
     */
    public synchronized void setTraceLevel(int which, int level) {
        if (which == TSLogger._TRACE_MASK) {
            // level 0 turns all off
            if (level == 0) {
                // turn off tracing
                _TRACEON = false;
                TSLogger.setTracing(false);
            }
            else {
                _TRACEON = true;
                TSLogger.setTracing(true);
            }
            // A level outside 0 to 3 still sets the on/off flags, as on if nonzero, but matches no
            // case, so the mask and the level field keep their old values.
            switch (level) {
            case 0:
                setMask(TSLogger._TRACE_MASK, 0x7fffL, TSLogger._MASK_TYPE_ALL);
                _TRACELEVEL = 0;
                break;
            case 1:
                setMask(TSLogger._TRACE_MASK, 0x47fffL, TSLogger._MASK_TYPE_ALL);
                _TRACELEVEL = 1;
                break;
            case 2:
                setMask(TSLogger._TRACE_MASK, 0xc7fffL, TSLogger._MASK_TYPE_ALL);
                _TRACELEVEL = 2;
                break;
            case 3:
                setMask(TSLogger._TRACE_MASK, 0x1c7fffL, TSLogger._MASK_TYPE_ALL);
                _TRACELEVEL = 3;
                break;
            }
        }
        else if (which == TSLogger._MSG_MASK) {
            // level 0 turns all off
            if (level == 0) {
                // turn off messaging
                _MSGON = false;
                TSLogger.setMessaging(false);
            }
            else {
                _MSGON = true;
                TSLogger.setMessaging(true);
            }
            switch (level) {
            case 0:
                setMask(TSLogger._MSG_MASK, 0xdfffL, TSLogger._MASK_TYPE_ALL);
                _MSGLEVEL = 0;
                break;
            case 1:
                setMask(TSLogger._MSG_MASK, 0x4dfffL, TSLogger._MASK_TYPE_ALL);
                _MSGLEVEL = 1;
                break;
            case 2:
                setMask(TSLogger._MSG_MASK, 0xcdfffL, TSLogger._MASK_TYPE_ALL);
                _MSGLEVEL = 2;
                break;
            case 3:
                setMask(TSLogger._MSG_MASK, 0x1cdfffL, TSLogger._MASK_TYPE_ALL);
                _MSGLEVEL = 3;
                break;
            }
        }
    }

    /**
     * In memory debugging
     * @param filename Optional filename to dump log to
     */
    public void setupInMemoryDebug(String filename, int numEntries) {

        // we are swapping handlers, first
        // get current ones removed.
        removeDefaultTraceConsoleHandler();
        // Both default trace handlers come down first so trace output goes only to the in-memory
        // handler while it runs; the message channel is left alone.
        removeDefaultTraceFileHandler();

        // With a file name the buffered entries go to that file, otherwise to the console; either
        // way the handler is kept in _inMemoryH so addFilter keeps its mask current.
        if (filename != null) {
            _inMemoryH = new FileHandler("perfTraceHandler",
                                             "High performance in-memory tracer",
                                             filename);
            ((FileHandler)_inMemoryH).deleteLog();
        }
        else {
            _inMemoryH = new ConsoleHandler("perfTraceHandler",
                                                "High performance in-memory tracer");
        }
        _inMemoryH.addFormatter(new TSFormatter());
        setHandlerMaskToCurrent(TSLogger._TRACE_MASK,
                                _inMemoryH);          // set current mask filter

        // set circular entries
        _inMemoryH.setCircular(true);
        // set queue capacity
        _inMemoryH.setQueueCapacity(numEntries);

        addHandler(_inMemoryH);
        // Goes through the new handler if the trace mask admits it, recording the file name (null
        // for console) and the buffer size.
        text(28672L,
             "TSLogger",
             "setupInMemoryDebug",
             "File: "+filename+"; buffer: "+numEntries);
    }

    /**
     * Stop in-memory debug.
     */
    public void stopInMemoryDebug() {
        // Logged before the handler is dumped and removed, so this notice can land in the
        // in-memory buffer itself.
        text(28672L,
             "TSLogger",
             "stopInMemoryDebug",
             "Stop InMemoryDebug");
        // only if running
        if (_inMemoryH != null) {
            // The Queue Handler will react, dumping its contents
            // if it is configured that way
            _inMemoryH.dumpQueue();
            _inMemoryH.stop();
            removeHandler(_inMemoryH);
            // Clearing the field stops addFilter from touching the stopped handler and lets a
            // second stop call do nothing.
            _inMemoryH = null;

            // restore trace console, and trace file if one was set
            addDefaultTraceConsoleHandler();
            // The trace console handler always comes back, but the file handler only if
            // addDefaultTraceFileHandler was called earlier.
            if (_traceFile != null) {
                addDefaultTraceFileHandler(_traceFile);
            }
        }
    }

    /**
     * Formatting for trace and log files.
     */
    public static void setFormatStyle(int style) {
        // Not synchronized; listeners run on the caller's thread in the order they were added.
        boolean notifier = false;
        if (style != _FORMATSTYLE_FULL && style != _FORMATSTYLE_MINIMAL) {
            // Out-of-range input falls back to FULL, e.g. setFormatStyle(7) acts as
            // setFormatStyle(1).
            style = _FORMATSTYLE_FULL;
        }
        // no listeners necessary if no change.
        if (_formatStyle != style) {
            notifier = true;
        }

        _formatStyle = style;

        if (notifier) {
            for (Enumeration e = _formatChangeListeners.elements();
                 e.hasMoreElements();) {
                FormatChangeListener fcl = (FormatChangeListener)e.nextElement();
                fcl.formatChanged(_formatStyle);
            }
        }
    }

    /**
     * Duplicates are kept: a listener added twice is notified twice, and each removeElement call
     * drops only its first occurrence.
     */
    public static void addFormatChangeListener( FormatChangeListener fcl) {
        _formatChangeListeners.addElement(fcl);
    }

    public static void removeFormatChangeListener( FormatChangeListener fcl) {
        _formatChangeListeners.removeElement(fcl);
    }

    /**
     * Returns 0, neither style, until setFormatStyle is first called.
     */
    public static int getFormatStyle() {
        return _formatStyle;
    }





}
