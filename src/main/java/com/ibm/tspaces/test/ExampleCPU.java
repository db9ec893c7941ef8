/*
 * Seeds the OnDemand space on localhost with three VideoSource tuples, then starts a thread that
 * starts a polling thread and waits for it. The poller opens its own connection and then, every
 * 500 ms, reads all VideoSource tuples that have a string second field and walks the result. A
 * failed seeding write is only reported, and the threads still start.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Enumeration;

class ExampleCPU extends Thread {
  
  public static void main(String[] arg) {
    

    setup_tuple_stuff(arg);

    System.err.println("set up tuple space stuff");  
    
    ExampleCPU first = new ExampleCPU();
    first.start();
    System.err.println("started first thread");
  }
  
  
  public void run() {
    // now, lets set off a polling thread
    
    PollingThread poller = new PollingThread(this);
    poller.start();
    System.err.println("started polling thread");
    
    try {
      // The poller loops forever, so this join returns only if the poller's connection fails and
      // its run returns early.
      poller.join();
    } catch (Exception e) {
    }
  }
  
  private static void setup_tuple_stuff(String [] arg) {
    try {
      TupleSpace ts = new TupleSpace("OnDemand", "localhost");
      ts.write(new Tuple("VideoSource", "1"));
      ts.write(new Tuple("VideoSource", "2"));
      ts.write(new Tuple("VideoSource", "3"));
    } catch (TupleSpaceException e) {
      System.err.println("error writing to tuple space");
      System.err.println(e.getMessage());
    }
  }
  
  
  
  private static class PollingThread extends Thread {
    
    private final ExampleCPU outer;
    
    private PollingThread(ExampleCPU outer) {
      this.outer=outer;
    }
  
    public void run() {
    
    // infinitely check here
    
    TupleSpace space;
    try {
      space = new TupleSpace("OnDemand", "localhost");
    } catch (TupleSpaceException e) {
      System.err.println("error getting new TupleSpace in run");
      System.err.println(e.getMessage());
      return;
    }
    
    while (true) {
      
      try {
        Tuple template = new Tuple("VideoSource", new Field(String.class));
        // multiRead returns one tuple whose fields each wrap a matching tuple, hence the
        // unwrapping below.
        Tuple tuple_set =  space.multiRead(template);
        if (tuple_set != null) {
          Enumeration e = tuple_set.fields();
          while (e.hasMoreElements()) {
            Field f = (Field) e.nextElement();
            
            Tuple tuple = (Tuple) f.getValue();
            // Field 1 is the source id, such as "1" for the first tuple written in setup.
            String id = (String) tuple.getField(1).getValue();
            
          }
        }
      } catch (TupleSpaceException e) {
        System.err.println("error getting stuff from tuple space");
        System.err.println(e.getMessage());
      }
      
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
      }
    }

  }

  }

}
