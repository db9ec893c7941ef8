/*
 * Skeleton test that runs a setup, run and cleanup sequence on its own thread against one tuple
 * space server. The constructor builds the test name from the iteration and flavor and turns on
 * all debugging. init() fills the single-entry host, space and port arrays inherited from TSTest,
 * defaulting to localhost and ServerInfo.DEFAULT_PORT. start() launches run() on one new thread,
 * and main shows the required order: construct, init, start, then join the returned thread.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.ServerInfo;

public class TSTestDummy extends TSTest implements Runnable
{
	/**
	 * Set by init(); testSetup() reads it only to print a hint when an exception occurs.
	 */
	boolean _init = false;
	private int _iteration = 0;
	private int _flavor = 0;
	public static final String CLASSNAME = "TSTestDummy";
	public static final String TESTNAME = "Dummy";

	public TSTestDummy(String[] argv_, int iteration_, int flavor_)
	{
		// For iteration 3 and flavor 1 the test name becomes Dummy:3:1.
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
		super.debugAllOn();
	}

	public void init(String spaceName_)
	{
		String methodName = CLASSNAME + ".init()";

		Debug.proc(methodName,"enter with SpaceName("+spaceName_+") ");
		// A null name leaves _spaceNames as it is; if it is still null, testSetup() catches the
		// resulting exception and prints the init() hint.
		if (spaceName_ != null) {
			if (this._spaceNames == null) {
				this._spaceNames = new String[1];
			}
			this._spaceNames[0] = spaceName_;
		}
		// Only index 0 of each array is used, so the count is one.
		this._spaceCount = 1;

		// Host and port are defaulted only when absent, so values already present are kept.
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
		// A second call finds _runner set, reports an error and returns null instead of starting
		// another thread.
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
		// The boolean from testSetup() does not gate the sequence, so testRun() and testCleanup()
		// run even when the server is down.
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
			// Returns true only when serverStatus reports the server up; otherwise it prints a
			// message and falls through to false.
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
	  String testName = TESTNAME;
		String methodName = testName+".main()";


		try {

			TSTestDummy test = new TSTestDummy(argv_, 0, 0);

			// init() must come before start(), since testSetup() on the new thread reads the
			// arrays it fills.
			test.init("my space");
			Thread t = test.start();
			// join keeps main waiting until the test thread ends; any exception, including one
			// from a null thread, is printed at level 0.
			t.join();
		} catch (Exception e) {
			TSTest.dout(0, methodName + ": Exception in main:" + e.getMessage());
		}
	}
}
