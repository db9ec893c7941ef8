package com.ibm.tspaces.query;

/**
 * A query that selects the tuples whose XMLField documents contain the
 * path given, e.g. "/order/item".
 */
public class XMLQuery extends Query
{
  static final long serialVersionUID = 5648303360125071174L;

  private String _query = null;

  /**
   * @param query_ the path expression
   */
  public XMLQuery(String query_)
  {
    // The path is kept as given, in the same form as an XMLTuple path, e.g. "/order/item".
    _query = query_;
  }

  /**
   * @return the path expression
   */
  public String getQuery()
  {
    return _query;
  }

  public String toString()
  {
    return "XMLQuery(" + _query + ")";
  }
}
