package com.ibm.tspaces.query;

import java.io.Serializable;

/**
 * A range of index keys for an {@link IndexQuery}.  Both bounds are
 * exclusive; a null bound leaves that side open, so Range(null, null)
 * covers the whole index.  The bounds must be Comparable with the keys.
 */
public class Range implements Serializable
{
  static final long serialVersionUID = -1198763290113735498L;

  /**
   * Both bounds are exclusive: Range(Integer.valueOf(1), Integer.valueOf(5)) covers the integer
   * keys 2, 3 and 4.
   */
  private Serializable _lower = null;
  private Serializable _upper = null;

  /**
   * @param lower_ the lower bound (exclusive), or null
   * @param upper_ the upper bound (exclusive), or null
   */
  public Range(Serializable lower_, Serializable upper_)
  {
    _lower = lower_;
    _upper = upper_;
  }

  public Serializable getLower()
  {
    return _lower;
  }

  public Serializable getUpper()
  {
    return _upper;
  }

  public String toString()
  {
    return "Range(" + _lower + ", " + _upper + ")";
  }
}
