/*
 * Pairs a tuple's in-memory location with the tuple itself, as handed back by scans and queries;
 * setValue can replace the tuple later.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleID;

/********************************************************************
 * This class is internal TS Server class.
 * Temporary class used after first scan.  Pairs an MMTID with its tuple.
 *********************************************************************/

public class ResultTuple {

  MMTupleID _mmTID;

  SuperTuple _tuple;

  public ResultTuple(MMTupleID mmTID_, SuperTuple tuple_) {

    _mmTID = mmTID_;
    _tuple = tuple_;
  }

  public MMTupleID getMMTID() {

    return _mmTID;
  }


    public TupleID getTupleID () {

      // Returns null when no tuple is held, rather than failing.
      if ( _tuple != null )
        return _tuple.getTupleID();
      return null;
    }

    public SuperTuple getValue () {
      return _tuple;
    }

    public void setValue(SuperTuple tuple_){
      _tuple = tuple_;
    }

    public String toString() {
      // If either the id or the tuple is null, a fixed placeholder text is returned instead.
      if ((_mmTID != null) && (_tuple != null)) {
        return _mmTID.toString() + ": " + _tuple.toString();
      }
      else
        return "Null MMTid or Null Tuple";
    }
}
