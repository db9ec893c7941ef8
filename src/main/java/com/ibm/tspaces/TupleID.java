package com.ibm.tspaces;

import java.io.Serializable;

/**
 * The identifier the server gives to every tuple it stores.
 * Two TupleIDs are equal when their id strings are equal; toString()
 * returns the id string, so that the id can be written as text and rebuilt
 * with TupleID(String).
 */
public class TupleID implements Serializable
{
  static final long serialVersionUID = 4370183360930846415L;

  /** The id string. */
  protected String _id = null;

  /**
  * Create a TupleID without an id; a subclass sets it.
  */
  public TupleID()
  {
  }

  /**
  * Create a TupleID for an id string.
  * @param id the id string
  */
  public TupleID(String id)
  {
    _id = id;
  }

  /**
  * Create a TupleID from the name of the server or space that makes it
  * and a number unique there: the id is "prefix-number".
  * @param prefix the server or space name
  * @param unique the unique number
  */
  public TupleID(String prefix, long unique)
  {
    // For example, prefix "srvA" with unique 42 gives the id "srvA-42".
    _id = prefix + "-" + unique;
  }

  /**
  * Return the id string.
  */
  public String getID()
  {
    return _id;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    // Because instanceof is used, a subclass instance equals a TupleID that has the same id
    // string.
    if (! (obj instanceof TupleID))
      return false;
    String other = ((TupleID)obj).getID();
    String mine = getID();
    // Two TupleIDs that have no id string are equal.
    return (mine == null) ? (other == null) : mine.equals(other);
  }

  public int hashCode()
  {
    String mine = getID();
    // Consistent with equals: ids that are equal give the same hash, and a missing id gives 0.
    return (mine == null) ? 0 : mine.hashCode();
  }

  /**
  * Return the id string.
  */
  public String toString()
  {
    // null when no id has been set.
    return getID();
  }
}
