/*
 * When run, sleeps for the timeout in milliseconds, writes the stored tuple into the stored space,
 * then sleeps the same timeout again. Interruptions are ignored, and a failed write is only
 * logged.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

class TimerThread implements Runnable 
{
    private TupleSpace t;
    private Tuple tu;
    private long timeout;
 
    public TimerThread(TupleSpace _t, Tuple _tu, long _timeout)
    {
	t = _t;
	tu = _tu;
	timeout = _timeout;
    }

    public void run()
    {
	try {
	    Thread.sleep(timeout);
	}
	catch (Exception e) { }

	Debug.out("Timer ended, writing tuple to TSpace");

	try {
	    t.write(tu);
	}
	catch (TupleSpaceException se) {
	    Debug.out("write failed");
	}
	try {
            Thread.sleep(timeout);
	}
	catch (Exception e) { }
    }
}
