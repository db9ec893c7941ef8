package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;

/**
 * Marker tuple returned by a database when a blocking command (WaitToRead,
 * WaitToTake) has been parked. TSDispatch sends no response for it: the
 * answer is sent later, through the IWTuple's communicator, when a tuple
 * that satisfies the waiter is written.
 *
 * @see IWTuple
 * @see TSDispatch
 */
public class NoResponseTuple extends SuperTuple {

  /**
   * It has no fields; only its type marks a parked command.
   */
  public NoResponseTuple() {
    super();
  }

} // NoResponseTuple
