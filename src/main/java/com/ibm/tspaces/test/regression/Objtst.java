/*
 * Serializable object whose constructor sets a fixed data string, which getData returns.
 */
package com.ibm.tspaces.test.regression;

import java.io.Serializable;

class Objtst implements Serializable {
  protected String userdata = null;

  public Objtst() {
    userdata = "objtst";
  }

  public String getData() {
    return userdata;
  }
}
