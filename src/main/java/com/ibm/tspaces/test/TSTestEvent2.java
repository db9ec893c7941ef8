/*
 * Registers event callbacks on a tuple space, writes tuples that trigger them, and waits until a
 * write that matches a (Key2, String) template is reported. test() registers Write on that
 * template, Write on any tuple and Delete on any tuple, and keeps each sequence number. It then
 * removes the wildcard Write registration before the last write. call() runs on a callback thread
 * and shares _done and _tuple with test(), which polls _done once a second. After the wait, test()
 * deletes the matched tuple, drops the registrations, writes and clears the space, then releases
 * client resources.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class TSTestEvent2 implements Callback{

   /**
    * Stays null if the connection in the constructor fails; test() then ends in its catch block.
    */
   private TupleSpace ts = null;
   private static String host = "localhost";
   private int port = ServerInfo.DEFAULT_PORT;
   /**
    * volatile because call() sets it on the callback thread while test() polls it on another.
    */
   private volatile boolean _done = false;
   private SuperTuple _tuple = null;
   /**
    * Sequence numbers returned by eventRegister; call() compares its seqNum with _seqNum1 to
    * recognise the Key2 template match.
    */
   private int _seqNum1 = 0, _seqNum2 = 0, _seqNum3 = 0;
   private static final boolean TEST_DEBUG = true;
    
   public TSTestEvent2(){

	try{
	    ts = new TupleSpace("TSTestEvent2",host,port);
	    TupleSpace.setDebug(true);
	   
	}
	catch(TupleSpaceException tse){
            Debug.out(tse);
        } 
   
   }
  
  public void test(){

	try{
	    // Matches two-field tuples whose first field is Key2 and whose second field is any String.
	    Tuple template = 	new Tuple("Key2", new Field(String.class)); 
	    Tuple wildcard = new Tuple();
	    
	    _seqNum1 = ts.eventRegister("Write", template, this);
	    Debug.out("Event Registration Key2. seqnum=" + _seqNum1);
	    
	    _seqNum2 = ts.eventRegister("Write", wildcard, this);
            Debug.out("Event Registration Write(*). seqnum=" + _seqNum2);
						
	    _seqNum3 = ts.eventRegister("Delete", wildcard, this);
            Debug.out("Event Registration Delete(*). seqnum=" + _seqNum3);

	    Debug.out("Write Key1"); 
	    ts.write("Key1","data1");

	    Debug.out("Write Key2"); 
	    ts.write("Key2", "data2");

	    //Test deregister single event. This deregisters event for Write(*)
            Debug.out("Deregister event for Write(*)");
            // Only the Write(*) registration is removed, so the Key2 template and Delete(*)
            // registrations remain for the data3 write.
            ts.eventDeRegister(_seqNum2);
	    ts.write("Key2","data3");

	    // If call() never sets _done, this loop does not end.
	    while (true){
		Thread.sleep(1000);
		if (_done) break;
	    }	    	
	    Debug.out("Done");
	    
	    if (_tuple == null)
		return; 
	    //Delete the matched tuple to leave the server in the same state 
	    //as the start.
            TupleID tid = _tuple.getTupleID();
            Debug.out("Delete tuple " + tid);
            ts.deleteTupleById(tid);
	    Debug.out("deleted=" + tid);
	    //Deregister all events
	    Debug.out("Deregister all events");
	    ts.eventDeRegister(0);

	    Debug.out("Write Key2");
	    ts.write("Key2","data4");
   	    ts.deleteAll();
            
	    //Clean up APIs sockets and callbacks 
	    TupleSpace.cleanup();	
	    Debug.out(0, "OK");
	}
	catch(Exception e){
	    Debug.out(e);
	}	

    }

	
    //
    // Event Callback
    //
    public boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple, boolean isException){
	try{
	    Debug.out("call(): " + eventName + ", TupleSpace = " + tsName + ",Seq #=" + seqNum + 
				",Tuple=" + tuple + ", isException=" + isException);
	    if (!isException) {
	        // Field 1 is the second field; the cast expects a String there, as in every tuple this
	        // test writes.
	        String data = (String)tuple.getField(1).getValue();
	        Debug.out("Data=" + data); 
	        //Stop waiting once the Key2 template has matched.
	        if (seqNum == _seqNum1) {
	            _tuple = tuple;
	            _done = true;
	  	}
	    } 
	    else { 
		  Debug.out("--->>>> Exception at Server <<<------");
		  Debug.out(tuple);
	    }
	}
	catch(TupleSpaceException tse){
	    Debug.out(tse);
	}
	// Returns false for every event, matched or not.
	return false;
    }
	
    public static void main(String[] argv){	
	try {
	    // A first argument of -D turns on debugging; any other replaces host, which must happen
	    // before construction because the constructor connects to host.
	    if (argv.length > 0) {
		if (argv[0].equals("-D"))
		  Debug.setDebugOn(true);
		else
		    host = argv[0];
	     }

	    TSTestEvent2 instance = new TSTestEvent2();
	    Debug.out("We will now wait for matching write");
	    instance.test();
	    // Waits five seconds after test() returns, then System.exit ends the JVM along with any
	    // remaining callback threads.
	    Thread.sleep(5000);
	    System.exit(0);
	  } 
	 catch(Exception e){
    	    Debug.out(e);	    
         }	
       
     }	
} //end of TSTestEvent2.java
