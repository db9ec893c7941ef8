package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Tuple;

import java.io.Serializable;
import java.util.Vector;

/**
 * The TSQuery interface is implemented by the query classes
 * (such as TSOrQuery) that are applied within TSMMDB.
 *
 *
 */

public interface TSQuery extends Serializable {



  /**
   * Configure a TSQuery for execution within a TSMMDB.
   *
   * @param db_ A reference to the TSMMDB instance calling the method.
   * @param clientID_ A String which identifies the calling client.
   * @param lockMode_ Specifies whether to return a copy of the Tuples returned
   *                  or a reference to them.
   */
  public void config(TSMMDB db_, String clientID_, int lockMode_)
    throws TSMMDBException;

  
  /**
   * Return an estimate of the number of Tuples contained in the TSMMDB
   * which would match this query.
   *
   * @return The estimated number of result Tuples.
   */
  public int size()
    throws TSMMDBException;


  /**
   * Attempts to apply the TSQuery to the TSMMDB for accessing
   * a set of query and update Tuples within the TSMMDB.
   *
   * @return The set of query and update Tuples which match the TSQuery.
   */
  public Vector apply()
    throws TSMMDBException;


  /**
   * Tests whether the ResultTuple satisfies the conditions of the
   * TSQuery.
   *
   * @param rt_ ResultTuple to test.
   * @param xmlTuple_ an out parameter for an XPath match.
   * @return true if it satisfies, false otherwise.
   */
  public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuple_)
    throws TSMMDBException;


  /**
   * Tells the caller whether a query has an XPath predicate in it.
   *
   * @return true if it has an XPath predicate, false otherwise.
   */
  public boolean isXMLQuery();


  /**
   * Returns a readable string describing the query.
   * For debugging purposes only.
   */
  public String toString();


}   // end of TSQuery interface


/*
 * end of TSQuery.java
 */
