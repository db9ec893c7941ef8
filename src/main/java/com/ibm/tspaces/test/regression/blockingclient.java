/*
 * Starts four threads, each with its own handle to the same space and its own transaction. Two
 * threads block in waitToTake on the single-field templates "test1" and "test2", and the other two
 * write those tuples. main joins all four threads, then counts the tuples that remain: zero means
 * every written tuple was taken and is logged as ended, otherwise as failed. The static handle is
 * used only by main, to clear the space before and after.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * Runs four threads (T0, T1, T2, T3). 
 *   T0 issues waitToTake on the key "test1"
 *   T1 issues waitToTake on the key "test2"
 *   T2 writes the tuple "test1"
 *   T3 writes the tuple "test2"
 */
public class blockingclient extends Thread {
  int _counter = 0;
  static TupleSpace _ts = null; 
  static String TS_name = null;
  static String host = null;

  blockingclient(int counter) {
    super("T"+counter);
    _counter=counter;
  }

  public static void main(String argv[]) {
    int numThreads = 4;
    // The length check only covers an empty argument list. With one to three arguments argv[3]
    // still throws, and that happens outside the try.
    if (argv.length > 0 && argv[3].equals("yes"))
      Debug.setDebugOn(true);
    else 
      Debug.setDebugOn(false);

    try {
      TS_name = argv[0];
      host = argv[1];
      _ts = new TupleSpace(TS_name,host);
      _ts.deleteAll();

      blockingclient threads[] = new blockingclient[numThreads];
      for (int i=0; i< numThreads; i++) {
        threads[i] = new blockingclient(i);
        threads[i].start();
      }
      for (int i=0; i< numThreads; i++) {
        threads[i].join();
      }
      // An empty Tuple is passed to countN as the template, and any nonzero result counts as
      // failure.
      int count = _ts.countN(new Tuple());
      if (count == 0)
        Debug.out(0, "blockingclient ended");
      else
        Debug.out(0, "blockingclient failed");
      _ts.deleteAll();
      _ts.destroy();
    }
    catch (Exception e)  {
      Debug.out(0, "blockingclient failed");
      Debug.out(e);
    }
  }

  public static void pause(int time) {
    try {
      Thread.sleep(time);
    }
    catch (InterruptedException inte) {  }
  }
  
  public void run(){
    TupleSpace ts = null;
    // Every thread binds its own Transaction to its own handle, so begin and commit happen per
    // thread.
    Transaction trans = new Transaction();
    
    try {      
      ts = new TupleSpace(TS_name,host);
      Debug.out("Space accessed: " + ts);
      trans.addTupleSpace(ts);

      Debug.out("beginTrans");
      trans.beginTrans();
      // _counter equals the digit in the thread name set in the constructor and picks the role
      // below.
      switch (_counter) {
        case 0:
          Tuple template1 = new Tuple("test1");
          Debug.out("Issue waitToTake for "+template1);
          // Blocks until a tuple matching "test1" can be taken; T2 is the thread that writes it.
          Tuple wt1 = ts.waitToTake(template1);
          Debug.out("waitToTake returned "+wt1);
          break;
        case 1:
          Tuple template2 = new Tuple("test2");
          Debug.out("Issue waitToTake for "+template2);
          Tuple wt2 = ts.waitToTake(template2);
          Debug.out("waitToTake returned "+wt2);
          break;
        case 2:
          Tuple test1 = new Tuple("test1");
          ts.write(test1);
          Debug.out("Wrote "+test1);
          break;
        case 3:
          Tuple test2 = new Tuple("test2");
          ts.write(test2);
          Debug.out("Wrote "+test2);
          break;
        default:
      }
      Debug.out("commitTrans");
      // Reached only when no TupleSpaceException was thrown. On an exception the transaction is
      // never committed, and the thread just logs and finishes.
      trans.commitTrans();
    }
    catch (TupleSpaceException tse) {
      Debug.out(tse);
    }
    Debug.out("run() finished");
  }
}
