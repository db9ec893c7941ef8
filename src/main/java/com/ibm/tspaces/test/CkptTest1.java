package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * check pointing test.
 *
 * This code will test the check pointing of tuple spaces.
 *
 * 1. Creates a space.
 * 2. Check space is empty
 * 3. Write "CheckPoint this!" into tuple space tuple.
 * 4. Checkpoint the tuple space
 * 4. Delete all tuples from the space.
 * 5. Begin Tansaction & Write some tuples to tuple space. Abort the
 *    transaction.
 * 6. Read count into a variable, and check that it is 0.
 *    if not, exit with rc=1.
 * 7. Begin another transaction, write some tuples and wait.
 *
 */
public class CkptTest1 implements Runnable, Callback
{
  static TupleSpace ts1 = null;
  /**
   * 0 makes run() take t0..t9, 1 makes it write t0..t9; any other value does nothing.
   */
  int _type = 0;

  public CkptTest1(int type) {
	 _type = type;
  }

  public void run() {
	 try {
		if (_type == 0) {
		   for (int i=0;i<10;i++) {
			  Tuple t = new Tuple("t" + i);
			  // Blocks until a matching tuple exists, so this pairs with a type 1 instance writing
			  // the same names.
			  ts1.waitToTake(t);
		   }
		}
		else if (_type == 1) {
		   for (int i=0;i<10;i++) {
			  Tuple t = new Tuple("t" + i);
			  ts1.write(t);
			  try {
				 Thread.sleep(100);
			  }
			  catch (Exception ignore) {
			  }
		   } 
		}
	 }
	 catch (Exception e) {
		Debug.out(e);
		return;
	 }
  }

  /**
   * Logs the event and returns true for every callback.
   */
  public boolean call(String eventName, String name, int sequenceNum,SuperTuple st,boolean ignore) 
  {
	 Debug.out("callback: " + st);
	 return true;
  }

  public static void main(String[] argv)
  {
	 try {
		String tsname="CkptTest1";
		String host="localhost";
        String user = "sysadmin";
		String pass="admin";

		for (int i=0; i<argv.length; i++) {
		   if (argv[i].equals("-D")) {
			  Debug.setDebugOn(true);
		   }
		   else if (argv[i].equals("-h")) {
			  // An option given as the last argument has no value, and reading it throws
			  // ArrayIndexOutOfBoundsException.
			  i++;
			  host=argv[i];
		   }
		   else if (argv[i].equals("-n")) {
			  i++;
			  tsname=argv[i];
		   }
		}
          
		ts1 = new TupleSpace(tsname, host, user, pass);
                     
		// An empty Tuple matches every tuple, so this counts the whole space; leftovers from a
		// prior run fail the test.
		int n=ts1.countN(new Tuple());
		if (n > 0) {
		   Debug.out(0,"Test failed. Space is not initially empty");
		   Debug.out(0,ts1.multiRead(new Tuple()));
		   ts1.deleteAll();
		   System.exit(1);
		}
		ts1.write(new Tuple("CheckPoint this!"));

		// CheckPoint the server's tuple space(s).
		ts1.checkpoint();

		// The checkpoint holds "CheckPoint this!" while the live space is emptied, so a restore
		// can be told apart from the current state.
		ts1.deleteAll();
        
		// Do a few writes
        Transaction trans = new Transaction();
        trans.addTupleSpace(ts1);
        trans.beginTrans();
        ts1.write(new Tuple("transaction1","write1","t1"));
        ts1.delete(new Tuple("transaction1","write1",
                             new Field(String.class)));
        ts1.write(new Tuple("transaction1","write2","t2"));
        // Aborting must undo the write, the delete and the second write, leaving the space empty
        // as checked next.
        trans.abortTrans();

        n = ts1.countN(new Tuple());
		if (n != 0) {
		   Debug.out(0,"Test failed: count is " + n + ". should be 0");
		   System.exit(1);
		}

        // This transaction is left open on purpose so the server can be killed with uncommitted
        // writes.
        trans.beginTrans();
        ts1.write("take1","Test1");
        ts1.write("take2","Test2");

		// Keeps the client alive and the transaction pending until the process is stopped.
		while (true) {
		   System.out.println("OK to cancel server");
		   try {
			  Thread.sleep(10000);
		   } catch (Exception e) {
		   }
		}
	 } catch (TupleSpaceException tse) {
		System.out.println(tse.getMessage());
	 }
  }
}
