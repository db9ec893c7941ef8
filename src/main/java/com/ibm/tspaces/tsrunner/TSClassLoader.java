package com.ibm.tspaces.tsrunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The class loader of a server started by TSRunner.  It defines the classes of the
 * server itself (com.ibm.*, except this package) from the class path of its parent,
 * so that they have it as their class loader: TSSocketIOHandler then reads with a
 * TSObjectInputStream, which resolves the classes of the objects it reads with
 * loadClass(name, resolve, classSpace).  A class neither the server nor the parent
 * has is defined from the byte code a client stored in that class space (WriteClass
 * with a ClassTuple), which the server's ClassManager keeps here.
 * <p>
 * That byte code is kept in a table of this class: this package is always loaded by
 * the parent, so every copy of the server classes sees the same table.
 */
public class TSClassLoader extends ClassLoader {

  /** classSpace + "/" + className -> byte[] */
  private static Hashtable _classBytes = new Hashtable();

  public TSClassLoader(ClassLoader parent_) {
    super(parent_);
  }

  /**
   * For example, class space "s1" and class "a.B" give the key "s1/a.B".
   */
  private static String key(String classSpace_, String className_) {
    return classSpace_ + "/" + className_;
  }

  /**
   * Keep the byte code of a class of a class space.
   */
  public static void addClass(String classSpace_, String className_, byte[] bytes_) {
    // A later add for the same key replaces the bytes, but a class already defined from the old
    // bytes stays defined.
    _classBytes.put(key(classSpace_, className_), bytes_);
  }

  /**
   * Drop the byte code of a class of a class space.
   */
  public static void removeClass(String classSpace_, String className_) {
    _classBytes.remove(key(classSpace_, className_));
  }

  /**
   * The server's own classes are defined here, the others come from the parent.
   */
  protected Class loadClass(String name_, boolean resolve_) throws ClassNotFoundException {
    // The per-name lock keeps two threads from defining the same class twice; a second defineClass
    // for a name throws LinkageError.
    synchronized (getClassLoadingLock(name_)) {
      Class c = findLoadedClass(name_);
      // This package is excluded so that TSClassLoader and its static table come from the parent
      // and are shared.
      if (c == null && name_.startsWith("com.ibm.")
          && !name_.startsWith("com.ibm.tspaces.tsrunner.")) {
        c = defineFromParent(name_);
      }
      if (c == null) {
        // Parent-first for every other class, and for com.ibm classes the parent has no class file
        // for.
        return super.loadClass(name_, resolve_);
      }
      if (resolve_) {
        resolveClass(c);
      }
      return c;
    }
  }

  /**
   * @return the class defined from the parent's class file, or null when it has none
   */
  private Class defineFromParent(String name_) throws ClassNotFoundException {
    // The class file is read as a resource instead of being loaded by the parent, so the class
    // gets this loader as its defining loader.
    InputStream in = getParent().getResourceAsStream(name_.replace('.', '/') + ".class");
    if (in == null) {
      return null;
    }
    try {
      byte[] bytes = in.readAllBytes();
      return defineClass(name_, bytes, 0, bytes.length);
    } catch (IOException ioe) {
      throw new ClassNotFoundException(name_, ioe);
    } finally {
      try {
        in.close();
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * Load a class as the server does, else from the byte code kept for that class space.
   */
  public Class loadClass(String name_, boolean resolve_, String classSpace_)
      throws ClassNotFoundException {
    Class c;
    try {
      // This goes through loadClass(name, resolve) above. The server's and the parent's classes
      // come first; class-space bytes are used only when neither has the class.
      c = Class.forName(name_, false, this);   // also array names like "[B"
    } catch (ClassNotFoundException e) {
      byte[] bytes = (byte[]) _classBytes.get(key(classSpace_, name_));
      if (bytes == null) {
        throw e;
      }
      // Once a name is defined, the first definition is reused. This holds for other threads and
      // for the same name in another class space.
      synchronized (getClassLoadingLock(name_)) {
        c = findLoadedClass(name_);
        if (c == null) {
          c = defineClass(name_, bytes, 0, bytes.length);
        }
      }
    }
    if (resolve_) {
      resolveClass(c);
    }
    return c;
  }
}
