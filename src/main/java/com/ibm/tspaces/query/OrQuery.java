package com.ibm.tspaces.query;

/**
 * A query that selects the tuples that either of its queries selects.
 */
public class OrQuery extends Query
{
  static final long serialVersionUID = -7318006623491727545L;

  private Query _lhs = null;
  private Query _rhs = null;

  /**
   * @param lhs_ the left query
   * @param rhs_ the right query
   */
  public OrQuery(Query lhs_, Query rhs_)
  {
    _lhs = lhs_;
    _rhs = rhs_;
  }

  public Query getLhs()
  {
    return _lhs;
  }

  public Query getRhs()
  {
    return _rhs;
  }

  public String toString()
  {
    // Nested queries print recursively, e.g. "OrQuery(XMLQuery(/a), XMLQuery(/b))".
    return "OrQuery(" + _lhs + ", " + _rhs + ")";
  }
}
