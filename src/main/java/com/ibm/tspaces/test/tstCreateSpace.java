/*
 * Checks that many threads can open one tuple space at the same time, and that createSpace refuses
 * a name that already exists. main reads its options, starts 25 threads that each open the same
 * space by name, and waits for all of them. It then runs two threads one after the other against
 * the name with X appended: the first normally finds no such space, creates it and checks
 * exists(), and the second finds it and expects createSpace to throw. The host and space name are
 * static fields that main sets before any thread starts.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/**
 *        Regression test program  This program tests the createSpace paths.
*/

public class tstCreateSpace extends Thread {
	long _startTime;
	static final int NUM_THREADS = 25;
	static String _tsName = "space";
	static String _host = "localhost";
	static TupleSpace _ts = null;
	/**
	 * Chooses the work in run: 0 only opens the space, 1 creates it or checks that creating it
	 * again fails, and any other value does nothing.
	 */
	int _counter = 0;

	tstCreateSpace(int counter) {
		_counter = counter;
	}

	public void run() {
		TupleSpace ts = null;
		int port = ServerInfo.DEFAULT_PORT;
		ConfigTuple config = new ConfigTuple();
		Tuple access = new Tuple();
		String user = "anonymous";
		String password = "";
		try {
			switch (_counter) {
				case 0:
					try {
						// All 25 threads open the same name at once; a failure is logged only for
						// this thread, and ts stays null, so nothing is reported as accessed.
						ts = new TupleSpace(_tsName, _host);
					}
					catch (Exception e) {
						Debug.out(e);
					}
					if (ts != null)
						Debug.out("Space " + _tsName + " was accessed.");
					break;
				case 1:
					if (TupleSpace.exists(_tsName, _host)) {
						Debug.out(0, "Space " + _tsName + " already exists.");
						try {
							ts = TupleSpace.createSpace(_tsName, _host, port, config, access, user, password);
							Debug.out(0, "Test Failed.  createSpace should fail for existing space.");
							System.exit(1);
						}
						catch (Exception e) {
							Debug.out(0, "Planned Exception! " + e.getMessage());
							// Returning here skips the run() finished message; for this path the
							// exception is the passing outcome.
							return;
						}
					}
					else {
						ts = TupleSpace.createSpace(_tsName, _host, port, config, access, user, password);
						Debug.out("Created space: " + ts);

						// A created space must also be visible through exists(), or the whole test
						// exits with status 1.
						if (!TupleSpace.exists(_tsName, _host)) {
							Debug.out(0, "Space " + _tsName + " was not created.");
							System.exit(1);
						}
					}
					break;
			}
		}
		catch (Exception e) {
			Debug.out("run() failed with Exception. " + e.getMessage());
		}
		Debug.out("run() finished");
	}
	public static void usage() {
		System.out.println("** Command line parameters:");
		System.out.println("**");
		System.out.println("**  java com.ibm.tspaces.tstCreateSpace [options]");
		System.out.println("**    -h hostname      Host name for server (localhost)");
		System.out.println("**         If -h Local then run with Local server");
		System.out.println("**    -n tsname        Space Name");
	}
	public static void main(String[] argv) {
		Debug.setAssert(true);

		// A trailing -h or -n with no value throws out of this loop; the exception is logged, and
		// the test still runs with the values read so far.
		try {
			// Read command line parameters
			for (int i = 0; i < argv.length; i++)
				if (argv[i].equals("?")) {
					usage();
					return;
				}
				else if (argv[i].equals("-D"))
					Debug.setDebugOn(true);
				else if (argv[i].equals("-h"))
					_host = argv[++i];
				else if (argv[i].equals("-n"))
					_tsName = argv[++i];
				else if (argv[i].startsWith("-")) {
					usage();
					return;
				}
		}
		catch (Exception e) {
			Debug.out(e);
		}

		ConfigTuple config = new ConfigTuple();
		config.setOption("Persistence", Boolean.FALSE);
		config.setOption("ResultOrderFIFO", Boolean.FALSE);
		TupleSpace.appletEnvironment(true);
		try {
			//numthreads is number of concurrent threads
			int numThreads = NUM_THREADS;
			Thread[] threads = new Thread[numThreads];
			// START ALL THREADS SIMULTANEOUSLY
			for (int i = 0; i < numThreads; i++) {
				threads[i] = new tstCreateSpace(0);
				threads[i].start();
			}
			for (int i = 0; i < numThreads; i++) {
				threads[i].join();
			}

			//now create a space that already exists
			_tsName += "X";
			Thread t1 = new tstCreateSpace(1);
			t1.start();
			// The one-second gap lets the first thread create the space before the second checks
			// exists(); both are joined, so OK is printed only after their checks.
			pause(1000);
			t1.join();
			t1 = new tstCreateSpace(1);
			t1.start();
			t1.join();

			Debug.out(0, "tstCreateSpaces OK");
			System.exit(0);
		}
		catch (Exception e) {
			Debug.out(0, "Test Failed!");
			Debug.out(e);
		}

	}
	private static void pause(int time) {
		try {
			Thread.sleep(time);
		}
		catch (Exception e) {
		}
	}
}
