package com.ibm.tspaces.server;

import com.ibm.tspaces.TSBaseRuntimeException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *  This is the superclass for all Server runtime exceptions.
 *
 */
public class TSServerRuntimeException extends TSBaseRuntimeException {

    protected static final String          EXCEPTION_MSGS = "com.ibm.tspaces.server.SvrExceptionMsgs";
    /**
     * The bundle is loaded once at class initialization. If it is missing, getBundle throws and
     * loading this class fails.
     */
    protected static final ResourceBundle server_rb = ResourceBundle.getBundle(EXCEPTION_MSGS);

    /**
     *  Create a new instance of {@link com.ibm.tspaces.server.TSServerRuntimeException}, for the message or error
     *  code provided.
     *
     *@param key  The message identifier.
     **/
    public TSServerRuntimeException(String key) {
        super(key);
    }

    /**
     *  Create a new instance of {@link com.ibm.tspaces.server.TSServerRuntimeException}, for the message or error
     *  code provided.
     *
     *@param key   The message identifier.
     *@param args  The message parameters.
     **/
    public TSServerRuntimeException(String key, Object[] args) {
        super(key, args);
    }

    /**
     *  Create a new instance of {@link com.ibm.tspaces.server.TSServerRuntimeException}, for the message or error
     *  code provided.
     *
     *@param key   The message identifier.
     *@param prev  The previous exception.
     **/
    public TSServerRuntimeException(String key, Throwable prev) {
        super(key, prev);
    }

    /**
     *  Create a new instance of {@link com.ibm.tspaces.server.TSServerRuntimeException}, for the message or error
     *  code provided.
     *
     *@param key   The message identifier.
     *@param args  The message parameters.
     *@param prev  The previous exception.
     **/
    public TSServerRuntimeException(String key, Object[] args, Throwable prev) {
        super(key, args, prev);
    }

    /**
     * Create a new instance of {@link com.ibm.tspaces.server.TSServerRuntimeException},
     * for the message associated with the key and the one parameter.
     *
     * @param messageKey   The message identifier
     * @param   arg1            The message parameter.
     */
    public TSServerRuntimeException(String  messageKey,Object arg1) {
        // For a single argument, Java picks the most specific overload. A Throwable goes to
        // (String, Throwable), an Object[] goes to (String, Object[]), and only other objects
        // reach this constructor.
        this(messageKey,new Object[] {arg1});
    }

    /**
     * Create a new instance of {@link com.ibm.tspaces.server.TSServerRuntimeException},
     * for the message associated with the key and the two parameters.
     *
     * @param messageKey   The message identifier
     * @param   arg1            The message parameter.
     * @param   arg2            The message parameter.
     */
    public TSServerRuntimeException(String  messageKey,Object arg1, Object arg2) {
        // Arguments keep their order in the array, arg1 first, in this and the following
        // convenience constructors.
        this(messageKey,new Object[] {arg1,arg2});
    }

    /**
     * Create a new instance of {@link com.ibm.tspaces.server.TSServerRuntimeException},
     * for the message associated with the key and the three parameters.
     *
     * @param messageKey   The message identifier
     * @param   arg1            The message parameter.
     * @param   arg2            The message parameter.
     * @param   arg3            The message parameter.
     */
    public TSServerRuntimeException(String  messageKey,Object arg1,Object arg2,Object arg3) {
        this(messageKey,new Object[] {arg1,arg2,arg3});
    }

    /**
     * Create a new instance of {@link com.ibm.tspaces.server.TSServerRuntimeException},
     * for the message associated with the key and the four parameters.
     *
     * @param messageKey   The message identifier
     * @param   arg1            The message parameter.
     * @param   arg2            The message parameter.
     * @param   arg3            The message parameter.
     * @param   arg4            The message parameter.
     */
    public TSServerRuntimeException(String  messageKey,Object arg1,Object arg2,Object arg3,Object arg4) {
        this(messageKey,new Object[] {arg1,arg2,arg3,arg4});
    }

    /**
     * Create a new instance of {@link com.ibm.tspaces.server.TSServerRuntimeException},
     * for the message associated with the key and the five parameters.
     *
     * @param messageKey   The message identifier
     * @param   arg1            The message parameter.
     * @param   arg2            The message parameter.
     * @param   arg3            The message parameter.
     * @param   arg4            The message parameter.
     * @param   arg5            The message parameter.
     */
    public TSServerRuntimeException(String  messageKey,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5) {
        this(messageKey,new Object[] {arg1,arg2,arg3,arg4,arg5});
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
