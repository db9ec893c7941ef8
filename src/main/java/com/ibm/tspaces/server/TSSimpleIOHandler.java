/*
 * Speaks a plain binary framing to SimpleTuple clients instead of Java serialization, and reuses
 * the socket handler's thread loop, authentication and command dispatch. The base run() calls
 * setupOutput, then setupInput, then readNext for the login and for each command, so only these
 * hooks change. Output goes through a DataOutputStream handed to the output handler, and each
 * inbound frame is turned into a Tuple here. The base object streams stay null, so closeIO drains
 * the data stream itself before handing the close to the base class.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.SimpleTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.util.threadp.TaskNotify;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.Socket;

public class TSSimpleIOHandler extends TSSocketIOHandler implements Serializable, Runnable, 
    TSResponse, TaskNotify, TSLogTypes {

    // Set up transient variables to use normal i/o

    private transient DataOutputStream _dataOut = null;
    private transient DataInputStream _dataIn = null;
    private static final String _className  = "com.ibm.tspaces.server.TSSimpleIOHandler";
    private static final TSLogger _log = TSLogger.getLogger(); 

    /**
     * Constructor for TSSimpleIOHandler.
     *
     * @param s_ the client socket
     * @param cn_ the connection number
     * @param galaxyTS_ the galaxy TS
     * @param handlerGroup_ the handler ThreadGroup
     */
    public TSSimpleIOHandler(Socket s_, int cn_, TS galaxyTS_,
        ThreadGroup handlerGroup_) {
        super(s_, cn_, galaxyTS_, handlerGroup_);
    }

    // we create simple I/O hooks

    /* (non-Javadoc)
     * @see com.ibm.tspaces.server.TSSocketIOHandler#setupOutput()
     */
    protected void setupOutput() {

        try {
            // Writes are buffered at BUFSIZE, and the output handler built below writes its
            // replies through this stream, so the stream must exist before that handler is
            // created.
            _dataOut = new DataOutputStream(new BufferedOutputStream(_connection.getOutputStream(), BUFSIZE));

        } catch (IOException ioe) {
            _log.text(12328L,_className, "run", 
                      "IOException in opening input/output streams.");
            _log.exception(12832L, _className, "run", ioe);

            // On failure the socket is closed and _stop is set, so the base run() skips setupInput
            // and authentication and no output handler is created.
            super.close(_dataOut);
            _dataOut = null;
            try {
                _connection.close();
            } catch (IOException ioex) {
                 _log.text(12328L, _className, "run", 
                          "Unable to close connection to client.");
                _log.exception(12832L,_className, "run", ioex);
            }
            _stop = true;
            return;
        }

        // Start up the output handler
        _outputHandler = new TSOutputHandler(this, _dataOut, _connectNumber);
    }

    /* (non-Javadoc)
     * @see com.ibm.tspaces.server.TSSocketIOHandler#setupInput()
     */
    protected void setupInput() {
        try {
            InputStream is = _connection.getInputStream();
            _dataIn = new DataInputStream(new BufferedInputStream(is, BUFSIZE));
        } catch (Exception e) {
           _log.exception(12832L, _className,
                      "setupInput", e);
            super.close(_dataOut);
            super.close(_dataIn);
            try {
                _connection.close();
            } catch (IOException ioex) {
                _log.text(12320L, _className,
                    "setupInput", "Unable to close connection to client");
                _log.exception(12832L, _className,
                    "setupInput",ioex);
            }
            _stop = true;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.tspaces.server.TSSocketIOHandler#readNext()
     */
    protected Object readNext() throws ObjectStreamException,
        ClassNotFoundException, IOException, TupleSpaceException {
        SuperTuple tuple = new Tuple();
        // Each frame starts with a 4-byte big-endian int. A positive value is the byte length of a
        // text tuple, zero marks a command frame, and a negative value returns the empty Tuple
        // created above.
        int len = _dataIn.readInt();
        if (len > 0) {
            // read as the bytes arrive, so a wrong length allocates no more than is sent
            byte[] buffer = _dataIn.readNBytes(len);
            // readNBytes returns fewer bytes only when the stream ends first. For example, len 100
            // with 60 bytes sent before close gives a 60-byte array, which is reported as
            // EOFException; nextCommand treats that as the client closing.
            if (buffer.length < len)
                throw new EOFException();
            // The bytes are decoded with the platform default charset and then parsed by
            // SimpleTuple.
            String buf = new String(buffer);
            tuple = SimpleTuple.toSuperTuple(buf);
            _log.debug("-->> " + len + " " + buf);

        } else if (len == 0) {
            // After the zero, a command frame holds an int sequence number, then the space name,
            // command, argument text and client id as readUTF strings (each with a 2-byte length
            // prefix), then an int flag.
            int seq = _dataIn.readInt();
            String tsName = _dataIn.readUTF();
            String cmdString = _dataIn.readUTF();
            String arg = _dataIn.readUTF();
            SuperTuple argTuple = SimpleTuple.toSuperTuple(arg);
            String clientID = _dataIn.readUTF();
            int flag = _dataIn.readInt();
            // The result has the shape (seq, (space, command, argTuple), clientID, flag), which is
            // the transport tuple form the base loop passes to processCommand.
            Tuple cmdTuple = new Tuple(tsName, cmdString, argTuple);
            tuple = new Tuple(new Integer(seq), cmdTuple, clientID, new Integer(flag));
            _log.debug("-->> " + len + " " + tsName + " " + cmdString + " " + arg+" "+clientID+" "+flag);
            _log.debug("-->>> argTuple: " + argTuple);
        }
        return tuple;
    }

    /**
     * Drain the input until the client closes, as TSSocketIOHandler does with its
     * object stream, then close the connection.
     */
    protected void closeIO() {
        // The base drain loop reads _objectIn, which this handler never sets, so the data stream
        // is drained here until the client closes or a read fails.
        while (_awaitingEOF) {
            try {
                if (_dataIn.read() == -1)
                    break;
            } catch (IOException ioe) {
                break;
            }
        }
        // Clearing _awaitingEOF skips the base drain loop, and setting _closeNeeded makes the base
        // closeIO close the socket.
        _awaitingEOF = false;
        _closeNeeded = true;
        super.closeIO();
    }

    /**
     * Only marks the handler as stopped; the streams are not closed here.
     *
     * @param boolForce_ ignored
     */
    private synchronized void closeStreams(boolean boolForce_) {
        _stop = true;
        _log.debug("----------- closeStreams ----------  problem to fix");
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("TSSimpleIOHandler" + _connectNumber + ": ");
        return sb.toString();
    }
}
