/*
 * Checks a blocking take driven by an OR of two match queries, on one space created with
 * ResultOrderFIFO false and another with it true. main builds both non-persistent spaces, clears
 * them, and starts two threads per space that share that space's handle: a taker built with
 * counter 0 and a writer built with counter 1. The taker waits to take "abc" or "def", while the
 * writer pauses two seconds, writes "xyz", pauses ten more seconds and writes "def". The taker
 * asserts that it received "def", and main joins all four threads, so a run lasts at least about
 * twelve seconds.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.OrQuery;
import com.ibm.tspaces.query.Query;

/**
 * Test waitToTake with an OrQuery on a FIFO and a non-FIFO space.
 * 1. Create 2 spaces, one with ResultOrderFIFO true and one with false
 * 2. Run 2 threads on each space
 *    Thread 0 waits to take a tuple matching "abc" or "def"
 *    Thread 1 writes "xyz" and later "def"
 ********************************************************************/          

public class tstOrQuery extends Thread {                                              
   static long      _startTime;                                                   
   static long      _startMemory;                                                 
   static  int       num = 5;                                                     
   /**
    * Role of this thread: 0 takes, 1 writes, and any other value does nothing.
    */
   int               _counter = 0;                                                
   /**
    * Space handle shared by the taker and the writer built for the same space.
    */
   TupleSpace        _ts      = null;                                              
                                                                               
   tstOrQuery(TupleSpace ts,int counter) {                                                                        
    _counter = counter;                                                        
    _ts      = ts;                                              
  }                                                                          
  public void run() {                                                           
      try {                                                                  
          switch (_counter) {                                                
          case 0 :                                                             
              try {                                                       
                
                  // Each template holds one string field; the writer produces tuples of the same
                  // one-string shape.
                  Tuple abcTemplate = new Tuple ("abc");
                  Query abcQuery = new MatchQuery (abcTemplate);
                  Tuple defTemplate = new Tuple ("def");
                  Query defQuery = new MatchQuery (defTemplate);
                  
                  // Combines the two match queries; the test expects the take to pass over "xyz"
                  // and return "def".
                  Query query = new OrQuery(abcQuery, defQuery);
                  SuperTuple resultTuple = null;

                  Debug.out(_ts.getName()+" Doing waitToTake on OrQuery: " + query);                      
                  // The taker waits here for the writer's tuples, and the taken tuple is read back
                  // below.
                  resultTuple = _ts.waitToTake(query);                                  
		  // The first field's value is cast to String, which holds because the writer only writes
		  // one-string tuples.
		  String result = (String) resultTuple.getField(0).getValue();
                  
                  // Assertion checking was switched on in main with setAssert(true); the if below
                  // logs success separately at level 0.
                  Debug.asserted(result.equals("def"), _ts.getName()+" Wrong value returned");
                  if (result.equals("def"))
			   Debug.out(0,_ts.getName()+" test is OK");
                  
              } catch (Exception ex) {                                        
                   Debug.out(ex);                                                    
              }                                                               
              break;                                                          
          case 1 :                                                             
              Debug.out("Thread 1"); 
              try {                                                       
                  // The two-second pause lets the taker reach waitToTake before anything is
                  // written.
                  pause(2000);
                  Tuple temp = new Tuple("xyz");                                            
                  Debug.out("About to write tuple: " + temp);                      
                  // "xyz" matches neither template, so it must not satisfy the taker; if it did,
                  // result would not be "def" and the assert would report it.
                  _ts.write(temp);                                 
                  // The ten-second gap leaves "xyz" as the only tuple in the space, showing that
                  // the taker keeps waiting while nothing matches.
                  pause(10000);
                  temp = new Tuple("def");                                            
                  Debug.out("About to write tuple: " + temp);                      
                  // "def" matches the second template, which is what the taker is expected to
                  // take.
                  _ts.write(temp);
              } catch (Exception ex) {                                        
                   Debug.out(ex);                                                    
              }                                                               
              break;                                                          
          }                                                                 
      } catch (Exception e) {                                                 
          Debug.out(0,e);                                               
      }
      Debug.out("run() finished"); 
  }                                                                          

     static public void   usage() {
          System.out.println("** Command line parameters:");
          System.out.println("**");
          System.out.println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
          System.out.println("**    -h hostname      Host name for server (localhost)");
          System.out.println("**         If -h Local then run with Local server");
          System.out.println("**    -n tsname        Space Name");
     }                                                                           
    public static void main(String argv[]) { 
      String host="localhost"; 

    int i;                                                                   
    Debug.setAssert(true); 
    try {                                                                     
      // Only ?, -D and -h are recognised; any other dash argument prints usage and returns, and
      // bare arguments are ignored.
      for (i=0; i<argv.length; i++) {                                             
         if (argv[i].equals("?")) {                                    
             usage();                                                  
             return;                                                   
         }  else                                                       
         if (argv[i].equals("-D")) {
              Debug.setDebugOn(true);  
         } else if (argv[i].equals("-h")) {                            
            host=argv[++i];                                             
         } else if (argv[i].startsWith("-")) {                           
             usage();                                                   
             return;                                                    
         }                                                               
      }                                                                    
    } catch (Exception e) {                                                      
        Debug.out(e); 
    }                                                                        
    try {                                                                    
      ConfigTuple config = new ConfigTuple(); 
      int   numThreads = 4;
      config.setOption("Persistence", Boolean.FALSE);
      // Both spaces are held in memory and differ only in ResultOrderFIFO, which is false for this
      // one.
      config.setOption("ResultOrderFIFO", Boolean.FALSE);
      // Create a TupleSpace with MAIN_MEMORY persistence                      
      TupleSpace ts1 = new TupleSpace( "NotFIFO", host, config);                      
      ts1.deleteAll();
      // A fresh ConfigTuple keeps the second space's options separate from the object already
      // passed to ts1.
      config = new ConfigTuple();                                             
      config.setOption("Persistence", Boolean.FALSE);
      config.setOption("ResultOrderFIFO", Boolean.TRUE);
      // Create a TupleSpace with MAIN_MEMORY persistence                      
      TupleSpace ts2 = new TupleSpace( "FIFO", host, config);                      
      ts2.deleteAll();
      Thread threads [] = new Thread[numThreads];                                          
      // 2 threads writing - 2 threads taking tuples                                   
      threads[0] = new tstOrQuery(ts1, 0);                                         
      threads[1] = new tstOrQuery(ts1, 1);                                         
      threads[2] = new tstOrQuery(ts2, 0);                                         
      threads[3] = new tstOrQuery(ts2, 1);                                         
      for (i = 0; i < numThreads; i++) {                                           
           threads[i].start();                   
      }                                                                       
                                                                              
      // All four threads are started before any join, so both spaces run their scripts at the same
      // time.
      for (i = 0; i < numThreads; i++) {                                           
           threads[i].join(); //and then wait for the threads                        
      }                                                                            
    } catch (Exception e) {                                                      
        Debug.out(e); 
    }                                                                        
  }                                                                          
  /**
   * Sleep helper; an interrupt or any other exception just ends the pause early.
   */
  private static void pause(int time) {
       try {Thread.sleep(time);} catch(Exception e) {}
  }
                                             
}
