/*
 * Test harness that runs setup, run and cleanup in order on a separate thread against a single
 * tuple space server. Building the object names the test Event1:iteration:flavor and enables debug
 * levels 0 to 5. init() supplies one space name and, where none is present, localhost and
 * ServerInfo.DEFAULT_PORT in the inherited arrays. start() hands the object to a new thread, whose
 * run() performs the three steps. main constructs, calls init, starts, and joins until the thread
 * finishes.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.ServerInfo;

public class TSTestEvent1 extends TSTest implements Runnable 
{
	/**
	 * Becomes true in init(); testSetup() consults it only to suggest a cause for an exception.
	 */
	boolean _init = false;
	int _iteration = 0;
	int _flavor = 0;
	private static final String CLASSNAME = "TSTestEvent1";
	private static final String TESTNAME = "Event1";

	public TSTestEvent1(String[] argv_, int iteration_, int flavor_)
	{
		// Iteration 0 and flavor 0, as main passes, give the test name Event1:0:0.
		super(argv_, TESTNAME+":"+iteration_+":"+flavor_);
		localArgProcessing(argv_);
		this._iteration = iteration_;
		this._flavor = flavor_;
	}

	public void XXXX()
	{
		String methodName = CLASSNAME + ".XXXX()";
		Debug.proc(methodName,"enter...");
	}

	public void localArgProcessing(String[] argv_)
	{
		String methodName = CLASSNAME + ".localProcessArgs()";
		Debug.proc(methodName,"enter...");
    // Each debug level from 0 through 5 is turned on whatever the arguments; argv_ itself is not
    // examined.
    Debug.setDebugOn(0,true);
    Debug.setDebugOn(1,true);
    Debug.setDebugOn(2,true);
    Debug.setDebugOn(3,true);
    Debug.setDebugOn(4,true);
    Debug.setDebugOn(5,true);
	}

	public void init(String spaceName_)
	{
		String methodName = CLASSNAME + ".init()";

		Debug.proc(methodName,"enter with SpaceName("+spaceName_+") ");
		// With a null name the space array is left untouched, and if it was never created,
		// testSetup() ends in its catch block with the init() reminder.
		if (spaceName_ != null) {
			if (this._spaceNames == null) {
				this._spaceNames = new String[1];
			}
			this._spaceNames[0] = spaceName_;
		}
		this._spaceCount = 1;

		// Existing host and port entries win; the defaults fill in only when the arrays are null.
		if (this._hostNames == null) {
			this._hostNames = new String[1];
			this._hostNames[0] = "localhost";
		}

		if (this._ports == null) {
			this._ports = new int[1];
			this._ports[0] = ServerInfo.DEFAULT_PORT;
		}

		this._init = true;
	}

	public Thread start()
	{
		String methodName = CLASSNAME + ".start()";
		Debug.proc(methodName, "enter ...");
		pout("----->  Start called for Test Thread (" + this._testName + ")<--------");

		Thread result = null;
		// Only the first call creates a thread; later calls log an error and return null.
		if (this._runner == null) {
			this._runner = new Thread(this);
			this._runner.start();
			result = this._runner;
		} else {
			perror(methodName,"Start called with non-NULL thread("+this._testName+")!!");
		}

		return result;
	}

	// This code is the body of the test.
	public void run()
	{
		String methodName = CLASSNAME + ".run()";
		// All three steps run one after another whatever testSetup() returns.
		this.testSetup();
		this.testRun();
		this.testCleanup();
		pout("testName("+this._testName+") done.");
	}

	public boolean testSetup()
	{
		String methodName = CLASSNAME + ".testSetup()";
		Debug.proc(methodName, "enter...");

		try {
			String host = this._hostNames[0];
			String space = this._spaceNames[0];
			int port = this._ports[0];
			// A false status means the server at host and port is unreachable, which gives a level
			// 0 message and a false result.
			if (!this.serverStatus(host, port)) {
				dout(0, methodName + ": Server (" + host + ") on port(" + port + ") " + " is down, testing is not possible.");
			} else {
				return true;
			}
		} catch (Exception e) {
			if (!this._init) {
				pout("Hey -- I notice that you haven't run init() yet.");
				pout("Could that be why you're getting an exception in testSetup()?");
			}
			e.printStackTrace();
			perror(methodName,"General exception",e);
			e.printStackTrace();
		}
		return false;
	}

	public void testRun() {
	  String methodName = CLASSNAME + ".testRun()";
		Debug.proc(methodName,"enter...");
		pout("'Lo there, doing the test itself.");
	}

	public void testCleanup() {
	  String methodName = CLASSNAME + ".testCleanup()";
		Debug.proc(methodName,"enter...");
		pout("cleaning up the test.");
	}

	public static void main(String[] argv_)
	{
	  String testName = CLASSNAME;
		String methodName = testName+".main()";


		try {

			TSTestEvent1 test = new TSTestEvent1(argv_, 0, 0);

			// Running init() first is needed because testSetup() indexes the arrays it creates.
			test.init("my space");
			Thread t = test.start();
			// main blocks here until the test thread ends; any exception is printed with its
			// message at level 0.
			t.join();
		} catch (Exception e) {
			TSTest.dout(0, methodName + ": Exception in main:" + e.getMessage());
		}
	}
}
