/*
 * Serves one client connection on its own thread: it reads serialized Java objects from the socket
 * and feeds them through the shared TSIOHandler command processing. run() joins the handler
 * registry, opens output before input, authenticates, registers with the client manager if there
 * is one, then reads transport tuples until nextCommand or a failed processCommand sets a flag
 * that ends the loop. Three flags drive error handling: _abortNeeded rolls back transactions,
 * _awaitingEOF drains the client's leftover input, and _closeNeeded closes the streams and socket
 * in closeIO. A deserialization filter limits which classes can be read until login succeeds, and
 * subclasses may replace the stream hooks.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.server.util.threadp.TaskNotify;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.Socket;

public class TSSocketIOHandler extends TSIOHandler implements Serializable,
    Runnable, TSResponse, TaskNotify, TSLogTypes {

    /**
     * Buffer size in bytes for both socket directions; the subclass uses it too.
     */
    static final int BUFSIZE = 32768;

    // Input and output stream for RMI-like TS operations.
    protected transient Socket _connection = null;
    private transient ObjectOutputStream _objectOut = null;
    private transient ObjectInputStream _objectIn = null;
    protected String _classSpace = null;
    /**
     * When true, closeIO reads and discards input until the client reaches EOF before anything is
     * closed.
     */
    boolean _awaitingEOF = false;
    /**
     * When true, the streams and socket are closed on this pass through the loop.
     */
    boolean _closeNeeded = false;
    /**
     * While true, run() calls abortTransactions for this client.
     */
    boolean _abortNeeded = false;
    /**
     * Becomes true only after a validated login; the input filter reads it on every check.
     */
    private boolean _authenticated = false;

    // the classes of the login tuple, the only ones read before the client is authenticated
    private static final ObjectInputFilter LOGIN_FILTER = ObjectInputFilter.Config.createFilter(
        "com.ibm.tspaces.Tuple;com.ibm.tspaces.SuperTuple;com.ibm.tspaces.Field;java.util.Vector;"
            + "java.lang.Object;java.lang.String;java.math.BigInteger;java.lang.Number;!*");

    private static final String _className = "com.ibm.tspaces.server.TSSocketIOHandler";
    private static final TSLogger _log = TSLogger.getLogger();

    /**
     * Looked up in the constructor and possibly null; run() registers and unregisters the socket
     * with it only when it is present.
     */
    private ClientManager _clientManager = null;

    /**
     * Constructor for TSSocketIOHandler.
     * 
     * @param s_ the client socket
     * @param cn_ the connection number
     * @param galaxyTS_ the galaxy TS
     * @param handlerGroup_ the handler ThreadGroup
     */
    public TSSocketIOHandler(Socket s_, int cn_, TS galaxyTS_,
        ThreadGroup handlerGroup_) {
        super(cn_, galaxyTS_);

        this._connection = s_;
        this._connectNumber = cn_;

        this._clientManager = (ClientManager) TSReference.getRef(com.ibm.tspaces.server.ClientManager.class);

    }

    /**
     * The mainline code for the I/O handler.
     */
    public void run() {
        // Place myself into the Handler Cluster

        TSIOHandler.addHandler(this);

        // Setup the output streams
        setupOutput();

        // At this point either the streams are active or they were closed, so
        // check
        // to see if we need to authenticate

        if (!_stop) {
            // setupOutput has already flushed the serialization header; creating the
            // ObjectInputStream here blocks until the client's header arrives.
            setupInput();
        }

        // Get authenticated
        if (!_stop) {
            // The result is not checked here; a failed login sets _stop through closeStreams or
            // the error path, which keeps the command loop from running.
            authenticate();
        }

        // Reached even when setup or login has failed; the loop below is then skipped and the
        // socket is unregistered again at the end.
        if(_clientManager != null)
            _clientManager.register(this._connection, super._userName);

        // Process commands until done

        // Indicate to status processor that we are active.
        _status = ACTIVE;

        while (!_stop) {
            // Get next command from client application.
            Tuple transportTuple = nextCommand();

            if (transportTuple != null) {
                // A false result leads to draining the client's input and aborting its
                // transactions before the connection is closed.
                boolean ok = processCommand(transportTuple, this);
   
                if (!ok) {
                    _awaitingEOF = true;
                    _abortNeeded = true;
                }
            }

            // Every path that sets _abortNeeded also sets _awaitingEOF or _closeNeeded, so the
            // abort runs once and closeIO follows in the same pass.
            if (_abortNeeded)
                super.abortTransactions();

            // closeIO closes only when _closeNeeded ends up true; _stop is set here in either case
            // so the loop ends.
            if ((_awaitingEOF == true) || (_closeNeeded == true)) {
                closeIO();
                _stop = true;
            }
        }

        // Cleanup to reflect that we are finishing and
        // remove ourself from the cluster map.
        _log.message(294912L, _className,
            "run", "TS_MISC0037I", new Integer(_connectNumber));

        _status = STOPPING;

        if(_clientManager != null) 
            _clientManager.unregister(this._connection);

        // The handler leaves the registry last, after the client manager has dropped this socket.
        TSIOHandler.removeHandler(this);
    }

    protected void setupOutput() {
        try {
            this._objectOut = new ObjectOutputStream(new BufferedOutputStream(
                _connection.getOutputStream(), BUFSIZE));
            // Flushing at once sends the serialization header, so the client's ObjectInputStream
            // constructor does not have to wait for the first reply.
            _objectOut.flush();
        } catch (IOException ioe) {
            _log.text(12328L, _className, "run",
                "IOException in opening input/output streams.");
            _log.exception(12832L, _className,
                "run", ioe);

            // close() ignores null, so this also works when the stream constructor itself failed.
            close(_objectOut);
            _objectOut = null;
            try {
                _connection.close();
            } catch (IOException ioex) {
                _log.text(12328L, _className,
                    "run", "Unable to close connection to client.");
                _log.exception(12832L, _className,
                    "run", ioex);
            }
            // With _stop set, run() skips input setup and authentication.
            this._stop = true;
            return;
        }

        // Start up the output handler
        _outputHandler = new TSOutputHandler(this, _objectOut, _connectNumber);
    }

    protected void setupInput() {
        try {

            // The server's class loader decides the stream type: under TSClassLoader,
            // TSObjectInputStream resolves classes through that loader and the current class
            // space.
            ClassLoader serverCL = this.getClass().getClassLoader();

            InputStream is = _connection.getInputStream();
            BufferedInputStream in = new BufferedInputStream(is, BUFSIZE);

            if (serverCL.getClass().getName().equals(
                "com.ibm.tspaces.tsrunner.TSClassLoader")) {
                // it was started from TSRunner so use custom object
                // input
                _objectIn = new TSObjectInputStream(in, serverCL, _classSpace);
                if (TSLogger.traceOn) {
                    _log.text(4128L, 
                         _className, "setupInput",
                        "Allocated TSObjectInputStream " + serverCL + ";"
                            + _classSpace);
                }
            } else {
                // default object input
                _objectIn = new ObjectInputStream(in);
            }
            // Must be set before the first readObject. Until login, each class, array and
            // reference check goes to LOGIN_FILTER, which allows only the listed tuple, field and
            // basic value classes and rejects all others ('!*'); a rejection surfaces as
            // InvalidClassException, an ObjectStreamException. After login, UNDECIDED leaves the
            // decision to the default behaviour.
            _objectIn.setObjectInputFilter(info -> _authenticated
                ? ObjectInputFilter.Status.UNDECIDED : LOGIN_FILTER.checkInput(info));

        } catch (StreamCorruptedException sce) {
            // The ObjectInputStream constructor reads and checks the stream header, so a client
            // that does not open with one lands here; this case is logged only when tracing is on.
            if (TSLogger.traceOn)
                _log.exception(8736L, _className,
                    "run", sce);
            close(_objectOut);
            close(_objectIn);
            try {
                _connection.close();
            } catch (IOException ioex) {
                _log.text(12320L, _className,
                    "setupInput", "Unable to close connection to client");
                _log.exception(12832L, _className,
                    "setupInput", ioex);
            }

            _stop = true;

        } catch (Exception e) {
            _log.exception(12832L, _className,
                "setupInput", e);
            close(_objectOut);
            close(_objectIn);
            try {
                _connection.close();
            } catch (IOException ioex) {
                _log.text(12320L, _className,
                    "setupInput", "Unable to close connection to client");
                _log.exception(12832L, _className,
                    "setupInput", ioex);
            }
            _stop = true;
        }
    }

    protected Object readNext() throws ObjectStreamException,
        ClassNotFoundException, IOException, TupleSpaceException {
        // Subclasses replace this to read other framings; callers cast the result to Tuple.
        return _objectIn.readObject();
    }

    protected void setClassSpace(String classSpace) {
        // Only the TSRunner stream accepts a class space; with a plain ObjectInputStream the call
        // does nothing and _classSpace keeps its value.
        if (_objectIn instanceof TSObjectInputStream) {
            if (TSLogger.traceOn) {
                _log.text(270368L,  _className, "run",
                    "SET_TSCLASSPATH:" + classSpace);
            }
            _classSpace = classSpace;
            ((TSObjectInputStream) _objectIn).setClassSpace(_classSpace);
        }
    }

    /**
     * Authenticate the client and send a failure token to
     * the client if the password is invalid.
     * 
     * @return boolean true if valid password
     */
    protected boolean authenticate() {
        Object credentials = null;
        boolean validated = true;

        _status = AUTHENTICATE;

        try {
            validated = false;
            Object firstObj = readNext();
            String authName;
            String protocolVersion;
            // Two login forms are accepted: a bare String name followed by a separate credentials
            // object, taken as protocol 2.1, or a Tuple whose fields 0, 1 and 2 hold the name,
            // credentials and protocol version.
            if (firstObj instanceof String) {
                authName = (String) firstObj;
                credentials = readNext();
                protocolVersion = "2.1";
            } else if (firstObj instanceof Tuple) {
                Tuple authTuple = (Tuple) firstObj;
                authName = (String) authTuple.getField(0).getValue();
                credentials = authTuple.getField(1).getValue();
                protocolVersion = (String) authTuple.getField(2).getValue();
            } else {
                // Any other first object ends authentication through the catch below.
                throw new TupleSpaceServerException("AUTH_EXC0002");
            }

            Tuple validTuple = super.authenticate(authName, credentials,
                protocolVersion);
            if (validTuple != null) {
                // Field 2 of the returned tuple holds the Boolean verdict; a null tuple counts as
                // failure.
                validated = ((Boolean) validTuple.getField(2).getValue()).booleanValue();
            } else {
                validated = false;
            }
            // Set before any further read, so the filter stops restricting classes only for a
            // validated client.
            _authenticated = validated;
            // super.authenticate has sent the BadPassword reply
            if (!validated) {
                if (TSLogger.traceOn)
                    _log
                        .text(270368L, 
                            _className,
                            "run",
                            "Authentication failed: closing connection to client");

                Tuple transportTuple = null;
                try {
                    // After a rejected login, one more object is read and discarded, and any error
                    // in that read is only traced, before the connection is closed.
                    transportTuple = (Tuple) _objectIn.readObject();
                } catch (Exception e) {
                    if (TSLogger.traceOn)
                        _log
                            .text(270368L, 
                                _className,
                                "run",
                                "exception ignored while flushing: "
                                    + e.getMessage());
                }

                // This calls this class's own private closeStreams even when a subclass is
                // running, because private methods are not overridden; it sets _stop.
                closeStreams(false/* not forced */);
            }
        } catch (Throwable e) {
            // Any failure here, such as a login tuple with wrongly typed fields or a filter
            // rejection, stops the handler without sending a reply.
            _log.exception(12832L,_className, "run", e);
            _log.text(12320L,_className, "run",
                "Exception for client socket during Authentication");
            _stop = true;
            validated = false;
        }

        return validated;
    }

    /**
     * Get the next command from the peer.
     */
    protected Tuple nextCommand() {
        // Read the next command

        Tuple transportTuple = null;

        try {
            // An object that is not a Tuple raises ClassCastException and falls to the generic
            // catch at the end.
            transportTuple = (Tuple) readNext();
        } catch (InterruptedIOException intioex) {
            // This catch and the next two handle subclasses of IOException, so they must stay
            // ahead of the IOException catch. A socket read timeout (SocketTimeoutException is a
            // subclass) closes the connection and aborts its transactions.
            _log.exception(12832L,_className, "run", intioex);
            _log.text(12320L,_className, "run", "" + intioex.getMessage());

            _closeNeeded = true;
            _abortNeeded = true;

        } catch (EOFException e) {
            if (TSLogger.traceOn)
                _log.text(270368L,  _className, "run",
                    "Connection " + _connectNumber
                        + " closed normally from the client side.");

            // EOF is the normal way a client ends its session, and it is handled like any close:
            // abort and close.
            _closeNeeded = true;
            _abortNeeded = true;
        } catch (ObjectStreamException e) { // read exception
            if (TSLogger.traceOn)
                _log.text(270368L,  _className, "run",
                    "Connection " + _connectNumber + " ObjectStreamException "
                        + e.getMessage());

            // The handler is already draining toward close, so no second error reply is sent.
            if (_awaitingEOF)
                return null;

            try {
                // -1 is used because an unreadable frame gives no request sequence number to
                // answer.
                Integer sequenceNumber = new Integer(-1);

                TupleSpaceServerException tsse = new TupleSpaceServerException(
                    "ObjectStream", e.getMessage());

                sendResponse("Exception", sequenceNumber, new Tuple(tsse));
            } catch (TupleSpaceException tse) {
                _log.exception(12832L,_className, "run", tse);
            }

            // After the error reply, the client's remaining input is drained rather than parsed.
            _awaitingEOF = true;
            _abortNeeded = true;

        } catch (ClassNotFoundException e) {
            try {
                if (TSLogger.traceOn)
                    _log.text(270368L,  _className, "run",
                        "Connection " + _connectNumber
                            + " ClassNotFoundException " + e.getMessage());

                // A class the stream cannot resolve is reported to the client the same way, as a
                // NoClass server exception with sequence -1.
                Integer sequenceNumber = new Integer(-1);

                TupleSpaceServerException tsse = new TupleSpaceServerException(
                    "NoClass", e.getMessage());

                sendResponse("Exception", sequenceNumber, new Tuple(tsse));
            } catch (TupleSpaceException tse) {
                _log.exception(12832L,_className, "run", tse);
            }

            _awaitingEOF = true;
            _abortNeeded = true;

        } catch (IOException ioe) {
            if (TSLogger.traceOn)
                _log.text(270368L,  _className, "run",
                    "Connection " + _connectNumber
                        +" IO error in IOClientHandler "
                    + ioe.getMessage());

            // Other I/O errors skip draining and close at once.
            _abortNeeded = true;
            _closeNeeded = true;
        } catch (Exception e) {
            _log.exception(12832L,_className, "run", e);

            _abortNeeded = true;
            _closeNeeded = true;
        }

        return transportTuple;
    }

    protected void closeIO() {
        _status = STOPPING;

        // First flush the output stream

        try {
            if (_objectOut != null) {
                // reset clears the stream's back-reference table before the final flush; a failure
                // here is only traced.
                _objectOut.reset();
                _objectOut.flush();
            }
        } catch (Exception e) {
            if (TSLogger.traceOn)
                _log.exception(12832L, 
                    _className, "closeIO",
                    e);
        }

        // Read (and ignore) until we get an EOF or other I/O error.
        // We do this to drain any residual data that might be queued
        // for us.
        while (_awaitingEOF) {
            try {
                // Drained bytes are discarded; reaching EOF or an I/O error ends the loop and
                // marks the connection for closing.
                int byteRead = _objectIn.read();

                if (byteRead == -1) {
                    _closeNeeded = true;
                    break;
                }
            } catch (IOException ioe) {
                _closeNeeded = true;
                break;
            }
        }

        // If neither flag ends up true the streams stay open; run() calls this only when one of
        // them is set.
        if (_closeNeeded)
            closeStreams(false);
    } // close

    /**
     * If boolForce_ is false we close the streams and the socket,
     * otherwise we slam the socket shut.
     * 
     * @param boolForce_ true to close only the socket
     */
    private synchronized void closeStreams(boolean boolForce_) {
        // Bring the endpoint down.
        _stop = true;

        // Forced mode, used by shutdown(), closes only the socket so that a read blocked in the
        // handler thread fails; the stream objects are dropped without being flushed or closed.
        if (boolForce_ == true) {
            if (_connectionOpen) {
                try {
                    _connection.close();
                    _connectionOpen = false;
                    _objectIn = null;
                    _objectOut = null;
                } catch (IOException ioex) {
                    _log.text(12320L, _className,
                        "closeStreams", "Error when closing socket");
                    _log.exception(12832L, _className,
                        "closeStreams", ioex);
                }
            }
        } else {
            if (_objectOut != null) {
                ObjectOutputStream tmpObjectOut = _objectOut;

                // Closing takes the output stream's monitor, so it waits for any other code
                // holding the lock on that same stream.
                synchronized (tmpObjectOut) {
                    close(tmpObjectOut);
                    _objectOut = null;
                }
            }

            // Close the objectInput stream
            if (_objectIn != null) {
                close(_objectIn);
                _objectIn = null;
            }

            // _connectionOpen keeps the socket from being closed twice when both closeStreams
            // modes run.
            if (_connectionOpen) {
                // Close the socket
                try {
                    _connection.close();
                    _connectionOpen = false;
                } catch (IOException ioex) {
                    _log.text(
                        12320L, _className,
                        "closeStreams", "Error when closing socket");
                    _log.exception(12832L, _className,
                        "closeStreams", ioex);
                }
            }
        }
    }

    /**
     * Close a given Object (Input or Output Stream).
     * 
     * @return false if passed null or if exception in close().
     */
    protected synchronized boolean close(Object stream) {
        try {
            if (stream == null)
                return false;
            // Object streams are InputStream or OutputStream subclasses; any other non-null object
            // returns true without being closed.
            if (stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream instanceof OutputStream) {
                ((OutputStream) stream).close();
            }
            return true;
        } catch (Exception e) {
            if (TSLogger.traceOn)
                _log.text(12320L, _className, "close",
                    "Exception in close: " + stream + " ; " + e.getMessage());
        }

        return false;
    }

    public void shutdown() {
        super.shutdown();

        // _shutdown is checked after super.shutdown(), so the forced close happens only when that
        // call has set it.
        if (_shutdown) {
            // close the streams so hopefully
            // any blocking read method will be
            // interrupted and thrown out
            closeStreams(true);
        }
    }

    public String status() {
        StringBuffer sb = new StringBuffer(200);

        sb.append(super.status());
        // getHostName may perform a reverse DNS lookup, so status() can block on name resolution.
        sb.append("  Host=" + _connection.getInetAddress().getHostName() + "  ");
        sb.append("IP=" + _connection.getInetAddress().getHostAddress() + "  ");
        sb.append("\n");

        return sb.toString();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("TSSocketIOHandler" + _connectNumber + ": ");
        return sb.toString();
    }

}
