package com.ibm.tspaces.tsrunner;

import com.ibm.tspaces.server.TSServer;

/**
 * Class loader that also finds the classes that clients stored in a class space
 * (WriteClass with a ClassTuple). TSObjectInputStream uses it to resolve the classes
 * of the objects it reads when the server was loaded through it.
 */
public class TSClassLoader extends ClassLoader {

  public TSClassLoader(ClassLoader parent_) {
    super(parent_);
  }

  /**
   * Load a class: from the parent first, else from the byte code kept for
   * that class space by the server's class manager.
   */
  public Class loadClass(String name_, boolean resolve_, String classSpace_)
      throws ClassNotFoundException {
    Class c = findLoadedClass(name_);
    if (c == null) {
      try {
        c = getParent().loadClass(name_);
      } catch (ClassNotFoundException e) {
        byte[] bytes = TSServer.getRef().getClassManager().getClassBytes(classSpace_, name_);
        if (bytes == null)
          throw e;
        c = defineClass(name_, bytes, 0, bytes.length);
      }
    }
    if (resolve_)
      resolveClass(c);
    return c;
  }
}
