/*
 * Loads one space with a large number of tuples to see how far writing gets before a failure. main
 * parses options, destroys any existing space of the chosen name, recreates and clears it, then
 * sends num tuples in batches of max with multiWrite, printing one dot per batch. count is
 * declared outside the try so that, when any call throws, the catch can report how many tuples had
 * been queued; on success the elapsed time is printed instead.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/*********************************************************************
 * Writes num tuples to a fresh space in batches of max using          
 *   multiWrite and reports how many were written if it fails.         
 ********************************************************************/          
public class tstOutOfMemory {                                              
   static long      _startTime;                                                   
   static long      _startMemory;                                                 

     static public void   usage() {
          System.out.println("** Command line parameters:");
          System.out.println("**");
          System.out.println("**  java com.ibm.spaces.examples.simple.tstOutOfMemory [options]");
          System.out.println("**    -h hostname      Host name for server (localhost)");
          System.out.println("**    -np              Specify non persistent  (Persistent)");
          System.out.println("**    number           Number of Tuples to write ( 1000 )");
          System.out.println("**    max              Number to write at one time ( 100 )");
     }                                                                           
    public static void main(String argv[]) { 
      String tsName="tstOutOfMemory"; 
      String host="localhost"; 
      ConfigTuple config = new ConfigTuple(); 
      boolean    persistent=true;                                                
      // Default total of 500000 tuples; with the default batch of 100 that is 5000 multiWrite
      // calls and 5000 dots.
      int num=500000;                                              
      int max=100;                                              
      boolean    numSpecified=false;  
    int i;                                                                   
    try {                                                                     
      for (i=0; i<argv.length; i++) {                                             
         if (argv[i].equals("?")) {                                    
             usage();                                                  
             return;                                                   
         }  else                                                       
         if (argv[i].equals("-D")) {
              Debug.setDebugOn(true);  
         } else if (argv[i].equals("-h")) {                            
            host=argv[++i];                                             
         } else if (argv[i].equals("-n")) {                            
            tsName=argv[++i];                                           
         } else if (argv[i].equals("-np")) {                            
            persistent=false;                                           
         } else if (argv[i].startsWith("-")) {                           
             usage();                                                   
             return;                                                    
         } else {                                                      
           try                                                               
           {                                                                 
             // The first bare number sets num and later ones set max; a bare non-number becomes
             // the host, so "1000000 200" writes a million tuples in batches of 200.
             if (!numSpecified) {
                 num = Integer.parseInt(argv[i]);                                
                 numSpecified=true;
             } else {
                 max = Integer.parseInt(argv[i]);                                
             }
           } catch (NumberFormatException nfe) {                             
                host=argv[i];                                          
           }                                                                 
         }                                                               
      }                                                                    
      config = new ConfigTuple();                                                           
      if (!persistent) {
          // Non-persistent runs use a separate space whose name ends in "NP".
          tsName+="NP";
          config.setOption("Persistence", Boolean.FALSE);
      }                                                                      
    } catch (Exception e) {                                                      
        Debug.out(e); 
        usage();
        return;
    }                                                                        
    // Tuples added to batches so far, read by the catch below to report progress.
    int count=0;
    TupleSpace ts = null;
    try {                                                                    
      // An existing space is opened and destroyed, so the run starts on a newly made space rather
      // than only an emptied one.
      if (TupleSpace.exists(tsName,host)) {
          ts = new TupleSpace(tsName, host,config);
          Debug.out(0,"Destroy old space");                                                       
          ts.destroy();                                                        
      }
      Debug.out("Access Space@Server "+tsName+"@"+host); 
      // Opened again after the destroy; when no space existed, this is the first open.
      ts = new TupleSpace(tsName, host,config);                   
      ts.deleteAll();                                                        
      Debug.out(0,"Start test");                                                       
      Tuple tup = new Tuple();                                               
      long total = 0; 
      // total is still 0 at this point, so this always logs "deleted=0".
      Debug.out("deleted="+total);                                                      
      startTest();                                                         
         while (count<num) {
             tup = new Tuple();                                               
             // count advances inside the inner loop, and its guard count < num trims the last
             // batch, so num=250 and max=100 give batches of 100, 100 and 50. max must be
             // positive, or count never advances and the loop never ends.
             for (i=0; i<max && count<num; i++) {
                  tup.add(new Tuple(new Field("key","#"+count)));
                  count++;
             }
             // count already includes this batch before the call, so if this multiWrite throws,
             // the reported number still counts the whole batch.
             ts.multiWrite(tup);                                    
             // print adds no newline, so the dots build up on one line until endTest's println
             // ends it.
             System.out.print(".");
         }
         // The loop exits only when count reaches num, so reporting num here gives the same figure
         // as count.
         total=num; 
         endTest(total+" Tuples written to space using multiWrite "+max);                                                    
    } catch (Exception e) {                                                      
        Debug.out(0,"failed after writing "+count+" tuples");
        Debug.out(e); 
    }                                                                        
                                                                             
  }                                                                          


  private static void startTest() {
      _startTime = System.currentTimeMillis();
  }
  private static void endTest(String msg) {
       long totaltime = System.currentTimeMillis() - _startTime;
       System.out.println(msg+" Time : "+totaltime);
  }
  private static void pause(int time) {
       try {Thread.sleep(time);} catch(Exception e) {}
  }
                                             
}
