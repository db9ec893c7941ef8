/*
 * Turns a client query tuple into a tree of internal TSQuery objects and runs it against a TSMMDB.
 * The constructor picks the shape. A tuple with any non-Query field becomes a match query, a
 * single Query field is converted directly, an IndexQuery followed by a MatchQuery becomes an
 * index-match query, and several Query fields are chained with AND. The result is then wrapped in
 * a scan of the TimeStamp or Structure index when that index exists. apply configures the tree
 * with the client and lock mode, then runs it.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.OrQuery;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.query.XMLQuery;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.xtuples.TSXQuery;

import java.util.Enumeration;
import java.util.Vector;

/********************************************************************
 * This class is internal TS Server class.
 *
 * Class Transcribes the Client Level query to the internal query format.
 * and passes it along.
 *********************************************************************/
public class QueryPlan
    implements TSLogTypes {

  TSQuery _query;
  String _clientID;
  int _lockMode;

  //for logging
  private static String _className = "com.ibm.tspaces.server.tsmmdb.QueryPlan";

  /**
   * Asks for at most one match; convert reads and changes it while recursing, so it works as
   * shared state across those calls.
   */
  boolean _single;

  private static TSLogger _logger = TSLogger.getLogger();

  public QueryPlan(TSMMDB db_, String clientID_, SuperTuple queryTuple_,
                   int lockMode_, boolean single_) throws TSMMDBException {

    _clientID = clientID_;
    boolean sIndex = false;
    boolean fifoIndex = false;
    String structure = "";
    Range range = null;

    boolean isMQ = false;

    TSQuery newQuery = null;

    _lockMode = lockMode_;
    _single = single_;

    try {
      if (db_._indexManager.getIndex("Structure Index") != null) {
        sIndex = true;
        structure = queryTuple_.structureName();
      }

      if (db_._indexManager.getIndex("TimeStamp Index") != null) {
        fifoIndex = true;
        // A range with both bounds null, handed to the TimeStamp index wrapper below.
        range = new Range(null, null);
      }

      if (queryTuple_.numberOfFields() == 0) { // an empty tuple is treated as a match query
        isMQ = true;
     }
     else{
       // One field whose value is not a Query is enough to make the whole tuple a match query.
       for (int i = 0; i < queryTuple_.numberOfFields(); i++) {
         if (!(queryTuple_.getField(i).getValue() instanceof Query)) {
           isMQ = true;
           break;
         }
       }
     }

      if (isMQ) { // at least one field is not a Query
        newQuery = new TSMatchQuery(queryTuple_, single_);
      }
      else if ( (queryTuple_.numberOfFields() == 1) &&
               (queryTuple_.getField(0).getValue() instanceof Query)) {
        // a single Query field is converted directly
        newQuery = convert( (Query) queryTuple_.getField(0).getValue());
      }
      else if ( (queryTuple_.numberOfFields() == 2) &&
               (queryTuple_.getField(0).getValue() instanceof IndexQuery) &&
               (queryTuple_.getField(1).getValue() instanceof MatchQuery) && !
               sIndex && !fifoIndex) {
        // Reached only with exactly two fields and neither the Structure nor the TimeStamp index
        // present.
        IndexQuery iq = (IndexQuery) queryTuple_.getField(0).getValue();
        MatchQuery mq = (MatchQuery) queryTuple_.getField(1).getValue();

        TSQuery tsmq = convert(mq);
        newQuery = new TSIndexMatchQuery(iq.getIndex(),
                                         iq.getValue(), tsmq, single_);
      }
      else { //several Query fields are combined with AND:
        // Here every field is a Query and there are at least two, since zero or one field was
        // handled above. _single is cleared before converting, so the operands are built to return
        // every candidate. Fields (a, b, c) build AND(AND(a, b), c).
        _single = false;
        TSQuery q1 = convert( (Query) queryTuple_.getField(0).getValue());
        TSQuery q2 = convert( (Query) queryTuple_.getField(1).getValue());
        TSAndQuery tempAndQuery = new TSAndQuery(q1, q2);
        for (int i = 2; i < queryTuple_.numberOfFields(); i++) {
          TSQuery qx = convert( (Query) queryTuple_.getField(i).getValue());
          tempAndQuery = new TSAndQuery(tempAndQuery, qx);
        }
        newQuery = tempAndQuery;
      }

      // When both indexes exist, the TimeStamp index is used and the Structure index is ignored.
      if (fifoIndex) {
        _query = new TSIndexMatchQuery("TimeStamp Index", range, newQuery,
                                       single_);
      }
      else if (sIndex) {
        _query = new TSIndexMatchQuery("Structure Index", structure, newQuery,
                                       single_);
      }
      else {
        _query = newQuery;
      }

    }
    catch (TupleSpaceException tse) {
      _logger.exception(4612L, _className, "<init>", tse);
      // Any tuple access failure during planning is logged and rethrown as TSMMDBException.
      throw new TSMMDBException("QueryPlanExc", tse);
    }
  }

  public TSQuery getTSQuery() {
    return _query;
  }

  public Vector apply(TSMMDB db_) throws TSMMDBException {

    if (TSLogger.traceOn)
      _logger.text(532484L, _className, "apply", "query " + _query);

    // config must run before apply so that every node of the tree knows the database, client and
    // lock mode.
    _query.config(db_, _clientID, _lockMode);

    Vector result = _query.apply();

    // An empty result is turned into null, so callers see null both for a null result and for no
    // matches.
    if ( (result != null) && result.isEmpty()) {
      return null;
    }
    else {
      return result;
    }
  }

  /**
   * Linear search comparing MMTupleIDs with equals, which matches on partition number and offset.
   */
  public static boolean locateGUID(Vector vect_, ResultTuple resultTuple_) {
    for (Enumeration e = vect_.elements(); e.hasMoreElements(); ) {
      ResultTuple t = (ResultTuple) e.nextElement();
      if (t.getMMTID().equals(resultTuple_.getMMTID())) {
        return true; // tuple on list
      }
    }
    return false; // tuple not on list
  }

  /**
   * Converts a client query into the internal query format.
   *
   * @param clientQ - query object.
   * @return the internal query
   */

  public TSQuery convert(Query clientQ) throws TSMMDBException {

    // convert recurses; the saved value restores _single after the left side of an AND.
    boolean save_single = _single;

    if (clientQ instanceof AndQuery) {
      AndQuery and = (AndQuery) clientQ;
      // The left operand of an AND is converted with _single false, so it yields all candidates.
      // _single is restored before the right operand and the AND node itself are built.
      _single = false;
      TSQuery lhs = convert(and.getLhs());
      _single = save_single;
      TSQuery rhs = convert(and.getRhs());
      return new TSAndQuery(lhs, rhs,_single);
    }
    else if (clientQ instanceof MatchQuery) {
      MatchQuery mq = (MatchQuery) clientQ;
      return new TSMatchQuery(mq.getTuple(), _single);
    }
    else if (clientQ instanceof IndexQuery) {

      IndexQuery iq = (IndexQuery) clientQ;
      return new TSIndexQuery(iq.getIndex(), iq.getValue(), _single);
    }
    else if (clientQ instanceof OrQuery) {
      OrQuery or = (OrQuery) clientQ;
      // Both OR operands keep the current _single unchanged.
      TSQuery lhs = convert(or.getLhs());
      TSQuery rhs = convert(or.getRhs());
      return new TSOrQuery(lhs, rhs, _single);
    }
    else if (clientQ instanceof XMLQuery) {
      XMLQuery xq = (XMLQuery) clientQ;
      return new TSXQuery(xq, _single);
    }
    else {
      String msg = "QueryPlan.convert() Invalid Query: " + clientQ;
      if (TSLogger.traceOn)
        _logger.text(532484L, _className, "convert",
                     msg);
      // Any other Query subclass is rejected with QueryPlanInvalidQ after an optional trace
      // message.
      throw new TSMMDBException("QueryPlanInvalidQ",clientQ);
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(512);
    sb.append("| --- QUERY PLAN --- | ");
    sb.append("Client ID(" + _clientID + ")  ");
    sb.append("TS QUERY(" + _query + ")\n");
    return sb.toString();
  }

}
