package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *  This is the superclass for all Server exceptions.<br>
 *
 */
public class TSServerException extends TupleSpaceException {

    protected static final String        EXCEPTION_MSGS = "com.ibm.tspaces.server.SvrExceptionMsgs";
    /**
     * The bundle is loaded once at class initialization. If it is missing, getBundle throws and
     * loading this class fails.
     */
    protected static final ResourceBundle server_rb = ResourceBundle.getBundle(EXCEPTION_MSGS);

    /**
     *  Create a new instance of {@link com.ibm.tspaces.server.TSServerException}, for the message or error code
     *  provided.
     *
     *@param key  The message identifier, or number.
     **/
    public TSServerException(String key) {
        super(key);
    }

    /**
     *  Create a new instance of {@link com.ibm.tspaces.server.TSServerException}, for the message or error code
     *  provided.
     *
     *@param key   The message identifier, or number.
     *@param args  The message parameters.
     **/
    public TSServerException(String key, Object[] args) {
        super(key, args);
    }

    /**
     *  Create a new instance of {@link com.ibm.tspaces.server.TSServerException}, for the message or error code
     *  provided, with a previous exception.
     *
     *@param key   The message identifier, or number.
     *@param prev  The previous exception.
     **/
    public TSServerException(String key, Throwable prev) {
        super(key, prev);
    }

    /**
     *  Create a new instance of {@link com.ibm.tspaces.server.TSServerException}, for the message or error code
     *  provided, with a previous exception.
     *
     *@param key   The message identifier, or number.
     *@param args  The message parameters.
     *@param prev  The previous exception.
     **/
    public TSServerException(String key, Object[] args, Throwable prev) {
        super(key, args, prev);
    }

    /**
     *  Look up the associated message identified by the key.
     *
     *@param key                               The message identifier.
     *@return                                  the message associated with
     *      the key, or a "not found" text if the key is missing
     **/
    protected String getMsg(String key) throws MissingResourceException {
        String msg = null;
        try {
            // A missing key yields a "not found" text instead of an exception, so
            // MissingResourceException does not leave this method for a missing key.
            msg = server_rb.getString(key);
        } catch (MissingResourceException mre) {
            msg = "key: " + key + " not found in: " + EXCEPTION_MSGS;
        }
        return msg;
    }
}
