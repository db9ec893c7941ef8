/*
 * Writes the same four Key/SEQ tuples into three tuple spaces and takes them back with a template,
 * printing the order in which each space returns them for comparison. _ts1 is a plain space, _ts2
 * gets a Long index named TimeStamp Index, and _ts3 is opened here on localhost with the
 * ResultOrderFIFO option. _ts1 and _ts2 are used without being assigned here, so testRun1 depends
 * on the inherited state that main prepares with testInit(2). main checks the first server,
 * initialises, runs testRun1 and then calls testCleanup.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class TSTestFifo1 extends TSTest
{
	public TSTestFifo1(String[] argv_, String testName_)
	{
	  super(argv_,testName_);
	}

	public boolean testRun1()
	{
		// problems is never set to true, so a normal return gives true and only an exception gives
		// false.
		boolean problems = false;
		String methodName = this._testName + ".testRun1";

		Tuple tuple;
		Tuple index;


		dout(5, methodName + ": Start Fifo test");

		// check the three cases: regular, timestamp index and FIFO-configured space

		try {
			// 1.  Do the normal case with regular tuple space
			dout(5, methodName + ": The normal case -- regular tuplespace");

			// Tuplespace has not been preconfigured to be fifo
			_ts1.write("Dummy");
			// Writing a dummy tuple and then deleting all gives each space a known empty start
			// before the test tuples go in.
			_ts1.deleteAll();

			// 2.  Do the timestamp case
			dout(5, methodName + ":  This is the TIMESTAMP Index case case.");

			_ts2.write("Dummy");
			_ts2.deleteAll();

			// Now, let's get our timestamp index set up

			index = _ts2.indexCreate("TimeStamp Index", Long.class, null, true);

			dout(5,"Index="+index);

			// 3.  Do the FIFO-configured case
			dout(5, methodName + ":  This is the TIMESTAMP Index case case.");

			String host3 = "localhost";
			String tsName3 = "fifo1c";

			ConfigTuple ct3 = new ConfigTuple();
			// The option is set on the configuration tuple that creates _ts3, so it applies from
			// creation.
			ct3.setOption("ResultOrderFIFO", new Boolean(true));
			_ts3 = new TupleSpace(tsName3, host3, ct3);

			_ts3.write("Dummy");
			_ts3.deleteAll();

			// Write four tuples to each of the three spaces
			for (int i=0; i<4; i++) {
				Field f1 = new Field("Key");
				Field f2 = new Field("SEQ",new Integer(i));
				Tuple t = new Tuple(f1, f2);
				TupleID tid1 = _ts1.write(t);
				TupleID tid2 = _ts2.write(t);
				TupleID tid3 = _ts3.write(t);
				Debug.out(5,"Write: "+tid1+"/"+tid2+"/"+tid3+" = "+t);
			}

			Field f1t = new Field("Key");
			// A Field built from Integer.class matches any Integer, so the template matches all
			// four written tuples.
			Field f2t = new Field(Integer.class);
			Tuple template = new Tuple(f1t, f2t);

			// Now read 4 tuples back
			// 1:  normal case
			Debug.out("TS1");
			index = _ts1.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);

			// take removes one matching tuple per call, and the loop ends when it returns null
			// because nothing matches.
			while ((tuple = _ts1.take(template)) != null) {
			  Debug.out(_spaceName1+": "+tuple);
			}

			// 2:  timestamp case
			Debug.out("TS2");
			index = _ts2.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);

			while ((tuple = _ts2.take(template)) != null) {
			  Debug.out(_spaceName2+": "+tuple);
			}
			// Queried again after the space is drained, to show the index state once all tuples
			// are gone.
			index = _ts2.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);

			// 3:  FIFO-configured case
			Debug.out("TS3");

			index = _ts3.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);

			while ((tuple = _ts3.take(template)) != null) {
			  Debug.out(_spaceName3+": "+tuple);
			}

			index = _ts3.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);


			return !problems;
		} catch (TupleSpaceException tse) {
			dout(0, methodName + ": Trouble in testInit -- Exception: " + tse.getMessage());
			return false;
		} catch (Exception e) {
			Debug.out(0,methodName+"Exception("+e+")");
			return false;
		}
	}

	public static void main(String[] argv_)
	{
		String testName = "TSTestFifo1";
		String methodName = testName+".main";

		try {
			TSTestFifo1 test = new TSTestFifo1(argv_, "TSTestFifo1");
			test.setUsageString();

			if (test.processHelp(argv_, null)) {
				System.exit(0);
			}

			// Start the test.
			printStartBanner(testName);
			printStep(1,methodName+": Initialize the test");
			// Without a reachable first server the test stops before testInit; exit code 0 is used
			// either way.
			if (!test.serverStatus(test._hostName1,test._port1)) {
	  			dout(0, methodName + ": Server 1 is not up, test aborted");
				System.exit(0);
			} 
			// A false result from testInit ends the program before any test runs.
			if (!test.testInit(2)) {
				System.exit(0);
			}

			// Run the first test
			printStep(2,"main: Run test1, (write a tuple, read a tuple)");

			if (!test.testRun1()) {
  			dout(0, methodName + ": Bummer -- Test Run ONE failed");
			}

			printStep(3,methodName+": Clean up after the test");
			test.testCleanup();

		} catch (Exception e) {
			dout(0, methodName + ": Exception in main:" + e.getMessage());
		}

		// Reached after success and after an exception in main, but not after the System.exit
		// calls above.
		printFinishBanner(testName);
		pout(methodName+": Test("+testName+") Completed");
	}
}
