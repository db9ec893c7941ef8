/*
 * Connects to the named space on the given host, writes two single-field tuples, deletes all
 * tuples and destroys the space. It logs "ended" or "failed" at level 0.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * This class writes 2 tuples, then deletes them and destroys the space.
 */
public class TestWriter {

  static String TS_name = null;
  static String host = null;
  
  /**
   * All the work happens in the constructor. A TupleSpaceException is logged here, so main's
   * handler only sees other exceptions.
   */
  TestWriter(String tsName) {
    try {
      TupleSpace ts = new TupleSpace(tsName,host);
      ts.write(new Tuple("1"));
      ts.write(new Tuple("2"));
      ts.deleteAll();
      ts.destroy();
      Debug.out(0, "TestWriter ended");
    }
    catch (TupleSpaceException tse) {
      Debug.out(0, "TestWriter Failed");
      Debug.out( "Exception: " + tse);
    }    
  }

  public static void main(String[] argv) {
    TS_name = argv[0];
    host = argv[1];
    // argv[2] is never read, and index 3 holds the debug switch.
    if (argv[3].equals("yes"))
      Debug.setDebugOn(true);
    else 
      Debug.setDebugOn(false);
    try {
      new TestWriter(TS_name);
      Debug.out("That's it.");
    }
    catch (Exception e) {
      Debug.out( "Caught an exception: " + e);
      Debug.out(e);
    }
  }
}
