/*
 * Runs two endless threads against one non-persistent space. A writer puts an indexed tuple with a
 * 2000 ms lifetime, checks that it is readable, waits 3000 ms and checks that it is gone. Every 60
 * s a checker verifies that at most one tuple is present. The bound of one holds because each
 * tuple's lifetime ends before the next one is written, so only the writer's current tuple can be
 * live.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

public class tstExpire2 implements Runnable 
{
    TupleSpace _ts = null;
    int _type = 0;
    /**
     * Wait between write and re-read; it stays above expire, so each tuple should be gone when it
     * is read again.
     */
    long interval = 3000;
    long expire = 2000;
    int counter = 0;

    public tstExpire2(TupleSpace ts_, int type)
    {
	_type = type;
	_ts = ts_;
    }

    public void run()
    {
	SuperTuple result;
	Tuple t;

	try {

	    if (_type==0) {

		Debug.out(DEBUG_LEVEL,  "Test handling of expired Tuples. Space: "+_ts.getName());

		while (true)
		{
		    counter++;

		    // The counter gives each tuple its own index value, such as test1 and then test2, so
		    // an old tuple is never mistaken for the current one.
		    t = new Tuple(new Field("index", "test"+counter), "test");
		    t.setExpire(expire);
		    _ts.write(t);

		    result = _ts.read(t);
		    Debug.asserted(result!=null, "Test failed. tuple expired too soon");

		    pause(interval);
		    
		    result = _ts.read(t);
		    Debug.asserted(result==null, "Test failed. expired tuple read");
		}
	    }
	    else if (_type == 1) {

		while (true)
		{
		    pause(60000);

		    // The empty template counts every tuple in the space; one of them may be the writer's
		    // live tuple.
		    int cnt = _ts.countN(new Tuple());
		    Debug.out("cnt="+cnt);
		    Debug.asserted(cnt<=1, "Test failed. Not all tuples were expired. cnt="+cnt);
		    
		    // Each field of the multiRead result is counted as one matched tuple, and a null
		    // result means no match.
		    result = _ts.multiRead(new Tuple());
		    Debug.out("result="+result);
		    int cnt2=0;
		    if (result==null) {
			cnt2 = 0;
		    }
		    else {
			cnt2 = result.numberOfFields();
		    }
		    Debug.asserted(cnt2<=1, "Test failed. Not all tuples were expired. result="+result);
		}
	    }
	}	catch (Exception e) {
	    Debug.out(e);
	}
    }

    /* The main method of the test */
    public static void main(String argv[]) {
	try {
	    /* check debug */
	    Debug.setAssert(true);

	    /* Get the arguments */
	    String tsName = "tstExpire2";
	    String host = "localhost";
	    String user = "sysadmin";
	    String pass = "admin";

	    for (int i=0; i<argv.length; i++) {
		if (argv[i].equals("-D")) {
		    Debug.setDebugOn(true);
		} else if (argv[i].equals("-h")) {
		    i++;
		    host = argv[i];
		} else if (argv[i].equals("-n")) {
		    i++;
		    tsName = argv[i];
		}
	    }

	    ConfigTuple config1 = new ConfigTuple();
	    config1.setOption("Persistence", Boolean.FALSE);
	    // Persistence is off for this space, and deleteAll empties it before either thread starts.
	    TupleSpace ts = new TupleSpace(tsName, host, config1, user, pass);
	    ts.deleteAll();

	    /* run as expire test */
	    tstExpire2 test0 = new tstExpire2(ts, 0);
	    Thread thread0 = new Thread(test0, "Test0");
	    thread0.start();

	    /* run check that expired tuples are gone from the space */
	    tstExpire2 test1 = new tstExpire2(ts, 1);
	    Thread thread1 = new Thread(test1, "Test1");
	    thread1.start();

	} catch (Exception e) {
	    Debug.out(e);
	}
    }

    
    /****************************************************************************
     * Debug Tools
     ****************************************************************************/
    protected static final int DEBUG_LEVEL=0;
    /**
     * Sleeps for time milliseconds, swallowing any interrupt.
     */
    public static void pause(long time)
    {
	try {
	    Thread.sleep(time);
	} catch (Exception e) {
	}
    }
}
