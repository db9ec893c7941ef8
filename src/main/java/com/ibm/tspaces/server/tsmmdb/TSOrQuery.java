package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Tuple;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The TSOrQuery class implements the behaviors required to apply a OR query
 * within TSMMDB.
 * 
 * 
 */

public class TSOrQuery implements TSQuery {


  /* 
   * pointers to left hand and right hand queries
   */
  TSQuery _lhs;
  TSQuery _rhs;


  TSMMDB _db = null;
  String _clientID = null;

  /**
   * When true, the rhs serves only as a fallback for an empty lhs result.
   */
  boolean _single = false;

  private boolean _XMLQuery = false;

  /**
   * Create a TSOrQuery.
   *
   * @param lhs_ The left hand side of the OR expression.
   * @param rhs_ The right hand side of the OR expression.
   */
  public TSOrQuery(TSQuery lhs_, TSQuery rhs_) {
    _lhs = lhs_;
    _rhs = rhs_;
    // Both sides are dereferenced here, so null operands fail at construction; the XML flag is
    // fixed now and not recomputed if a side changes later.
    _XMLQuery = _lhs.isXMLQuery()  || _rhs.isXMLQuery();
  }

  /**
   * Create a TSOrQuery.
   *
   * @param lhs_ The left hand side of the OR expression.
   * @param rhs_ The right hand side of the OR expression.
   * @param single_ If true, the right hand side is skipped when the left
   *                hand side already has results.
   */
  public TSOrQuery(TSQuery lhs_, TSQuery rhs_, boolean single_) {
    _lhs = lhs_;
    _rhs = rhs_;
    _single = single_;
    // Same derivation as the two-argument constructor; _single only changes apply(), not matching
    // or sizing.
    _XMLQuery = _lhs.isXMLQuery()  || _rhs.isXMLQuery();
  }


  /**
   * Configure a TSQuery for execution within a TSMMDB.
   *
   * @param db_ A reference to the TSMMDB instance calling the method.
   * @param clientID_ A String which identifies the calling Client.
   * @param lockMode_ Specifies whether to return a copy of the Tuples returned
   *                  or a reference to them.
   */
  public void config(TSMMDB db_, String clientID_, int lockMode_)
    throws TSMMDBException {

    /* configure the left and right hand queries */
    _lhs.config(db_, clientID_, lockMode_);
    // Both sides get the same db, client and lock mode so their results can be merged in one set.
    _rhs.config(db_, clientID_, lockMode_);
  }

  /**
   * Return an estimate of the number of Tuples contained in the TSMMDB
   * which would match this query.
   *
   * @return The estimated number of result Tuples.
   */
  public int size()
    throws TSMMDBException {
    // The sum counts tuples matched by both sides twice, so this is an upper bound; e.g. lhs 3 and
    // rhs 4 with 2 shared gives 7, not 5.
    return _lhs.size() + _rhs.size();
  }

  /**
   * Attempts to apply the TSQuery to the TSMMDB for accessing
   * a set of query and update Tuples within the TSMMDB.
   *
   * @return The set of query and update Tuples which match the TSQuery.
   */
  public Vector apply()
    throws TSMMDBException {

    Vector rhsResult;
    Vector finalSet;

    /* process the first query */
    finalSet = _lhs.apply();

    /* test for a single query */
    if (_single && finalSet.size() > 0) {
      return finalSet;
    }

    /* process the second query */
    rhsResult = _rhs.apply();

    Enumeration e = rhsResult.elements();
    ResultTuple rt;

    /* append the two sets of results together (avoiding duplicates) */
    while (e.hasMoreElements()) {
      rt = (ResultTuple) e.nextElement();
      // finalSet is the lhs result itself, so rhs matches are appended into that Vector;
      // duplicates are detected by GUID, not by equals.
      if (!QueryPlan.locateGUID(finalSet, rt)) { 
	finalSet.addElement(rt);
      }
    }

    return finalSet;
 
  }

  /**
   * Tests whether the ResultTuple satisfies the conditions of the
   * TSQuery.
   *
   * @param rt_ ResultTuple to test.
   * @param xmlTuple_ an out parameter for an XPath query.
   * @return true if it satisfies, false otherwise.
   */
  public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuple_)
    throws TSMMDBException {

    // Short-circuit: when the lhs matches, the rhs is not evaluated, so xmlTuple_ is filled only
    // by the side that matched first.
    return (_lhs.satisfiedBy(rt_, xmlTuple_) || _rhs.satisfiedBy(rt_, xmlTuple_));

  }

  /**
   * Tells the caller whether a query has an XPath predicate in it.
   *
   * @return true if it has an XPath predicate, false otherwise.
   */
 public boolean isXMLQuery() {
    return _XMLQuery;
  }


  /**
   * Debug output only; null sides are reported rather than dereferenced.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(512);
    sb.append("|--- OR QUERY ---| ");
    if (_lhs == null) {
      sb.append("!!! Left side is NULL (this is probably a mistake)\n");
    }
    else {
      sb.append("\nLeft side: " + _lhs.toString() + "\n");
    }
    if (_rhs == null) {
      sb.append("!!! Right Side is NULL (this is probably a mistake)\n");
    }
    else {
      sb.append("\nRight Side: " + _rhs.toString() + "\n");
    }
    return sb.toString();
  }

}


/*
 * end of TSOrQuery.java
 */
