package com.ibm.tspaces.xtuples;

import java.io.Serializable;

/**
 * One attribute predicate of an XML query step: [@name='value'].
 */
public class TAttr implements Serializable {

  private String name;
  private String value;

  /**
   * XQueryImpl calls equals on the value itself, so the value is expected to be non-null.
   */
  public TAttr(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
