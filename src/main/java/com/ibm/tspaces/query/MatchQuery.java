package com.ibm.tspaces.query;

import com.ibm.tspaces.SuperTuple;

/**
 * A query that selects the tuples that match a template, the same way
 * a template tuple does.
 */
public class MatchQuery extends Query
{
  static final long serialVersionUID = -4475211917016883264L;

  /**
   * The template is serialized with the query, so its fields must be Serializable.
   */
  private SuperTuple _tuple = null;

  /**
   * @param template_ the template the tuples must match
   */
  public MatchQuery(SuperTuple template_)
  {
    _tuple = template_;
  }

  /**
   * @return the template
   */
  public SuperTuple getTuple()
  {
    return _tuple;
  }

  public String toString()
  {
    return "MatchQuery(" + _tuple + ")";
  }
}
