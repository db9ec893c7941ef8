package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * Test events using callbacks. Register for write events on a specific tuple, 
 * all written tuples, and all deletes.
 *
 * The test writes Key1 and Key2 tuples and deletes the Key2 tuple it was notified about.
 */
public class TestEvent implements Callback {
  private TupleSpace ts = null;

  private static String host = "localhost";
  static int port = ServerInfo.DEFAULT_PORT;
  private volatile boolean _done = false;
  private SuperTuple _tuple = null;
  private int _seqNum1 = 0;
  private int _seqNum2 = 0;
  private int _seqNum3 = 0;

  final static String Key1 = "Key1";
  final static String Key2 = "Key2";

  static String TS_name = null;
  
  public TestEvent() {
    try {
      ts = new TupleSpace(TS_name,host,port);
    }
    catch (TupleSpaceException tse) {
      Debug.out(0, "TestEvent Failed");
      Debug.out(tse);
    }
  }

  /**
   * Returning false from every call leaves the registrations in place; only the listed event
   * numbers are removed explicitly.
   */
  public boolean call(String event, String TSName, int seqNum, SuperTuple tuple, boolean isException) {
    try {
      Debug.out("call(): "+event+", TupleSpace = "+TSName+",Seq #="+seqNum+",Tuple="+tuple+", isException="+isException);
      // get data
      if (!isException) {
        // The first field is the key, so index 1 is the data string of a tuple written as (key,
        // data).
        String data = (String) tuple.getField(1).getValue();
        Debug.out("Data="+data);

        // If this is for Key2 get tuple and go
        if (seqNum == _seqNum1) {
          _tuple = tuple;
          _done = true;
        }
      }
      else {
        Debug.out(0, "TestEvent Failed");
        Debug.out("--->>>> Exception at Server <<<------");
        Debug.out(tuple);
      }
    }
    catch (TupleSpaceException tse) {
      Debug.out(0, "TestEvent Failed");
      Debug.out(tse);
    }
    return false;
  }
    
  public static void main(String[] argv) {
    try {
      TS_name = argv[0];
      host = argv[1];
      // The third argument is the port and must parse as an int, otherwise main logs a failure.
      port = (Integer.parseInt(argv[2]));
      if (argv[3].equals("yes"))
        Debug.setDebugOn(true);
      else 
        Debug.setDebugOn(false);
      TestEvent instance = new TestEvent();
      Debug.out("we will now wait for matching write");
      instance.test();
      Debug.out("That's it.");
      // Gives the server time to deliver the remaining delete and write events before the program
      // exits.
      Thread.sleep(5000); // Wait for all tuples to be deleted then complete.
      Debug.out(0, "TestEvent ended");
    }
    catch (Exception e) {
      Debug.out(0, "TestEvent Failed");
      Debug.out(e);
    }
  }
  
  public void test() {
    try {
      Tuple template = new Tuple("Key2",new Field(String.class));
      Tuple alltuples = new Tuple();

      // Register events
      _seqNum1 = ts.eventRegister("Write",template, this);
      Debug.out("Event Registration Key2. seqnum="+_seqNum1);
      _seqNum2 = ts.eventRegister("Write",alltuples, this);
      Debug.out("Event Registration Write(*). seqnum="+_seqNum2);
      _seqNum3 = ts.eventRegister("Delete",alltuples, this);
      Debug.out("Event Registration Delete(*). seqnum="+_seqNum3);

      // Should only get one for this
      Debug.out("Write Key1");
      ts.write(Key1, "data1");

      Debug.out("Write Key2");
      ts.write(Key2, "data2");

      // Make sure we only get one of these
      Debug.out("Deregister event for Write(*)");
      // After this, the write of data3 reaches only the Key2 registration and not the catch-all
      // write registration.
      ts.eventDeRegister(_seqNum2);
      ts.write(Key2, "data3");

      // wait for Key2 (uses sleep instead of busy wait)
      do {
        Thread.sleep(1000);
      } while (!_done);
      Debug.out("Done");
      if ( _tuple == null) { // if no tuple stop
        return;
      }

      TupleID id = _tuple.getTupleID();
      Debug.out("Delete tuple "+id);
      ts.deleteTupleById(id);
      Debug.out("deleted="+id);

      // all tuples and wildcards should be deregisterd
      Debug.out("Deregister all events");
      // Passing 0 is expected to remove every registration, so the data4 write should trigger no
      // callback.
      ts.eventDeRegister(0);

      Debug.out("Write Key2");
      ts.write(Key2, "data4");

      ts.deleteAll();
      ts.destroy();
    }
    catch (Exception e) {
      Debug.out(0, "TestEvent Failed");
      Debug.out(e);
    }
  }
}
