/*
 * Checks that the server detects a deadlock between two transactions and that the losing side can
 * abort and retry. main clears the space and runs two threads, T0 and T1, each with its own
 * TupleSpace and Transaction. Each thread writes its own tuple inside its transaction and then
 * takes the tuple the other wrote. The thread that receives TransactionDeadlockException aborts,
 * begins again, repeats its write and take, and sets _deadlocked. Both threads commit at the end,
 * and main judges the outcome from the shared static fields after joining them.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.TransactionDeadlockException;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
        Regression test program  This program tests the deadlock detection for transactions.
*/
public class tstDeadlock extends Thread 
{
	int _counter = 0;
	static TupleSpace _ts = null;
	static String host = "localhost";
	static String tsName = "tstDeadlock";
	static Tuple _result0 = null;
	static Tuple _result1 = null;
	/**
	 * Set by whichever thread hits the deadlock and retries; main treats it as the passing
	 * outcome.
	 */
	static boolean _deadlocked = false;

	tstDeadlock(int counter){ 
		super("T"+counter);
		_counter = counter;
	}

	public void run(){
		try {
			switch (_counter) {

				case 0:
				Transaction trans0 = null;
				try
				{
					TupleSpace ts0 = new TupleSpace(tsName, host);
					trans0 = new Transaction();
					trans0.addTupleSpace(ts0);

					trans0.beginTrans();
					// Both threads pause the same amount after beginTrans and after their write,
					// so each take normally asks for the tuple that the other open transaction has
					// just written.
					pause(1000);
					Tuple write0 = new Tuple("write0");
					Tuple template0 = new Tuple("write1");

					try{
						ts0.write(write0);
						Debug.out("Wrote " + write0);
						pause(1000);
						Debug.out("issue take for write1");
						Debug.out("One take should return null and the other an exception");

						Debug.out("Issue take for " + template0);
						_result0 = ts0.take(template0);
					}catch (TransactionDeadlockException tde) {
						Debug.out(0, "Exception: " + tde.getMessage() + " - OK - retry.");
						// retry operation
						try{
							// The abort rolls back the transaction and its earlier write, so
							// beginTrans and the write are repeated before the take.
							trans0.abortTrans();
						}catch (Exception ex){ 
							Debug.out(ex); 
						}
						trans0.beginTrans();
						ts0.write(write0);
						_result0 = ts0.take(template0);
						// Reached only after the retried take succeeds, so a deadlock raised again
						// by the retry skips this line.
						_deadlocked = true;
					}
					Debug.out("take returned " + _result0);

					pause(1000);
					trans0.commitTrans();

				}
				catch (TupleSpaceException tse) {
					Debug.out(tse);
					if (trans0 != null)
						trans0.abortTrans();
				}

				break;

				case 1:
				Transaction trans1 = null;
				try
				{
					TupleSpace ts1 = new TupleSpace(tsName, host);
					trans1 = new Transaction();
					trans1.addTupleSpace(ts1);
					trans1.beginTrans();
					pause(1000);
					Tuple write1 = new Tuple("write1");
					Tuple template1 = new Tuple("write0");
					try{
						ts1.write(write1);
						Debug.out("Wrote " + write1);
						pause(1000);
						Debug.out("Issue take for " + template1);
						_result1 = ts1.take(template1);
					}catch (TransactionDeadlockException tde) {
						Debug.out(0, "Exception: "+tde.getMessage() + " - OK - retry.");
						// retry operation
						try{
							trans1.abortTrans();
						}catch (Exception ex){ 
						}
						trans1.beginTrans();
						ts1.write(write1);
						Debug.out("Wrote " + write1);
						_result1 = ts1.take(template1);
						_deadlocked = true;
					}
					Debug.out("take returned " + _result1);
					pause(1000);
					trans1.commitTrans();
				}
				catch (TupleSpaceException tse) {
					Debug.out(tse);
					if (trans1 != null)
						trans1.abortTrans();
				}
				break;
			}
		} catch (TupleSpaceException tse) {
			Debug.out(tse);
		}
		Debug.out("run() finished");
	}

	/**main method for testing; debug output is always on.
	*/
	public static void main(String argv[])
	{
		int numThreads = 2;
		Debug.setDebugOn(true);
		Debug.setAssert(true);
		try {
			_ts = new TupleSpace(tsName, host);
			_ts.deleteAll();
			pause(1000);

			tstDeadlock[] threads = new tstDeadlock[numThreads];
			for(int i = 0; i < numThreads; i++)
			{
				threads[i] = new tstDeadlock(i);
				threads[i].start();
			}
			for(int i = 0; i < numThreads; i++)
			{
				threads[i].join();
			}
			if(_deadlocked)
				Debug.out(0, "Expected results returned.");
			else if((_result0 == null)&&(_result1 == null))
				Debug.out(0, "UnExpected null results returned.");
			else
			{
				Debug.out(0, "Unexpected results!");
				Debug.out(0, "_result0=" + _result0);
				Debug.out(0, "_result1=" + _result1);
			}
			// check what is left in the space
			Tuple scanall = new Tuple(new Field(String.class));
			Tuple contents = _ts.multiRead(scanall);
			int count = _ts.countN(scanall);
			Debug.out("TS contains: " + contents);
			// One tuple is expected to remain. For example, if T1's first take fails, T1 aborts,
			// its write1 is rolled back, and its retry writes write1 again and takes write0, so
			// after both commits only write1 is left.
			Debug.asserted(count == 1);

			Debug.out("Main finished");
		} catch (Exception e) {
			Debug.out(e);
		}
	}

	public static void pause(int time){
		try{
			Thread.sleep(time);
		}catch(InterruptedException inte){
		}
	}
}
