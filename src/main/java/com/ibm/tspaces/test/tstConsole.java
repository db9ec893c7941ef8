package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
        Regression test program  This program tests the console features:
        eventregister,
        eventderegister,
        etc.
*/

public class tstConsole implements Callback
{
	/**
	 * Stays null if the constructor's TupleSpace call fails; test() then fails on its first call
	 * and only logs the exception.
	 */
	private TupleSpace ts = null;
	private static String host = "localhost";
	private int port = ServerInfo.DEFAULT_PORT;
	private volatile boolean _done = false;
	private SuperTuple _tuple = null;
	private int _seqNum1 = 0;
	private int _seqNum2 = 0;
	private int _seqNum3 = 0;

	/** Constructor: define tuplespace
	*/
	public tstConsole(){
		try{
			ts = new TupleSpace("tstConsole", host, port);
		}catch (TupleSpaceException tse){
			Debug.out(tse);
		}
	}

	/** Registers and deregisters events, writes tuples and then waits
	    for a tuple that matches Key3.
	*/
	public void test(){
		try {
			Tuple template = new Tuple("Key2", new Field(String.class));
			Tuple wildcard = new Tuple();
			try
			{
				// Matches two-field tuples whose first field is "Key2" and whose second is any
				// String.
				_seqNum1 = ts.eventRegister("Write", template, this);
				Debug.out("Event Registration Key2. seqnum=" + _seqNum1);

				// An empty Tuple is a wildcard template, so this registration and the Delete one
				// below see every tuple.
				_seqNum2 = ts.eventRegister("Write", wildcard, this);
				Debug.out("Event Registration Write(*). seqnum=" + _seqNum2);

				_seqNum3 = ts.eventRegister("Delete", wildcard, this);
				Debug.out("Event Registration Delete(*). seqnum=" + _seqNum3);
				Debug.out("Write Key1");
				ts.write("Key1", "data1");

				Debug.out("Write Key2");
				ts.write("Key2", "data2");

				Debug.out("Deregister event for Write(*)");
				// After this, the Key2 write below should be reported only through the Key2
				// registration, not the wildcard Write one.
				ts.eventDeRegister(_seqNum2);

					ts.write("Key2", "data3");
					Tuple template3 = new Tuple("Key3", new Field(String.class));
					ts.waitToTake(template3);

				// Wait until done, poll for completion: the Delete event of the Key3 take.
				do {
					Thread.sleep(1000);
				} while(!_done) ;
				Debug.out("Done");
			}
			catch (Exception e) {
				Debug.out(e);
			}
		} catch (Exception e) {
			Debug.out(e);
		}
	}

	/** call back method, this is called when tuplespace events occur called from the server
	*/
	public boolean call(String eventName, String tsName, int seqnum, SuperTuple tuple, boolean isExcp){
		try
		{
			Debug.out("call(): " + eventName + ", TupleSpace = " + tsName + ",Seq #=" + seqnum + ",Tuple=" + tuple + ", isException=" + isExcp);
			if (isExcp == false){
				// Field index 1 is the second field; this assumes a tuple of at least two fields
				// with a String value, as the writes in this test produce.
				Field f1 = tuple.getField(1);
				String data = (String) f1.getValue();
				Debug.out("Data="+ data);
				if (seqnum == _seqNum3)
					_done = true;
			}else{
				Debug.out("--->>>> Exception at Server <<<------");
				Debug.out(tuple);
			}
		}catch (TupleSpaceException tse){
			Debug.out(tse);
		}
		// The callback always returns false.
		return false;
	}


	/**main method for testing; debug output is always on.
	*/
	public static void main(String argv[])
	{
		try{
			Debug.setDebugOn(true);
			tstConsole instance = new tstConsole();
			Debug.out("We will now wait for matching write");
			instance.test();

			Debug.out("That's it.");

			// Sleep for awhile to let callbacks finish
			Thread.sleep(5000);
			// This is just to force all threads to die.
			System.exit(0);
		}catch (Exception e){
			Debug.out(e);
		}
	}
}
