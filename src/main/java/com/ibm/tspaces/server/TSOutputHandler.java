/*
 * Writes reply tuples back to one client connection. The outer object holds the shared output
 * stream, the connection number and a count of sent replies; each TSResponseHandler wraps one
 * reply and, when run, sends it under a lock on the stream, asking the owning TSIOHandler to shut
 * down if sending fails. Object streams get the reply serialized whole, while any other stream
 * gets a length-prefixed text form of a SimpleTuple, with exception replies first reduced to a key
 * and message.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.SimpleTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSBaseException;
import com.ibm.tspaces.Tuple;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class TSOutputHandler {

    /**
     * The object stream's table is reset every _RESET replies; at 1, every count satisfies _events
     * % 1 == 0, so every reply resets it.
     */
    private static int _RESET = 1;

    /**
     * Shared by all response handlers of this connection and used as their lock, so replies are
     * written one at a time and never interleave.
     */
    private transient OutputStream _out = null;

    protected int _connectNumber;
    /**
     * Incremented inside the stream lock after each completed write; status reports it.
     */
    protected int _events = 0;
    boolean _stop = false;

    protected TSIOHandler _caller = null;

    private static final String _className =
        "com.ibm.tspaces.server.TSOutputHandler.TSResponseHandler";
    private static final TSLogger _log = TSLogger.getLogger();


    /**
     * Basic ctor.
     */
    public TSOutputHandler( TSIOHandler caller_, OutputStream out_, int connectNum_) {
        _caller = caller_;
        _out = out_;
        _connectNumber = connectNum_;
    }

    // Report statistics.
    public String status() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("TSOutputHandler: ");
        sb.append("Events="+_events+" "+"\n");
        return sb.toString();
    }



    /**
     * Sends a reply tuple back over the connection's output stream.
     */
    public class TSResponseHandler implements Runnable, TSLogTypes {

        protected SuperTuple               _replyTuple = null;

        public TSResponseHandler( SuperTuple replyTuple_ ) {
            _replyTuple = replyTuple_;
        }


        public void run() {
            // Nothing is sent when there is no reply or the connection is already shutting down;
            // only a failed send triggers shutdown.
            if ((_replyTuple != null) && !_caller.getShutdownStatus()) {
                if (!sendResponse(_replyTuple)) {
                    // sending failed, shut the connection down.
                    _caller.shutdown();
                }
            }
            return;
        }

        public boolean sendResponse( SuperTuple replyTuple) {

            if (_out == null) { // connection is dead
                _log.text(4128L,
                          _className,
                          "sendResponse",
                          "Null socket output stream. "+replyTuple);
                return false;
            }

            synchronized (_out) {
                try {
                    try {
                        if (_out instanceof ObjectOutputStream) {
                            ((ObjectOutputStream)_out).writeObject(replyTuple);
                        }
                        else {          // SimpleTuple
                            // Any stream that is not an ObjectOutputStream is cast to
                            // DataOutputStream, so the constructor's stream must be one of the
                            // two.
                            DataOutputStream dout = (DataOutputStream)_out;
                            // An exception reply must carry in field 2 a tuple whose first field
                            // is the Throwable; fields 0 and 1 are kept and the throwable becomes
                            // a key and message, the key being a TSBaseException's own key or else
                            // the class name such as java.io.IOException.
                            if ("Exception".equals(replyTuple.getField(0).getValue())) {
                                // an exception has no SimpleTuple form: send Tuple(key, message)
                                Throwable e = (Throwable) ((SuperTuple) replyTuple.getField(2).getValue()).getField(0).getValue();
                                String key = (e instanceof TSBaseException) ? ((TSBaseException) e).getKey() : e.getClass().getName();
                                // String.valueOf turns a null exception message into the text null
                                // instead of failing.
                                replyTuple = new Tuple(replyTuple.getField(0).getValue(), replyTuple.getField(1).getValue(),
                                                       new Tuple(key, String.valueOf(e.getMessage())));
                            }
                            SimpleTuple st = new SimpleTuple(replyTuple);
                            // The frame is a 4-byte big-endian length then the bytes, e.g. 12
                            // bytes of text go out as 00 00 00 0C followed by them; getBytes uses
                            // the platform default charset, so the reader must decode the same
                            // way.
                            byte[] bytes = st.toString().getBytes();
                            dout.writeInt(bytes.length);  // message length
                            dout.write(bytes, 0, bytes.length);
                            dout.flush();
                        }

                        // With the reset after every reply, a later write of an equal object is
                        // sent in full rather than as a back-reference to an earlier copy.
                        _events++;
                        if ((_out instanceof ObjectOutputStream) &&
                            (_events%_RESET==0) ) { // clear the stream's object table
                            ((ObjectOutputStream)_out).reset();
                        }
                        _out.flush();

                    }
                    catch (IOException ioe) {
                        if (TSLogger.traceOn) {
                            _log.text(270368L,
                                      _className,
                                      "sendResponse",
                                      "IOException on output: "+ioe.getMessage());
                        }
                        // The object stream is reset after a failed write; returning false makes
                        // run shut the connection down.
                        if (_out instanceof ObjectOutputStream) {
                            ((ObjectOutputStream)_out).reset();
                        }
                        return false;
                    }
                    catch (NullPointerException e) {
                        // With the stream gone the error is only noted and the method falls
                        // through to return true; with the stream present it is logged and counts
                        // as a failed send.
                        if (_out==null) {
                            _log.text(12288L,
                                      _className,
                                      "sendResponse",
                                      "Object set to null, may be OK.  Connection: "+_connectNumber);
                        }
                        else {
                            _log.exception(12800L,
                                           _className,
                                           "sendResponse", e);
                            return false;
                        }
                    }
                    return true;
                }
                // Though tested for, it is safer to expect the worst.
                catch (java.io.IOException err) {
                    // Reached when the reset inside the inner IOException handler itself throws.
                    _log.text(12288L,
                              _className,
                              "sendResponse",
                              "Got error: "+err.getClass().getName()+
                              " Connection: "+_connectNumber);
                    _log.exception(12800L,
                                   _className,
                                   "sendResponse", err);
                    return false;
                }

                catch (Throwable err) {

                    // Any other Throwable, such as a ClassCastException from a malformed exception
                    // reply or an Error, is logged and counts as a failed send.
                    _log.text(12288L,
                              _className,
                              "sendResponse",
                              "Got error: "+err.getClass().getName()+
                              " Connection: "+_connectNumber);
                    _log.exception(12800L,
                                   _className,
                                   "sendResponse", err);
                    return false;
                }

            } // end synchronized
        }
    } // end response handler inner class

}
