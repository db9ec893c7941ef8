/*
 * Checks that a tuple rewritten inside a transaction before its lifetime runs out never raises an
 * Expire event. run registers this object for Write, Delete and Expire events, writes a tuple with
 * a 7000 ms lifetime, then every 5000 ms takes and rewrites it inside a transaction. call logs
 * Write and Delete events and treats any Expire event as a failure, dumping the tuple and ending
 * the process. The loop stops after 99 update rounds, when counter reaches total.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;

public class tstExpireT implements Runnable, Callback
{
    TupleSpace _ts = null;
    int _type = 0;
    /**
     * Gap between updates; it stays under expire, so each rewrite happens within the previous
     * tuple's lifetime.
     */
    long interval = 5000;
    long expire = 7000;
    int counter = 0;
    /**
     * Set only in the Expire callback, which exits the process right after, so while the loop runs
     * the progress message sees zero.
     */
    int _errors = 0;
    int total = 100;


    public tstExpireT(TupleSpace ts_, int type)
    {
	_type = type;
	_ts = ts_;
    }

    public void run()
    {
	Tuple template = new Tuple();
	boolean newThread = true;

	try {

	    // Registration happens before the type check, on the empty template.
	    _ts.eventRegister("Write", template, this, newThread);
	    _ts.eventRegister("Delete", template, this, newThread);
	    _ts.eventRegister("Expire", template, this, newThread);

	    if (_type==0) {

		Debug.out(DEBUG_LEVEL,  "Test that updated Tuples are not expired early. Space: "+_ts.getName());

		Tuple t = new Tuple(new Field("index", "test"+counter), "test");
		t.setExpire(expire);
		TupleID tid = _ts.write(t);

		// One Transaction bound to this space is reused for every round's begin and commit.
		Transaction trans = new Transaction();
		trans.addTupleSpace(_ts);

		while (true)
		{
		    counter++;

		    if ((counter%20)==0&&_errors==0) {
			Debug.out(DEBUG_LEVEL, "Another 20 updates. OK so far");
		    }

		    // counter starts at 0 and is incremented first, so rounds run for counter 1 to 99 and
		    // the method returns at 100, about 99 × 5 s after the first write.
		    if (counter==total) return;

		    // Matches any tuple whose first field is a string and whose second is "test", so it
		    // finds the tuple whatever its index value.
		    Tuple query = new Tuple(new Field(String.class), "test");
		    pause(interval);
		    
		    trans.beginTrans();

		    // A tuple that was found is written back as taken; otherwise a new one with a fresh
		    // index and the full lifetime replaces it.
		    Tuple old = _ts.take(query);
		    if (old!=null) {
			tid = _ts.write(old);
		    }
		    else {
			t = new Tuple(new Field("index", "test"+counter), "test");
			t.setExpire(expire);
			tid = _ts.write(t);
		    }

		    // A read inside the same transaction must see the tuple just written.
		    SuperTuple result = _ts.read(query);
		    Debug.asserted(result!=null, "Test failed. Could not read updated Tuple");

		    Debug.out("Updated. tid="+tid+" "+result.dump());

		    // Commit ends this round's transaction before the next pause.
		    trans.commitTrans();
		}
	    }


	} catch (Exception e) {
	    Debug.out(e);
	}
    }


    
    /* this is called by the Callback code */
    public boolean call(String eventName_, String tsName_, int seq_, SuperTuple tuple_, boolean isException_)
    {
	try {
	    if (isException_) {
		Debug.out(DEBUG_LEVEL, "tstExpireT:call: Exception: "+tuple_);
		Debug.out(DEBUG_LEVEL, "tstExpireT.call: "+eventName_ +";"+ tsName_+";"+seq_+";"+ tuple_+";"+isException_);
	    }
	    else if (eventName_.equals("Delete")) {
		Debug.out("tstExpireT.call: "+eventName_ +";"+ tsName_+";"+seq_+";"+ tuple_+";"+isException_);
	    }
	    else if (eventName_.equals("Write")) {
		Debug.out("tstExpireT.call: "+eventName_ +";"+ tsName_+";"+seq_+";"+ tuple_+";"+isException_);
	    }
	    else if (eventName_.equals("Expire")) {
		Debug.out(DEBUG_LEVEL, "tstExpireT:call: Expire received in error. "+tuple_);
		Debug.out(DEBUG_LEVEL, "tstExpireT.call: "+eventName_ +";"+ tsName_+";"+seq_+";"+ tuple_+";"+isException_);
		_errors++;
		Debug.out(tuple_.dump());
		// Ends the whole process with status 0 on the first Expire event.
		System.exit(0);
	    }
	    else {
		Debug.out("tstExpireT.call: "+eventName_ +";"+ tsName_+";"+seq_+";"+ tuple_+";"+isException_);
	    }

	} catch (Exception e) {
	    Debug.out(DEBUG_LEVEL, e);
	}
	// Returns false for every event.
	return false;
    }

    /* The main method of the test */
    public static void main(String argv[]) {
	try {
	    /* check debug */
	    Debug.setAssert(true);

	    /* Get the arguments */
	    String tsName = "tstExpireT";
	    String host = "localhost";
	    String user = "sysadmin";
	    String pass = "admin";

	    // -D turns on debug output, while -h and -n take the next argument as host and space name.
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
	    // Persistence is off for this space, and deleteAll empties it before the test thread
	    // starts.
	    config1.setOption("Persistence", Boolean.FALSE);
	    TupleSpace ts = new TupleSpace(tsName, host, config1, user, pass);
	    ts.deleteAll();

	    /* run as expire test */
	    tstExpireT test0 = new tstExpireT(ts, 0);
	    Thread thread0 = new Thread(test0, "Test0");
	    thread0.start();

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
