/*
 * Stress test: one thread writes 500 two-string tuples half a second apart, while the other
 * threads take and scan tuples of the same shape through their own handles. The writer clears the
 * shared volatile flag 30 seconds after its last write, and that ends both reader loops. main
 * joins all threads, then scans and counts the two-string tuples left, clears the space and
 * destroys it.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Random;

/**
 * Runs three threads: 
 *  T0 busily writes 500 tuples, pausing half a second after each. 
 *  T1 takes tuples of two strings cyclically. 
 *  T2 scans tuples of two strings cyclically.
 */
public class busy1 extends Thread {
  int _counter = 0;
  static TupleSpace _ts = null; 
  static String host = "localhost";
  static String tsName = "busy1";
  static Random _Random = new Random();
  /**
   * With DELAY at 500 ms, the 500 writes take about 250 s, and the final 30 s pause follows before
   * the flag is cleared.
   */
  final static int NUM = 500; //tuples
  final static int DELAY = 500; //ms
  /**
   * Written by T0 and read by T1 and T2, hence volatile; it is the only signal that stops them.
   */
  static volatile boolean keeprunning = true;

  busy1(int counter) {
    super("T"+counter);
    _counter=counter;
  }

  public static void main(String argv[]) {
    int numThreads = 3;
    tsName = argv[0];
    host = argv[1];
    if (argv[3].equals("yes"))
      Debug.setDebugOn(true);
    else
      Debug.setDebugOn(false);

    try {
      _ts = new TupleSpace(tsName,host);
      _ts.deleteAll();
      pause(1000);

      busy1 threads[] = new busy1[numThreads];
      for (int i=0; i< numThreads; i++) {
        threads[i] = new busy1(i);
        threads[i].start();
      }
      for (int i=0; i< numThreads; i++) {
        threads[i].join();
      }
      Tuple scanall = new Tuple(new Field(String.class),new Field(String.class));
      // The scan result is discarded, and only the count below is logged.
      _ts.scan(scanall);

      int count = _ts.countN(scanall);
      Debug.out("TS contains: "+count+" tuples");

      _ts.deleteAll();
      _ts.destroy();
      Debug.out(0, "busy1 ended");
    }
    catch (Exception e)  {
      Debug.out(0, "busy1 Failed");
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
    Tuple template1,scan,taken;

    try {
      switch (_counter) {
        case 0: 
          ts = new TupleSpace(tsName,host);
          for (int i=0; i<NUM; i++) {
            Tuple write = new Tuple();
            write.add(new Field("Key"+i));
            write.add(new Field("some random data "+i));
            ts.write(write);
            // Logs at i = 0, 50, …, 450, which gives ten progress messages.
            if (i%50 ==0)
              Debug.out(0, "Wrote "+i);
            pause(DELAY);
          }
          pause(30000);
          busy1.keeprunning = false;
          break;
        case 1: 
          ts = new TupleSpace(tsName,host);
          pause(1000);
          while (keeprunning) {
            template1 = new Tuple(new Field(String.class), new Field(String.class));
            taken = ts.take(template1);
            Debug.out("Taken "+taken);
            pause(DELAY);
          }
          // falls through into case 2
        case 2: 
          // T1 also arrives here once its take loop ends. keeprunning is already false by then, so
          // T1 only opens another handle and pauses 1.5 s.
          ts = new TupleSpace(tsName,host);
          pause(1500);
          while (keeprunning) {
            template1 = new Tuple(new Field(String.class), new Field(String.class));
            scan = ts.scan(template1);
            Debug.out("Scaned "+scan);
            // Each pass sleeps 30 s, so after the flag clears T2 can sleep up to another 30 s
            // before the loop check ends it, which holds up main's join.
            pause(30000);
          }
          break;
        default: 
      }
    }
    catch (TupleSpaceException tse) {
      Debug.out(0, "busy1 Failed");
      Debug.out(tse);
    }
    Debug.out("run() finished");
  }
}
