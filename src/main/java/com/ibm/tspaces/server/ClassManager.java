package com.ibm.tspaces.server;

import com.ibm.tspaces.ClassTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.tsrunner.TSClassLoader;

/**
 * Keeps the byte code of the classes clients store with WriteClass (ClassTuple), by
 * class space and class name, for TSClassLoader, which defines them when the server
 * reads an object of such a class (server started by TSRunner).
 */
public class ClassManager {

  /**
   * A ClassTuple was written.
   */
  public void writeClass(SuperTuple classTuple, String clientID) {
    if (classTuple instanceof ClassTuple) {
      ClassTuple ct = (ClassTuple) classTuple;
      byte[] bytes = ct.getBytes();
      if (ct.getClassName() != null && bytes != null) {
        // Only a ClassTuple with both a name and byte code is added; other tuples are ignored.
        TSClassLoader.addClass(ct.getClassSpace(), ct.getClassName(), bytes);
      }
    }
  }

  /**
   * A ClassTuple was taken.
   */
  public void takeClass(SuperTuple classTuple, String clientID) {
    if (classTuple instanceof ClassTuple) {
      ClassTuple ct = (ClassTuple) classTuple;
      if (ct.getClassName() != null) {
        // Removed by name alone; the byte code is not needed.
        TSClassLoader.removeClass(ct.getClassSpace(), ct.getClassName());
      }
    }
  }
}
