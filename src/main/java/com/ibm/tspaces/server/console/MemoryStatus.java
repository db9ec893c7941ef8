/*
 * Keeps a rolling history of recent memory snapshots, each a tuple of the time, the heap allocated
 * and the heap in use. update() appends a snapshot and drops the oldest once the limit is reached,
 * while holding the list's lock. read() takes the same lock and copies the history, oldest first,
 * into one tuple of nested tuples.
 */
package com.ibm.tspaces.server.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 	Used by the console to show memory usage.
 */
public class MemoryStatus extends Status {
   
   private Runtime _r;
   private static final int MAX_NUMBER = 15;
   private LinkedList _memoryInfo = new LinkedList();
   /**
    * Every constructor overwrites this, so getRef() returns the most recently built instance, or
    * null before any exists.
    */
   private static MemoryStatus _memoryStatusRef = null;
   
   static MemoryStatus getRef() {
     return _memoryStatusRef;
   }
   
   public MemoryStatus(String name_t, int interval_t){
      super(name_t, interval_t);
      _r = Runtime.getRuntime();
      _memoryStatusRef = this;
   }

   SuperTuple read() 
      throws TupleSpaceException
   {
     SuperTuple tuple = new Tuple();
         
     synchronized(_memoryInfo) {
       
        ListIterator iter = _memoryInfo.listIterator(0);
        while (iter.hasNext()) {
           Tuple t = (Tuple)iter.next();
           Debug.out(0,"Iter: "+t);
           tuple.add(new Field(t));
        }
     } 
     
     return tuple;
   }
     
   public SuperTuple update() throws TupleSpaceException {
      SuperTuple tuple = new Tuple();

      long allocated = _r.totalMemory();   
      // Used bytes are allocated minus free; for example, 64 MB allocated with 40 MB free gives 24
      // MB.
      long current = allocated - _r.freeMemory();     
      Date date = new Date();
      
      
      Field allocatedMemory = new Field(allocated);
      Field currentMemoryUsage = new Field(current);
      tuple.add(date);
      tuple.add(allocatedMemory);
      tuple.add(currentMemoryUsage);

      Debug.out(0,"MemoryStatus: "+tuple);
            
      synchronized(_memoryInfo) {
        // With a limit of 15, the sixteenth update removes the first snapshot, so the list stays
        // at 15.
        if (_memoryInfo.size() >= MAX_NUMBER) {
           _memoryInfo.removeFirst();
        }
        _memoryInfo.add(tuple);
      }
                 
      // Returning null makes StatusManager.dispatch write nothing to the status space, so the
      // history is reachable through read().
      return null;
   }
   
}
