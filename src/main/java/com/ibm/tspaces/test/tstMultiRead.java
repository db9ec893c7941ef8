/*
 * Benchmarks batched writes and reads against one space: main reads options and positional
 * numbers, builds a ConfigTuple, connects, clears the space, then times two phases. The write
 * phase sends count batches with multiWrite, each holding num inner tuples whose first field
 * carries the batch index and whose second field is a payload of size characters. The read phase
 * issues one multiRead per batch index and sums the fields of each result. Both phases share one
 * static start time, so each endTest must follow its own startTest.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.TSCmd;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/*********************************************************************
 * Benchmark multiRead                          
 *   Writes count batches of num tuples with multiWrite, then reads     
 *   each batch back with multiRead and reports the times.              
 ********************************************************************/          
public class tstMultiRead {                                              
   /**
    * Wall-clock start of the phase being timed, set by startTest and read by endTest; every phase
    * uses this one value.
    */
   static long      _startTime;                                                   
   static long      _startMemory;                                                 

     static public void   usage() {
          System.out.println("** Command line parameters:");
          System.out.println("**");
          System.out.println("**  java com.ibm.spaces.examples.simple.tstMultiRead [options]");
          System.out.println("**    -h hostname      Host name for server (localhost)");
          System.out.println("**    -np              Specify non persistent  (Persistent)");
          System.out.println("**    -size sss        Size of Tuple (500)");
          System.out.println("**    -buffer bbb      Socket Buffersize (OS default)");
          System.out.println("**    number           Tuples to write at one time (100)");
          System.out.println("**    count            Number of iterations ( 1 )");
     }                                                                           
    /**
     * Parses argv, then runs the two timed phases; an exception while parsing prints usage and
     * returns, and an exception during the test is logged as a failure.
     */
    public static void main(String argv[]) { 
      String tsName="tstMultiRead"; 
      String host="localhost"; 
      ConfigTuple config = new ConfigTuple(); 
      boolean    persistent=true;                                                
      int count=1;                                              
      int num=100;                                              
      int size=500;                                              
      int buffer=0;                                              
      boolean    numSpecified=false;  
    int i;                                                                   
    try {                                                                     
      // A flag that takes a value reads argv[++i], so the loop skips that value; if such a flag is
      // the last argument, the index runs past argv and the outer catch prints usage.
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
         } else if (argv[i].equals("-size")) {                            
            size=Integer.parseInt(argv[++i]);                                           
         } else if (argv[i].equals("-buffer")) {                            
            buffer=Integer.parseInt(argv[++i]);                                           
         } else if (argv[i].equals("-np")) {                            
            persistent=false;                                           
         } else if (argv[i].startsWith("-")) {                           
             usage();                                                   
             return;                                                    
         } else {                                                      
           try                                                               
           {                                                                 
             // Bare arguments are positional: the first number sets num and every later number
             // overwrites count, so "50 4" gives 4 batches of 50 tuples.
             if (!numSpecified) {
                 num = Integer.parseInt(argv[i]);                                
                 numSpecified=true;
             } else {
                 count = Integer.parseInt(argv[i]);                                
             }
           } catch (NumberFormatException nfe) {                             
                // A bare argument that is not an integer is taken as the host name, so "myhost 50
                // 4" also works.
                host=argv[i];                                          
           }                                                                 
         }                                                               
      }                                                                    
      config = new ConfigTuple();                                                           
      if (!persistent) {
          // The non-persistent run uses a space name with an "NP" suffix, so it does not share
          // tuples with the persistent space.
          tsName+="NP";
          config.setOption("Persistence", Boolean.FALSE);
      }                                                                      
    } catch (Exception e) {                                                      
        Debug.out(e); 
        usage();
        return;
    }                                                                        
    try {                                                                    
      TupleSpace ts;                                                       
      System.out.println("Access Space@Server "+tsName+"@"+host); 
      // Zero, the default, leaves the socket buffer sizes as they are; otherwise both are set
      // before the TupleSpace is constructed below.
      if (buffer > 0) {
         TSCmd.setReceiveBufferSize(buffer);
         TSCmd.setSendBufferSize(buffer);
      }
      ts = new TupleSpace(tsName, host,config);                   
      ts.getTSCmd();
      // Clears tuples left by an earlier run, so the read phase counts only what this run wrote.
      ts.deleteAll();                                                        
      Debug.out("Start test");                                                       
      Tuple tup = new Tuple();                                               
      long total = 0; 
         // One payload array of size 'X' characters is reused in every written tuple; with the
         // default size each tuple carries 500 characters.
         char[] field2 = new char[size];
         for (int j=0; j<field2.length; j++)
           field2[j]='X';
         tup = new Tuple();
         startTest();                                                         
         for (int loop=0; loop<count; loop++) {
             // Each batch is one outer tuple whose fields are the num inner tuples, sent in a
             // single multiWrite call.
             tup = new Tuple();                                               
             for (int j=0; j<num; j++) {
                  Tuple tupInner = new Tuple();
                  // The value "#" plus the loop index ties every tuple in a batch to that batch,
                  // for example "#2" for the third batch.
                  tupInner.add(new Field("key","#"+loop));
                  tupInner.add(new Field(field2));
                  tup.add(tupInner);
             }
             ts.multiWrite(tup);                                               
         }
         // Reports num*count, the number of tuples sent rather than a count confirmed by the
         // server; with the defaults this is 100*1 = 100.
         endTest(num*count+" Tuples written to space using multiWrite. ");                                                    
         total = 0; 
         startTest();                                                         
         for (int loop=0; loop<count; loop++) {
             // The template selects one batch: its first field holds that batch's key value and
             // its second is a typed field matching any char[] payload.
             Tuple template = new Tuple();
             template.add(new Field("#"+loop));
             template.add(new Field(char[].class));
             Tuple result  = ts.multiRead(template);	
             Debug.out("MultiRead result = "+result);
             // Each field of a multiRead result is counted as one tuple read; with the defaults a
             // full read of one batch adds 100.
             total += result.numberOfFields();
         }
         endTest(total+" Tuples read from space using multiRead. ");                                                    
    } catch (Exception e) {                                                      
        Debug.out(0,"failed");
        Debug.out(e); 
    }                                                                        
                                                                             
  }                                                                          


  private static void startTest() {
      _startTime = System.currentTimeMillis();
  }
  /**
   * Prints the message with the milliseconds elapsed since the last startTest.
   */
  private static void endTest(String msg) {
       long totaltime = System.currentTimeMillis() - _startTime;
       System.out.println(msg+" Time : "+totaltime);
  }
  private static void pause(int time) {
       try {Thread.sleep(time);} catch(Exception e) {}
  }

}
