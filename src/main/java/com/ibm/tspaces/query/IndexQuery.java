package com.ibm.tspaces.query;

import java.io.Serializable;

/**
 * A query that selects the tuples through an index of the space: the
 * tuples whose key equals the value, or, when the value is a
 * {@link Range}, whose key lies inside the range.  Every named field
 * is indexed under its name; "TimeStamp Index" and "Structure Index"
 * are the special indexes.
 */
public class IndexQuery extends Query
{
  static final long serialVersionUID = 1830432467563154725L;

  private String       _index = null;
  /**
   * This holds either a key compared for equality or a Range. It must be Serializable to travel to
   * the server.
   */
  private Serializable _value = null;

  /**
   * @param indexName_ the name of the index
   * @param value_ the key, or a Range of keys
   */
  public IndexQuery(String indexName_, Serializable value_)
  {
    _index = indexName_;
    _value = value_;
  }

  /**
   * @return the name of the index
   */
  public String getIndex()
  {
    return _index;
  }

  /**
   * @return the key or the Range
   */
  public Serializable getValue()
  {
    return _value;
  }

  public String toString()
  {
    // This prints, e.g., "IndexQuery(price, Range(1, 5))".
    return "IndexQuery(" + _index + ", " + _value + ")";
  }
}
