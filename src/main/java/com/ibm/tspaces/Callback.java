package com.ibm.tspaces;

/**
 * Implemented by a class that wants to be called when an event occurs
 * (eventRegister) or when the answer to a command arrives.
 */
public interface Callback
{
  /**
  * Called for the event or the answer.
  *
  * @param eventName   the event or command name
  * @param tsName      the name of the tuple space
  * @param seqNum      the sequence number of the registration
  * @param tuple       the tuple of the event, or the exception tuple
  * @param isException true if tuple holds an exception
  * @return true if this is the last call: the callback is then removed
  */
  public boolean call(String eventName, String tsName, int seqNum,
                      SuperTuple tuple, boolean isException);
}
