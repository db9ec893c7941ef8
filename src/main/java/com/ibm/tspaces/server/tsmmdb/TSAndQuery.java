package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.util.Enumeration;
import java.util.Vector;

/********************************************************************
 * This class is internal TS Server class.
 *
 * Wrapper for a pair of queries given two queries,
 * applies the apply method to the lower quantity set and tests
 * each of these tuples against the higher quantity;
 *********************************************************************/

public class TSAndQuery
    implements TSQuery, TSLogTypes {

  TSQuery _lhs;

  TSQuery _rhs;

  TSMMDB _db = null;

  String _clientID = null;

  boolean _single = false;

  private boolean _XMLQuery = false;

  //for logging
  private static String _className = "com.ibm.tspaces.server.tsmmdb.TSAndQuery";

  private static TSLogger _logger = TSLogger.getLogger();

  public TSAndQuery(TSQuery lhs_, TSQuery rhs_) {

    _lhs = lhs_;
    _rhs = rhs_;
    _XMLQuery = _lhs.isXMLQuery() || _rhs.isXMLQuery();
  }


  /**
   * Slight modification to return after the first tuple found if _single = true
   * @param lhs_ left query
   * @param rhs_ right query
   * @param single_ stop after the first matching tuple
   */

  public TSAndQuery(TSQuery lhs_, TSQuery rhs_, boolean single_) {

    _lhs = lhs_;
    _rhs = rhs_;
    _single = single_;
    // If either query is an XMLQuery, then this implies an XMLQuery
    _XMLQuery = _lhs.isXMLQuery() || _rhs.isXMLQuery();
  }


  public void config(TSMMDB db_, String clientID_, int lockMode_) throws
      TSMMDBException {
    _lhs.config(db_, clientID_,lockMode_);
    _rhs.config(db_, clientID_,lockMode_);
    _db = db_;
    _clientID = clientID_;
  }

  public int size() throws TSMMDBException {

    int s1 = _lhs.size();
    int s2 = _rhs.size();

    if (s1 < s2) {
      return s1;
    }
    else {
      return s2;
    }
  }

  public Vector apply() throws TSMMDBException {

    // The following is to improve performace by getting the query with
    // smallest size and applying the 2nd query to all the reultset items
    // instead of having both the full query applied.

    TSQuery first;
    TSQuery second;
    // Runs the smaller side first and tests each result against the other side, so only the
    // smaller set is scanned in full.
    if (_lhs.size() <= _rhs.size()) {
      first = _lhs;
      second = _rhs;
    }
    else {
      first = _rhs;
      second = _lhs;
    }

    // Records the space lock held before the query, so that a lock taken only by this query can be
    // released.
    int originalLockmode = _db.getTransactionLockmode(_db.getSpace(),null, _clientID);

    Vector initialResult = first.apply();

    Vector finalSet = new Vector();

    // Original Query against second query.  if satified by that query, place
    // tuple in final Set

    TupleID tid = null;
    for (Enumeration e = initialResult.elements(); e.hasMoreElements(); ) {
      ResultTuple rt = (ResultTuple) e.nextElement();
      if (second.satisfiedBy(rt,null)) {
        finalSet.addElement(rt);
        if (_single) {
          break;
        }
      }
      else {
        tid = rt.getTupleID();

        // Release the lock held on a tuple that failed the second query.

        int mode = _db.getTransactionLockmode(_db.getSpace(), tid, _clientID);
        // Tuples that failed the second query keep no lock; lock modes 1 and 2 are released.
        if ((mode == 2) ||
            (mode == 1)) {
          _db.unlockTuple(_clientID,_db.getSpace(),tid,true);
        }
      }
    }
//  if there was no lock from beginning of the query, release the space lock taken by it.
    if (originalLockmode == 0) {
      if (finalSet.size() == 0) {
        int v = _db.getTransactionLockmode(_db.getSpace(), null,_clientID);
        if ( (v == 4)
            || (v == 3)) {

          _db.unlockSpace(_clientID,_db.getSpace(),true);
        }
      }
    }

    return finalSet;
  }

  public boolean satisfiedBy(ResultTuple rt_) throws TSMMDBException {

    return _lhs.satisfiedBy(rt_,null) && _rhs.satisfiedBy(rt_,null);
  }

  public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuples_) throws TSMMDBException {
     return _lhs.satisfiedBy(rt_,xmlTuples_) && _rhs.satisfiedBy(rt_,xmlTuples_);
   }

  public boolean isXMLQuery() {

    return _XMLQuery;
  }

  public String toString() {
   StringBuffer sb = new StringBuffer(512);
   sb.append("AND QUERY\n");
   sb.append("Client ID: "+_clientID);
   if (_db == null) {
     sb.append("DB name: is NULL ");
    }
    else {
      sb.append("DB name: "+_db.getSpace()+"\n");
    }
    if (_lhs == null) {
      sb.append("!!! Left side is NULL (this is probably a mistake)");
    }
    else {
      sb.append("\nLeft side: "+_lhs.toString());
    }
    if (_rhs == null){
      sb.append("!!! Right Side is NULL (this is probably a mistake) ");
    }
    else
      sb.append("\nRight Side: "+_rhs.toString());

    return sb.toString();
  }
}
