package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.TupleSpaceException;

/**
 * In-Wait tuple. TSDispatch puts it in field 2 of the command tuple of a
 * WaitToRead or WaitToTake command, in place of the client's template. It
 * carries what the database needs to answer the command later, when the
 * request had to be parked: the command tuple (with the template), the
 * client/transaction id, the communicator, the sequence number of the
 * request, the command name and the transaction flag.
 *
 * It has no fields of its own, so it never acts as a match template.
 *
 * @see NoResponseTuple
 * @see TSDispatch
 */
public class IWTuple extends SuperTuple {

  /** Clone of the command tuple (tsName, cmdString, template) */
  private SuperTuple _cmdTuple = null;

  /** Client / transaction id of the waiting command */
  private String _clientID = null;

  /** Communicator used for the (later) response; not serialized */
  private transient TSResponse _response = null;

  /** Sequence number of the request; the response carries it */
  private Integer _seq = null;

  /** "WaitToRead" or "WaitToTake" */
  private String _command = null;

  /** Transaction flag of the request; 1 = commit after the command */
  private Integer _flag = null;

  /**
   * @param cmdTuple_ clone of the command tuple, field 2 is the template
   * @param clientID_ client / transaction id
   * @param response_ communicator used to send the response
   * @param seq_ sequence number of the request
   * @param command_ command string
   * @param flag_ transaction flag of the request
   */
  public IWTuple(SuperTuple cmdTuple_, String clientID_, TSResponse response_,
      Integer seq_, String command_, Integer flag_) {
    super();
    _cmdTuple = cmdTuple_;
    _clientID = clientID_;
    // Transient: a copy that was serialized and read back has a null communicator and cannot
    // answer the client.
    _response = response_;
    _seq = seq_;
    _command = command_;
    _flag = flag_;
  }

  public String getClientID() {
    return _clientID;
  }

  public TSResponse getResponse() {
    return _response;
  }

  public Integer getSeq() {
    return _seq;
  }

  public String getCommand() {
    return _command;
  }

  public Integer getFlag() {
    return _flag;
  }

  /**
   * The template (or Tuple(query)) the client waits for: field 2 of the
   * command tuple; null if the command tuple has no such field.
   */
  public SuperTuple getTemplate() {
    try {
      // Any failure to get the field becomes null.
      return (SuperTuple)_cmdTuple.getField(2).getValue();
    } catch (TupleSpaceException tse) {
      return null;
    }
  }

  public String toString() {
    return "IWTuple(" + _command + ";" + _clientID + ";seq=" + _seq +
      ";flag=" + _flag + ";" + _cmdTuple + ")";
  }

} // IWTuple
