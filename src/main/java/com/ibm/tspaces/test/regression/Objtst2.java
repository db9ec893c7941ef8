package com.ibm.tspaces.test.regression;

import java.io.Serializable;

/**
 * Runs after Objtst's constructor and overwrites the string it set.
 */
class Objtst2 extends Objtst implements Serializable {
  public Objtst2() {
    userdata = "Objtst2";
  }
}
