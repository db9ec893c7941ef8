/*
 * Holds one acquired lock: the lock name, the space it belongs to, the owning TSMMDB, the granted
 * mode and an optional tuple id, with toString showing the mode by name through LockManager._Mode.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleID;

/********************************************************************
 * This class is internal TS Server class.
 *********************************************************************/

public class LockObject {

  public String _lockName; // Identifier for Lockable object
  public String _spaceName; // Name of associated space
  public TSMMDB _mmdb; // Associated mmdb
  /**
   * Used as an index into LockManager._Mode in toString, so it must lie within that array's
   * bounds.
   */
  public int _lockMode; //Acquired locked mode

  public TupleID _tupleID;

  public LockObject(String lockName_,
                    String spaceName_,
                    TSMMDB mmdb_,
                    int lockMode_,
                    TupleID tupleID_) {
    _lockName = lockName_;
    _spaceName = spaceName_;
    _mmdb = mmdb_;
    _lockMode = lockMode_;
    _tupleID = tupleID_;
  }



  public String toString() {
    StringBuffer sb = new StringBuffer(256);
    sb.append("LockObject: " + "LockMode=" + LockManager._Mode[_lockMode] + "\n");

    // The parts below are appended with no separators, so the name, space and tuple id run
    // together on one line.
    sb.append("Lockname:" + _lockName);
    sb.append("SpaceName:" + _spaceName);
    sb.append("tupleID:" + _tupleID);
    return sb.toString();
  }

}
