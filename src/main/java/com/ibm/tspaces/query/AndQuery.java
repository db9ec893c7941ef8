package com.ibm.tspaces.query;

/**
 * A query that selects the tuples that both of its queries select.
 */
public class AndQuery extends Query
{
  static final long serialVersionUID = 3392741604718862371L;

  private Query _lhs = null;
  private Query _rhs = null;

  /**
   * @param lhs_ the left query
   * @param rhs_ the right query
   */
  public AndQuery(Query lhs_, Query rhs_)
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
    // Nested queries print recursively, e.g. "AndQuery(IndexQuery(a, 1), XMLQuery(/order))".
    return "AndQuery(" + _lhs + ", " + _rhs + ")";
  }
}
