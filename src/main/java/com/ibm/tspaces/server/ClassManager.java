package com.ibm.tspaces.server;

import com.ibm.tspaces.ClassTuple;
import com.ibm.tspaces.SuperTuple;

import java.util.Hashtable;

/**
 * Keeps the byte code of the classes clients store with WriteClass (ClassTuple), by
 * class space and class name, so that the server can load them.
 */
public class ClassManager {

  /** classSpace + "/" + className -> byte[] */
  private Hashtable _classes = new Hashtable();

  private static String key(String classSpace, String className) {
    return classSpace + "/" + className;
  }

  /**
   * A ClassTuple was written.
   */
  public void writeClass(SuperTuple classTuple, String clientID) {
    if (classTuple instanceof ClassTuple) {
      ClassTuple ct = (ClassTuple) classTuple;
      byte[] bytes = ct.getBytes();
      if (ct.getClassName() != null && bytes != null) {
        _classes.put(key(ct.getClassSpace(), ct.getClassName()), bytes);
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
        _classes.remove(key(ct.getClassSpace(), ct.getClassName()));
      }
    }
  }

  /**
   * @return the byte code of the class in that class space, or null
   */
  public byte[] getClassBytes(String classSpace, String className) {
    return (byte[]) _classes.get(key(classSpace, className));
  }
}
