/*
 * Runs two concurrent client threads against a space named "test", each following a fixed script
 * chosen by the index given to its constructor. Thread 0 connects to _host0, clears the space,
 * writes 100 Integer tuples and calls cleanup; thread 1 connects to _host1, clears the space,
 * calls cleanup, connects again, clears again, writes 50 Integer tuples and calls cleanup. main
 * only parses options, sets the applet environment flag and starts the threads without waiting for
 * them. When both hosts are the same, the two threads work on one space, and their clear and write
 * calls can interleave.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;

/***********
 * Starts 2 threads, each using the space "test":
 *    Thread 0 connects to _host0, writes 100 tuples and cleans up.
 *    Thread 1 connects to _host1, cleans up, connects again,
 *    writes 50 tuples and cleans up.
 */
public class tstMultiServer implements Runnable {                                                      
  /**
   * Start time and used-memory baseline, shared by startTest and endTest.
   */
  static  long      _startTime;                                                   
  static  long      _startMemory;                                                 
  static  int       num = 5;                                                     
  /**
   * Index of the script this instance runs; values other than 0 or 1 match no case, so run only
   * logs that it finished.
   */
  int               _counter = 0;                                                
  /**
   * Host for thread 0; no option changes it, so it stays localhost.
   */
  static  String    _host0   = "localhost";
  /**
   * Host for thread 1, replaced by the -h option.
   */
  static  String    _host1   = "localhost";
                                                                               
   tstMultiServer(int counter) {                                                                        
    _counter = counter;                                                        
  }
     /**
      * An exception anywhere in the chosen script is logged and ends that script early; "run()
      * finished" is logged in either case.
      */
     public void run() { 
        TupleSpace ts = null;
        int i;
        try {
          switch (_counter) {
              case 0 :                                                         
                  Debug.out("Thread 0"); 
                  ts = new TupleSpace("test",_host0);  
                  ts.deleteAll();
                  for (i=0; i<100; i++) {
                      // Each tuple wraps one Integer, so the values 0 through 99 are written.
                      ts.write(new Integer(i));
                  }
                  Debug.out("Wrote 100 tuples"); 
                  // cleanup is keyed by the server ID and port of this thread's own connection.
                  TupleSpace.cleanup(ts.getServerID(),ts.getPort());
                  Debug.out("TS0 is done"); 
                  break;                                                      
              case 1 :                                                         
                  Debug.out("Thread 1"); 
                  ts = new TupleSpace("test",_host1);  
                  ts.deleteAll();
                  Debug.out("issue Cleanup"); 
                  TupleSpace.cleanup(ts.getServerID(),ts.getPort());
                  Debug.out("Cleanup complete"); 
                  // A new TupleSpace is built after cleanup, and the rest of this script uses it
                  // instead of the first handle.
                  ts = new TupleSpace("test",_host1);  
                  ts.deleteAll();
                  for (i=0; i<50; i++) {
                      ts.write(new Integer(i));
                  }
                  Debug.out("Wrote 50 tuples"); 
                  TupleSpace.cleanup(ts.getServerID(),ts.getPort());
                  Debug.out("TS1 is done"); 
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
          System.out.println("**         ");
          System.out.println("**    ");
     }                                                                           
    public static void main(String argv[]) { 
      String tsName="test"; 
      String host="localhost"; 
      ConfigTuple config = new ConfigTuple();                                             
      boolean    persistent=true;                                                

    int i;                                                                   
    // Turns on Debug assertion checking for the whole run.
    Debug.setAssert(true); 
    try {                                                                     
      for (i=0; i<argv.length; i++) {                                             
         if (argv[i].equals("?")) {                                    
             usage();                                                  
             return;                                                   
         }  else                                                       
         if (argv[i].equals("-D")) {
              Debug.setDebugOn(true);  
         } else if (argv[i].equals("-h")) {                            
            _host1=argv[++i];                                             
         } else if (argv[i].equals("-n")) {                            
            tsName=argv[++i];                                           
         } else if (argv[i].startsWith("-")) {                           
             usage();                                                   
             return;                                                    
         }                                                               
      }                                                                    
      config = new ConfigTuple();                                                           
      config.setOption("Persistence", Boolean.FALSE);
    } catch (Exception e) {                                                      
        Debug.out(e); 
    }                                                                        
    // Set before either thread starts, so every TupleSpace built in run() is created after this
    // call.
    TupleSpace.appletEnvironment(true); 
    tstMultiServer t = null;
    Thread thread;
    try {                                                                    
          // The threads are not joined; main returns once both have started, and the JVM keeps
          // running until they end because threads started from main are not daemon threads.
          for (i=0; i<2; i++) {              
               t = new tstMultiServer(i);
               thread = new Thread(t,"T"+i);
               thread.start();
          }
    } catch (Exception e) {                                                      
        Debug.out(e); 
    }                                                                        
  }                                                                          
  /**
   * Records the start time, then forces a collection and waits a second before taking the memory
   * baseline, so the baseline is measured after the collection.
   */
  private static void startTest() {
      _startTime = System.currentTimeMillis();
       System.gc();           
      pause(1000); 
      _startMemory = getMemory();
  }
  /**
   * Prints elapsed milliseconds and the change in used heap since startTest; a negative memory
   * figure means less heap is in use than at the baseline.
   */
  private static void endTest(String msg) {
       long totaltime = System.currentTimeMillis() - _startTime;
       long endMemory = getMemory();
       long newMemory = endMemory - _startMemory; 
       System.out.println(msg+" Time : "+totaltime+"; Memory: "+ newMemory);
  }
  /**
   * Returns used heap as total minus free memory, read after a collection and a one-second pause;
   * the figures before and after that collection are both logged for comparison.
   */
  private static long getMemory() {
       Runtime runtime = Runtime.getRuntime();
       Debug.out("mem="+runtime.totalMemory()+";"+runtime.freeMemory());
       System.gc();
       pause(1000); 
       Debug.out(0,"mem="+runtime.totalMemory()+";"+runtime.freeMemory());
        return runtime.totalMemory()-runtime.freeMemory();
  }                                                                          
  private static void pause(int time) {
       try {Thread.sleep(time);} catch(Exception e) {}
  }
                                              
}
