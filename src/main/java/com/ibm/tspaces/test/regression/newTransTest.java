/*
 * Runs a Transaction over two spaces named after the first argument with "1" and "2" appended. One
 * tuple goes into the first space before the transaction starts. Inside the transaction the first
 * space gets a new tuple, the second space joins mid-transaction and is written to, and the
 * earlier tuple is taken before the commit. A second transaction writes again, then both spaces
 * are cleared and destroyed.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class newTransTest {

  static String TS_name1 = null;
  static String TS_name2 = null;
  static String host = null;
  
  newTransTest() {

  }

  public static void main(String args[]) {
    TS_name1 = args[0] + "1";
    TS_name2 = args[0] + "2";
    host = args[1];
    if (args[3].equals("yes"))
    	Debug.setDebugOn(true);
      else 
    	Debug.setDebugOn(false);
    Debug.out("TS_name1: "+TS_name1);
    Debug.out("TS_name2: "+TS_name2);
    try {
      Transaction trans = new Transaction();
      TupleSpace ts = new TupleSpace( TS_name1, host);
      TupleSpace x = new TupleSpace( TS_name2, host);

      trans.addTupleSpace( ts );

      ts.write(new Tuple(new Field("standalone", "before"))); 

      trans.beginTrans();
      ts.write(new Tuple(new Field("trans", "commit data")));
      // The second space is added only after beginTrans, so its write below happens inside a
      // transaction that is already open.
      trans.addTupleSpace( x );
      x.write(new Tuple(new Field("standalone", "between"))); 

      //commit the first part
      ts.take(new Tuple(new Field("standalone", "before")));
      trans.commitTrans();
      
      //begin the second part
      trans.beginTrans();
      ts.write(new Tuple(new Field("trans","commit data")));
      trans.commitTrans();

      ts.deleteAll();
      ts.destroy();
      x.deleteAll();
      x.destroy();
      Debug.out(0, "newTransTest ended");
    } 
    catch (TupleSpaceException tse) {
      Debug.out(0, "newTransTest Failed");
      Debug.out(tse.getMessage());
    }
  }
}
