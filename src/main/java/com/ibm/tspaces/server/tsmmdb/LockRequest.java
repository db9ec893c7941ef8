/*
 * Records one pending lock request: the transaction id, the mode asked for and the thread that
 * asked.
 */
package com.ibm.tspaces.server.tsmmdb;

/********************************************************************
 * This class is internal TS Server class.
 *********************************************************************/

class LockRequest {

  int _transID;
  int _lockMode;
  /**
   * toString calls getName on this thread, so it must not be null when the request is printed.
   */
  Thread _thread;

  public LockRequest(int transID_, int lockMode_, Thread thread_) {
    _transID = transID_;
    _lockMode = lockMode_;
    _thread = thread_;
  }


  public int getTransID() {
    return _transID;
  }

  public int getLockMode() {
    return _lockMode;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("LockRequest: " + "Id=" + _transID);
    // The mode is an index into LockManager._Mode and must be within that array's bounds.
    sb.append(" LockMode=" + LockManager._Mode[_lockMode]);
    sb.append(" Thread=" + _thread.getName());
    return sb.toString();
  }

}
