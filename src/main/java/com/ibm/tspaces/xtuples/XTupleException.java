package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Thrown when an XML query path can not be parsed or evaluated.
 */
public class XTupleException extends TupleSpaceException {

  /**
   * key is a message key, such as "XTUP004".
   */
  public XTupleException(String key) {
    super(key);
  }
}
