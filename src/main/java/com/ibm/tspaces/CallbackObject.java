package com.ibm.tspaces;

/**
 * What the CallbackThread keeps for one registered callback or one
 * command waiting for its answer.
 */
public class CallbackObject
{
  Integer    _seqNum;
  Callback   _cb;
  String     _cmdName;
  SuperTuple _argTuple;
  String     _tsName;
  boolean    _newThread;
  String     _clientID;

  /**
   * All seven values are stored as given, with no copying and no null checks.
   */
  public CallbackObject(Integer seq, Callback cb, String cmdName, SuperTuple argTuple,
                        String tsName, boolean newThread, String clientID)
  {
    _seqNum = seq;
    _cb = cb;
    _cmdName = cmdName;
    _argTuple = argTuple;
    _tsName = tsName;
    _newThread = newThread;
    _clientID = clientID;
  }
}
