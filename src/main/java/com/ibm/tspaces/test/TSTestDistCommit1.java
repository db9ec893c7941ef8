/*
 * Runs a distributed-commit check across two tuple spaces. main sets up the static test parameters
 * from the command line, then testInit connects _ts1 and _ts2. testRun1 writes one tuple to both
 * spaces inside a committed transaction and reads it back from each. testRun2 writes a
 * random-valued tuple to both and aborts, expecting no matches to remain. testCleanup then empties
 * and destroys both spaces. All state is held in static fields, so testInit must succeed before
 * the run methods, which dereference _ts1 and _ts2.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import java.util.Random;

public class TSTestDistCommit1 {

  /**
   * Holds the parameter structure; its values are read back through TSTestParms' static fields.
   */
  static TSTestParms _testParms = null;
  static String _spaceName = "TestDistCommitSpace";
  static String _usageString = null;
  /**
   * Set by testInit and used by both runs and cleanup; stays null if the connection fails.
   */
  static TupleSpace _ts1 = null;
  static TupleSpace _ts2 = null;
    
  /**
   * ctor - with arglist.
   *
   * @param args_  the arglist string array passed in by main
   */
  public TSTestDistCommit1(String[] args_) {

    // piggyback alloc and process of parms structure
    _testParms    = new TSTestParms ("TSTestDistCommit1", null);
    // processArgs is static, so it fills TSTestParms' shared fields rather than anything on this
    // instance.
    TSTestParms.processArgs(args_);
  }
  
  /**
   * Takes milliseconds; an interruption is logged at level 0 and the pause ends early.
   */
  private static void pause(int time) {
    try {
      Thread.sleep(time);
    } catch (Exception e) {
      dout(0, "Pause exception");
    }
  }
  
  /**
   * Returns false on the first exception. If the first space fails, the second is never attempted;
   * main then exits.
   */
  public static boolean testInit() {
	  try {
		ConfigTuple config = new ConfigTuple();
		config.setOption("Persistence", Boolean.FALSE);
		
	    dout(0, "Creating Tuplespace ONE:  Space("
		   	+ TSTestParms._spaceName1 + ")"
	    	+ "Host("
	    	+ TSTestParms._hostName1 + ")"
	    	+ "Port("
	    	+ TSTestParms._port1 + ")");
	    
	    // Host, port and config come from TSTestParms statics, which processArgs must have set
	    // beforehand.
	    _ts1 = new TupleSpace(TSTestParms._spaceName1,
		    	TSTestParms._hostName1,
		    	TSTestParms._port1,
		    	TSTestParms._config1);

	    dout(0, "Creating Tuplespace TWO:  Space("
	    	+ TSTestParms._spaceName2 + ")"
	    	+ "Host("
	    	+ TSTestParms._hostName2 + ")"
	    	+ "Port("
	    	+ TSTestParms._port2 + ")");
	    
	    _ts2 = new TupleSpace(TSTestParms._spaceName2,
	    	TSTestParms._hostName2,
	    	TSTestParms._port2,
	    	TSTestParms._config2);
    	    
	  } catch (Exception e) {
		  dout(0, "Trouble in River City -- Exception: " + e.getMessage());
		  return false;
	  }
	  return true;
  }
  
	public static boolean testRun1() {
		boolean problems = false;
		try {
			dout(0, "Creating a new transaction");
			// Both spaces join one transaction, so a single commit or abort covers the writes made
			// to each.
			Transaction trans = new Transaction();
			dout(0, "Adding Tuplespace1 to the transaction: <" + _ts1 + ">");
			trans.addTupleSpace(_ts1);
			dout(0, "Adding Tuplespace2 to the transaction: <" + _ts2 + ">");
			trans.addTupleSpace(_ts2);
			dout(0, "Starting the transaction");
			trans.beginTrans();
			String fieldOneValue = "DistributedCommit Test1";
			Integer fieldTwoValue = new Integer(10);
			Tuple writeTuple = new Tuple (fieldOneValue, fieldTwoValue);
			dout(0, "Writing the following Tuple to the TWO test spaces\n"
			    + writeTuple);
			_ts1.write(writeTuple);
			_ts2.write(writeTuple);
			// Commits both writes together, so each read below should find the tuple.
			trans.commitTrans();

			// find the last value we wrote out to the tuple space
			Tuple queryTemplate = writeTuple;

			// go read back the tuple we just wrote
			dout("Reading the tuple back with this query template:"
			    + queryTemplate);
			// The written tuple serves as the template. Field 0 is cast to String and field 1 to
			// Integer, matching how writeTuple was built.
			Tuple resultTuple = _ts1.read(queryTemplate);
			dout("From Space ONE we just read: " + resultTuple);
			String field1 = (String)resultTuple.getField(0).getValue();
			Integer field2 = (Integer)resultTuple.getField(1).getValue();
			if (!field1.equals(fieldOneValue)) {
				pout("Error -- the result field one ("
				+ field1 + ") does NOT match" + " the original field one ("
				+ fieldOneValue + ")");
				problems = true;
			}
			if (!field2.equals(fieldTwoValue)) {
				pout("Error -- the result field two ("
				+ field2 + ") does NOT match" + " the original field two ("
				+ fieldTwoValue + ")");
				problems = true;
			}
			  
			// go read back the tuple we just wrote
			resultTuple = _ts2.read(queryTemplate);
			dout("From Space TWO we just read: " + resultTuple);
			// Repeats the same field checks against space TWO, so a mismatch in either space sets
			// problems.
			field1 = (String)resultTuple.getField(0).getValue();
			field2 = (Integer)resultTuple.getField(1).getValue();
			if (!field1.equals(fieldOneValue)) {
				pout("Error -- the result field one ("
				+ field1 + ") does NOT match" + " the original field one ("
				+ fieldOneValue + ")");
				problems = true;
			}
			if (!field2.equals(fieldTwoValue)) {
				pout("Error -- the result field two ("
				+ field2 + ") does NOT match" + " the original field two ("
				+ fieldTwoValue + ")");
				problems = true;
			}
			if (problems) {
				pout("Well, poop, we had errors in our test.");
			} else {
				pout("Test Run Successful");
			}
			  
	    } catch (Exception e) {
	    	dout(0, "Problems in testRun() -- exception:" + e.getMessage());
		    return false;
	    }
	    // True only when no exception occurred and all four field comparisons matched.
	    return (problems==false);
    }

	public static boolean testRun2() {
		boolean problems = false;
		try {
		    dout(0, "Creating a new transaction");
		    Transaction trans = new Transaction();
		    dout(0, "Adding Tuplespace1 to the transaction: <" + _ts1 + ">");
		    trans.addTupleSpace(_ts1);
		    dout(0, "Adding Tuplespace2 to the transaction: <" + _ts2 + ">");
		    trans.addTupleSpace(_ts2);
		    dout(0, "Starting the transaction");
		    trans.beginTrans();
		    
		    Random random = new Random();
		    String fieldOneValue = "DistributedCommit Test1";
		    // A random value keeps this template from matching the tuple testRun1 committed with
		    // value 10, except by chance. Otherwise the zero counts below would fail.
		    Integer fieldTwoValue = new Integer(random.nextInt());
		    Tuple writeTuple = new Tuple(fieldOneValue, fieldTwoValue);
		    dout(0, "Writing the following Tuple to the TWO test spaces\n"
			    + writeTuple);
		    _ts1.write(writeTuple);
		    _ts2.write(writeTuple);
		    
		    // Aborting should undo both writes, so each count of the template below is expected to
		    // be 0.
		    trans.abortTrans();
		    
		    // find the last value we wrote out to the tuple space
		    Tuple queryTemplate = writeTuple;
		    
		    // count the tuples matching the one we just wrote; the abort should have removed them
		    dout("Reading the tuple back with this query template:"
			    + queryTemplate);
		    // Counts tuples matching the template. Any nonzero count in either space marks the run
		    // as failed.
		    int tsOneCount = _ts1.countN(queryTemplate);
		    dout("From Space ONE we just counted: " + tsOneCount + " tuples.");
		    if (tsOneCount != 0) {
		    	pout("Error -- there shouldn't be any tuples in this space that "
		    		+ " match this template: " + queryTemplate);
		    	problems = true;
		    }
		    
		    int tsTwoCount = _ts2.countN(queryTemplate);
		    dout("From Space TWO we just counted: " + tsTwoCount + " tuples.");
		    if (tsTwoCount != 0) {
		    	pout("Error -- there shouldn't be any tuples in this space that "
		    			+ " match this template: " + queryTemplate);
		    	problems = true;
		    }
		    if (problems) {
		    	pout("Well, poop, we had errors in our test.");
		    } else {
		    	pout("Test Run Successful");
		    }
		  } catch (Exception e) {
			  dout(0, "Problems in testRun() -- exception:" + e.getMessage());
			  return false;
		  }
		  return (problems==false);
	}

  /**
   * Deletes the tuples before destroying each space. Any exception skips the remaining steps and
   * is only logged.
   */
  public static void testCleanup() {
    try {
        _ts1.deleteAll();
        _ts2.deleteAll();
        _ts1.destroy();
        _ts2.destroy();
        // Uses the port the space reports, paired with the host name from the parameters.
        TupleSpace.cleanup(TSTestParms._hostName1, _ts1.getPort());
        TupleSpace.cleanup(TSTestParms._hostName2, _ts2.getPort());
    } catch (Exception e) {
        dout(0, "Problems in testCleanup() -- exception:" + e.getMessage());
    }
  }
  
  // utility functions
  // pout is like dout, but printlns unconditionally
  public static void pout(String printOutString_) {
    // always to println to std out for now.
    // TODO:  make all prints go through central point for logfile support
    System.out.println(printOutString_);
  }
  
  /**
   * dout -- prints through Debug.out() at level 0.
   */
  public static void dout(String printOutString_) {
    // Passes the message to Debug.out at level 0.
    Debug.out(0, printOutString_);
  }

  /**
   * the derivative of Debug.out() that takes a level of detail.
   */
  public static void dout (int level_, String printOutString_) {
    // Passes the message through at the given level of detail.
    Debug.out(level_, printOutString_);
  }
  
  public static void main(String[] argv_) {
    try {
      // The constructor already allocates the parameters and processes argv_ once; the steps below
      // repeat that allocation and processing.
      new TSTestDistCommit1(argv_);
      dout("Starting step 1:  alloc parm structure");
      String usage = null;
      _testParms = new TSTestParms("TSTestDistCommit1", usage);

      dout("Starting step 2:  process help");
      // A true result from processHelp ends the program with status 0 before any space is
      // contacted.
      if (TSTestParms.processHelp(argv_, usage)) {
        System.exit(0);
      }

      dout("Starting Step 3:   Process the args");
      TSTestParms.processArgs(argv_);

      dout("Starting Step 4:   Initialize the tests");
      // Connection failure exits with status 0, so neither run nor cleanup happens.
      if (!testInit()) {
        System.exit(0);
      }

      dout("Starting Step 5:   Run the tests");
      // Each run reports its own failure. A failing first run does not stop the second, and
      // cleanup runs after both.
      if (!testRun1()) {
        dout(0, "Bummer -- Test Run ONE failed");
      }
      
      if (!testRun2()) {
        dout(0, "Bummer -- Test Run TWO failed");
      }

      dout("Starting Step 6, Cleanup after the test");
      testCleanup();
    } catch (Exception e) {
        dout(0, "Exception in main:" + e.getMessage());
    }
  } 
}
