package com.ibm.tspaces.tsrunner;

/**
 * Starts the tuple space server through a TSClassLoader, so that the server can read
 * objects of classes it has only as byte code in a class space (see TSClassLoader).
 * <p>
 * <code>java com.ibm.tspaces.tsrunner.TSRunner [-p port] [configFile]</code>
 * (the arguments of TSServer)
 */
public class TSRunner {

  public static void main(String[] args) throws Exception {
    TSClassLoader loader = new TSClassLoader(TSRunner.class.getClassLoader());
    // Code that loads through the context class loader then sees the same server classes.
    Thread.currentThread().setContextClassLoader(loader);
    // Loaded through the loader, so TSServer and the classes it refers to are defined by it, not
    // by the application loader.
    Class server = loader.loadClass("com.ibm.tspaces.server.TSServer");
    // Called by reflection because this TSServer is a different class from any TSRunner could link
    // to directly.
    server.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
  }
}
