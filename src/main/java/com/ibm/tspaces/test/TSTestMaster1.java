/*
 * Writes twenty numbered task tuples into a space named TaskSpace on localhost inside one
 * transaction, so they are committed together. run() does the work; start() can run it on one new
 * thread, but main calls run() directly on the main thread. main enables debugging before
 * construction, but the constructor switches it off again, so the run prints without debug output.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

public class TSTestMaster1 extends TSTest implements Runnable
{
	String _hostname = "localhost" ;
	/**
	 * Number of tuples written; the default of 20 gives keys "0" through "19".
	 */
	int _numberOfTasks = 20;
	Thread _runThread = null;

  static final String CLASSNAME = "TSTestMaster1";
  static final String TESTNAME = "Master1";

	public TSTestMaster1(String[] argv_, int it_, int fl_)
	{
  	super(argv_, TESTNAME);
		String methodName = CLASSNAME + ".TSTestMaster1()";
		Debug.proc(methodName, "Enter it(" + it_ + ")  Flvr(" + fl_ + ") ");
    // Runs after main's setDebugOn(true), so debugging ends up off for the run.
    Debug.setDebugOn(false);
    TupleSpace.setDebug(false);
		_testName = TESTNAME;
	}

	public Thread start()
	{
		String methodName = CLASSNAME + ".start()";
		Debug.proc(methodName, "enter ...");

		Thread threadResult = null;
		// Later calls do not start a second thread; they log an error and return null.
		if (_runThread == null) {
			_runThread = new Thread(this);
			_runThread.start();
			threadResult = _runThread;
		} else {
			perror(methodName,"Start called with non-NULL thread("+_testName+")");
		}

		return threadResult;
	}

  public void run()
  {
    String taskSpaceName = "TaskSpace";

		try {

			pout("||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||");
			pout("|| Starting the Master Run.  |||||||||||||||||||||||||||||||||");
			pout("||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||");

      TupleSpace taskSpace = new TupleSpace(taskSpaceName,_hostname);
			Transaction transaction = new Transaction();
			transaction.addTupleSpace(taskSpace);

			pout("|||| Begin the Transaction (Master)|||||||||||||||||||||||||||");
			// Writes between beginTrans and commitTrans belong to this transaction on taskSpace.
			transaction.beginTrans();

      for (int taskNumber = 0; taskNumber < _numberOfTasks; taskNumber++) {
        Tuple tuple = new Tuple( String.valueOf(taskNumber) );
        taskSpace.write(tuple);
      }

			pout("|||| About to Commit the Transaction (Master)|||||||||||||||||");
			transaction.commitTrans();
			pout("|||| Done with Transaction.  Committed.  (yay!) ||||||||||||||");

		} catch (Exception e) {
			Debug.out(e);
		}
  }

  public static void main(String[] argv)
  {
		Debug.setDebugOn(true);
		TupleSpace.setDebug(true);
    TSTestMaster1 master  = new TSTestMaster1(argv, 0, 0);
    master.run();
  }
}
