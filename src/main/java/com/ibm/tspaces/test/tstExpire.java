/*
 * Exercises tuple expiration on a TSpaces server by running several scenarios at once, one thread
 * of this class per type code. main connects three spaces that differ in store type and result
 * order, clears them, and starts one thread per type. Types 1, 2, 3 and 5 share the index space
 * and are staggered by initial pauses of 10, 20, 25.1 and 40 seconds. Each scenario writes tuples
 * with a 5000 ms lifetime, waits that long, and uses Debug.asserted to check that reads, counts,
 * takes and id lookups no longer see them. call tallies Write and Expire events into counters that
 * type 5 prints at the end.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.Query;

public class tstExpire
    implements Runnable, Callback
{
    /**
     * Space this instance works on; several instances may share one space.
     */
    TupleSpace _ts = null;
    /**
     * Scenario selector read by run; a value with no matching branch leaves run with nothing to
     * do.
     */
    int _type = 0;
    /**
     * Number of tuples written by type 2 and taken by type 3; both build the names test0 up to
     * test499 from it.
     */
    int num = 500;
    /**
     * Count of Expire events seen by call; it is read at the end of type 5.
     */
    int _expireCallback = 0;
    int _writeCallback = 0;

    public tstExpire(TupleSpace ts_, int type)
    {
	_type = type;
	_ts = ts_;
    }

    public void run()
    {
	try {
	    /* now run the test */
	    if (_type==0) {

		// Type 0: a tuple that lives 5000 ms must be visible right after the write, and invisible
		// to every access path once a 5000 ms wait has passed.
		Debug.out(DEBUG_LEVEL,  "Test handling of expired Tuples. Space: "+_ts.getName());

		
		Tuple t =  new Tuple("test", "test");
		// Lifetime in milliseconds; the later pause(5000) equals it, so the checks rely on expiry
		// being due by the time the pause ends.
		t.setExpire(5000);
		TupleID tid = _ts.write(t);
		
		// An immediate read must still find the tuple, which shows the lifetime was not applied
		// too short.
		SuperTuple result = _ts.read(t);
		Debug.asserted(result!=null, "Test failed. tuple expired too soon");

		pause(5000);

		result = _ts.read(t);
		Debug.asserted(result==null, "Test failed. expired tuple returned");

		// countN must skip expired tuples as well, not only read.
		int count = _ts.countN(t);
		Debug.asserted(count==0, "Test failed. expired tuple was counted");
		
		result = _ts.take(t);
		Debug.asserted(result==null, "Test failed. expired tuple taken");

		// An id lookup may return null or throw for an expired tuple; both count as passing
		// because the catch sets result to null.
		try {
		    result = _ts.readTupleById(tid);
		} catch (TupleSpaceException tse) {
		    Debug.out("Expected Exception occured. "+tse.getMessage());
		    result = null;
		}

		Debug.asserted(result==null, "Test failed. expired tuple returned by TupleID");


		Debug.out(DEBUG_LEVEL,  "OK");
	    }
	    else if (_type==1) {
		// The delay staggers this scenario against the others that share ts1.
		pause(10000);

		Debug.out(DEBUG_LEVEL,  "Test handling of expired Tuples with indexing. Space: " +
			  _ts.getName());

		// The first field is named "index", so the tuple can be found both by an IndexQuery on
		// that name and by template.
		Tuple t1 =  new Tuple(new Field("index", "test1"), "test1");
		t1.setExpire(5000);
		_ts.write(t1);
		
		// The first read through this query confirms that the index sees the live tuple.
		Query q1 = new IndexQuery("index", "test1");

		SuperTuple result = _ts.read(q1);
		Debug.asserted(result!=null, "Test failed. tuple expired too soon");

		pause(5000);

		result = _ts.read(t1);
		Debug.asserted(result==null, "Template Test failed. expired "+
			       "tuple returned");

		result = _ts.read(q1);
		Debug.asserted(result==null, "IndexQuery Test failed. expired "+
			       "tuple returned");

		// Template with a String-typed formal first field and the value "test1" second; a hit
		// after the wait would be the expired tuple.
		Query q2 = new MatchQuery(new Tuple(new Field(String.class), "test1"));
		result = _ts.read(q2);

		Debug.asserted(result==null, "MatchQuery Test failed. expired "+
			       "tuple returned");

		// Combining both queries must give no result either.
		result = _ts.read(new AndQuery(q1, q2));

		Debug.asserted(result==null, "AndQuery Test failed. expired "+
			       "tuple returned");

		
		Debug.out(DEBUG_LEVEL,  "OK");
	    }
	    else if (_type==2) {
		
		// Type 2 waits 20 s, then writes num one-field string tuples, each with a 5000 ms
		// lifetime.
		pause(20000);

		Debug.out(DEBUG_LEVEL,  "Test writing lots of quickly expired Tuples ");

	    
		for (int i=0; i<num; i++) {
		    Tuple t1 =  new Tuple("test"+i);
		    t1.setExpire(5000);
		    _ts.write(t1);
		}
		Debug.out("Wrote " + num+ " tuples.");
		
		pause(5000);

		// A single String-typed formal field counts every remaining one-field string tuple in ts1,
		// so tuples of that shape from other scenarios count too.
		Tuple template = new Tuple(new Field(String.class));
	    
		int cnt = _ts.countN(template);
	    
		Debug.asserted(cnt==0, "Test failed. Not all tuples were expired");

		// OK is printed only when the count is zero.
		if (cnt==0) {
		    Debug.out(DEBUG_LEVEL,  "OK");
		}
	    }
	    else if (_type==3) {
		
		// Type 3 waits 20 s plus 5.1 s, so it starts around the time the tuples type 2 wrote at
		// the 20 s mark pass their 5000 ms lifetime. Takes may or may not still find them,
		// depending on when each write happened.
		pause(20000);

		Debug.out(DEBUG_LEVEL,  "Test reading lots of maybe expired Tuples ");

	    	pause(5100);
		int taken = 0;

		// Takes each name type 2 used; taken counts the tuples that were still live, and its value
		// is only logged, not asserted.
		for (int i=0; i<num; i++) {
		    Tuple t1 =  new Tuple("test"+i);
		    Tuple read = _ts.take(t1);
		    if (read!=null) {
			Debug.out("Read tuple: "+read);
			taken++;
		    }
		}

		pause(5000);
		Debug.out(DEBUG_LEVEL,  "Wrote: "+num+" Taken: "+taken);

		Tuple template = new Tuple(new Field(String.class));
	    
		// After a further 5000 ms every type 2 tuple is past its lifetime, so no tuple of this
		// shape should remain.
		int cnt = _ts.countN(template);
	    
		Debug.asserted(cnt==0, "Test failed. Not all tuples were expired");

		Debug.out(DEBUG_LEVEL,  "OK");

	    }
	    else if (_type==5) {
		
		// Type 5 starts 40 s in, after the other staggered scenarios have begun.
		pause(40000);
		Debug.out(DEBUG_LEVEL,  "Test handling of expired Tuples with callbacks. Space: "+_ts.getName());

		Tuple template = new Tuple();
		boolean newThread = true;
		// Registers this object for Write, Delete and Expire on the empty template. The Write and
		// Delete sequence numbers are kept for deregistration later; the Expire one is not.
		int seq1 = _ts.eventRegister("Write", template, this, newThread);
		int seq2 = _ts.eventRegister("Delete", template, this, newThread);
		_ts.eventRegister("Expire", template, this, newThread);

		Tuple t =  new Tuple("test", "test");
		t.setExpire(5000);
		TupleID tid = _ts.write(t);
		
		SuperTuple result = _ts.read(t);
		Debug.asserted(result!=null, "Test failed. tuple expired too soon");

		pause(5000);

		result = _ts.read(t);
		Debug.asserted(result==null, "Test failed. expired tuple returned");

		int count = _ts.countN(t);
		Debug.asserted(count==0, "Test failed. expired tuple was counted");
		
		result = _ts.take(t);
		Debug.asserted(result==null, "Test failed. expired tuple taken");

		try {
		    result = _ts.readTupleById(tid);
		} catch (TupleSpaceException tse) {
		    Debug.out("Expected Exception occured. "+tse.getMessage());
		    result = null;
		}

		Debug.asserted(result==null, "Test failed. expired tuple returned by TupleID");

		// Gives a periodic expiry pass time to find the tuple and raise the Expire event; the log
		// warns that the configured interval must be below 60 s for a pass to fall within this
		// wait.
		Debug.out(DEBUG_LEVEL,  "waiting for ExpireManager for 60 seconds");
		Debug.out(DEBUG_LEVEL,  "Make sure ExpireInterval in tspaces.cfg is set < 60 seconds");

		pause(60000);

		Debug.out("Deregister for write. seq="+seq1);
		_ts.eventDeRegister(seq1);

		Debug.out("Deregister for Delete. seq="+seq2);
		_ts.eventDeRegister(seq2);

		
		// The callback counts are only printed, not checked.
		Debug.out(DEBUG_LEVEL,  "Expire callback count = "+_expireCallback);
		Debug.out(DEBUG_LEVEL,  "Write callback count = "+_writeCallback);

		Debug.out(DEBUG_LEVEL,  "OK");
	    }


	} catch (Exception e) {
	    // Any exception from the space ends this scenario's run after being logged.
	    Debug.out(e);
	}
    }


    
    /* this is called by the Callback code */
    public boolean call(String eventName_, String tsName_, int seq_, SuperTuple tuple_, boolean isException_)
    {
	// Dispatches by event name. Expire and Write only increment their counters, Delete is logged
	// as received in error, and exception events and unknown names are logged in full.
	try {
	    if (isException_) {
		Debug.out(DEBUG_LEVEL, "tstExpire:call: Exception: "+tuple_);
		Debug.out(DEBUG_LEVEL, "tstExpire.call: "+eventName_ +";"+ tsName_+";"+seq_+";"+ tuple_+";"+isException_);
	    }
	    else if (eventName_.equals("Delete")) {
		Debug.out("tstExpire:call: Delete recived in error. "+tuple_);
		Debug.out("tstExpire.call: "+eventName_ +";"+ tsName_+";"+seq_+";"+ tuple_+";"+isException_);
	    }
	    else if (eventName_.equals("Expire")) {
		_expireCallback++;
	    }
	    else if (eventName_.equals("Write")) {
		_writeCallback++;
	    }
	    else {
		Debug.out(DEBUG_LEVEL, "tstExpire.call: "+eventName_ +";"+ tsName_+";"+seq_+";"+ tuple_+";"+isException_);
	    }

	} catch (Exception e) {
	    Debug.out(DEBUG_LEVEL, e);
	}
	// Returns false for every event.
	return false;
    }

    /* The main method of the test */
    public static void main(String argv[]) {
	// Debug.setAssert(true) turns on the checks made by Debug.asserted.
	try {
	    /* check debug */
	    Debug.setAssert(true);

	    /* Get the arguments */
	    String tsname = "tstExpire";
	    String host = "localhost";
	    String user = "sysadmin";
	    String pass = "admin";

	    // -D turns on debug output, while -h and -n take the next argument as host and base space
	    // name. A flag given last moves argv[i] past the end, and the outer catch logs the
	    // resulting exception. Unknown arguments are ignored.
	    for (int i=0; i<argv.length; i++) {
		if (argv[i].equals("-D")) {
		    Debug.setDebugOn(true);
		} else if (argv[i].equals("-h")) {
		    i++;
		    host = argv[i];
		} else if (argv[i].equals("-n")) {
		    i++;
		    tsname = argv[i];
		}
	    }

	    /***************************************************************
	     * Create a TupleSpace
	     ***************************************************************/
	    ConfigTuple config1 = new ConfigTuple();
	    // Three spaces are built from the base name: _mmdb with the MMDB store, _smalldb with
	    // SmallDB, and _index with MMDB plus FIFO result order.
	    config1.setOption("TSDBTYPE", "MMDB");
	    String tsName1 = tsname+"_mmdb";
	    TupleSpace ts0a = new TupleSpace(tsName1, host, config1, user, pass);
	    
	    ConfigTuple config2 = new ConfigTuple();
	    config2.setOption("TSDBTYPE", "SmallDB");
	    String tsName2 = tsname+"_smalldb";
	    TupleSpace ts0b = new TupleSpace(tsName2, host, config2, user, pass);
	    
	    ConfigTuple config3 = new ConfigTuple();
	    config3.setOption("TSDBTYPE", "MMDB");
	    config3.setOption("ResultOrderFIFO",  Boolean.TRUE);
	    String tsName3 = tsname+"_index";
	    TupleSpace ts1 = new TupleSpace(tsName3, host, config3, user, pass);

	    // Clearing first keeps tuples left from earlier runs out of the counts.
	    ts0a.deleteAll();
	    ts0b.deleteAll();
	    ts1.deleteAll();

	    /* now run test for mmdb */
	    tstExpire test0a = new tstExpire(ts0a, 0);
	    // Threads are started without join, so main returns at once while the scenarios run
	    // concurrently and keep the process alive.
	    Thread mmdb = new Thread(test0a, "Test0a");
	    mmdb.start();

	    /* now run test for index */
	    tstExpire test1 = new tstExpire(ts1, 1);
	    Thread index = new Thread(test1, "Test1");
	    index.start();

	    /* now run test for writes */
	    tstExpire test2 = new tstExpire(ts1, 2);
	    Thread thread2 = new Thread(test2, "Test2");
	    thread2.start();

	    /* now run test for reads */
	    tstExpire test3 = new tstExpire(ts1, 3);
	    Thread thread3 = new Thread(test3, "Test3");
	    thread3.start();

	    tstExpire test4 = new tstExpire(ts1, 4);
	    Thread thread4 = new Thread(test4, "Test4");
	    thread4.start();

	    /* now run test for callbacks */
	    tstExpire test5 = new tstExpire(ts1, 5);
	    Thread thread5 = new Thread(test5, "Test5");
	    thread5.start();
	} catch (Exception e) {
	    Debug.out(e);
	}

    }


    /****************************************************************************
     * Debug Tools
     ****************************************************************************/
    protected static final int DEBUG_LEVEL=0;
    /**
     * Sleeps for time milliseconds; an interrupt is swallowed, so the wait can end early without
     * notice.
     */
    public static void pause(long time)
    {
	try {
	    Thread.sleep(time);
	} catch (Exception e) {
	}
    }
}
