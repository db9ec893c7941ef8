package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSServer;

import java.io.File;

/**
 * this class extends the TSTest base class to test checkpoint.
 * The test goes like this:
 * 1)   start the server
 * 2)   write a group of tuples, checkpoint the space, shut the server
 *      down and start it again
 * 3)   reconnect and check that the tuples are still there.
 */
public class TSTestCheckPoint extends TSTest implements Runnable {

    //--------
    // instance data
    //--------

    // control vars
    boolean         _initCompleted      = false;
    boolean         _testSetupCompleted = false;
    boolean         _testrunCompleted   = false;
    boolean         _testCleanupCompleted = false;

    // TestVar
    TupleSpace      _ts                 = null;
    int             _iteration          = 0;
    int             _flavor             = 0;

    // the server we launch and the thread it runs in
    TSServer        _server             = null;
    Thread          _serverThread       = null;

    // --
    // private test vars
    // --

    int             _numRestarts        = 0 ;
    Tuple           _firstTuple         = null;
    Tuple           _lastTuple          = null;
    int             _groupCounter       = 0 ;

    //--
    // test behavior control
    //--
    private boolean _cleanupAfterTest   = true;
    private boolean _localDebug         = true;

    //--------
    // class constants
    //--------
    private static final String CLASSNAME   = "TSTestCheckpoint";
    private static final String TESTNAME = "Dummy";

    //------
    // ctor
    //------

    /**
     * ctor with args
     * @param argv_  : the string array of args from main()
     * @param iteration_ : should representing number of times this test has been executed
     * @param flavor_    : is the permutation of a test, i.e. mode of commit, locking, etc
     */
    public TSTestCheckPoint(String[] argv_,
                        int      iteration_,
                        int      flavor_) {

        //--
        // make sure our base ctor is done
        //--
        super(argv_, TESTNAME + ":" + iteration_ + ":" + flavor_);

        //--
        // allow for the various cleanup options and multiple runs of tests
        //--
        localArgProcessing(argv_);

        _iteration = iteration_;
        _flavor    = flavor_;
    }

    /**
     * todo: remove this test method after awhile.
     */
    public void XXXX () {
        String methodName = CLASSNAME + ".XXXX()";
        Debug.proc(methodName, "enter...");
    }

    public void localArgProcessing(String[] argv_) {
        String methodName = CLASSNAME + ".localProcessArgs()";
        Debug.proc(methodName, "enter...");

        //---
        // loop through the args and pick up the restart count,
        // the cleanup option and the debug switch.
        //---
        for (int i = 0; i < argv_.length; i++) {

            // make sure we have the right arg, else go on
            if (argv_[i].equalsIgnoreCase("-iterations")) {
                // A trailing -iterations with no value is only logged, so the restart count stays
                // 0 and testRun() falls back to 10.
                if (i + 1 >= argv_.length) {
                    Debug.out(0, "You didn't "
                        + "provide an iteration number!");
                } else {
                    // get the number of iterations
                    i++;
                    // A value that is not a number throws NumberFormatException out of the
                    // constructor. Zero or a negative value leaves the restart count at the
                    // default of 10 chosen in testRun().
                    _numRestarts = Integer.parseInt(argv_[i]);
                    Debug.out(0, "Restart Cycles set "
                        + "to " + _numRestarts);
                }
            } else if (argv_[i].equalsIgnoreCase("-nocleanup")) {   // Cleanup
                _cleanupAfterTest = false;
            } else if (argv_[i].equalsIgnoreCase("-debugOff")) {
                _localDebug = false;
            }
        } // end for or args

        //---
        // set debug on if we have got the right setup.
        //---
        if (_localDebug == true) {
            Debug.setDebugOn (0, true);
            Debug.setDebugOn (1, true);
            Debug.setDebugOn (2, true);
            Debug.setDebugOn (3, true);
            Debug.setDebugOn (4, true);
            Debug.setDebugOn (5, true);
        }

    }


    //------
    // methods
    //------

    /**
     * overridden init() function, so that we can set the space name
     * and default host and port.
     */
    public void init(String spaceName_) {
        String methodName = CLASSNAME + ".init()";
        Debug.proc(methodName, "enter with SpaceName("
            + spaceName_ + ") ");

        //---
        // set the tuple space
        //---
        if (spaceName_ != null) {
          if (_spaceNames == null) {
              _spaceNames = new String[1];
          }
          _spaceNames[0] = spaceName_;
        }
        // The space count is forced to 1 even when no name is passed. In that case slot 0 of an
        // existing _spaceNames array is reused as it stands.
        _spaceCount = 1;

        //--
        // if hosts and ports not set yet, force in defaults for our
        // local environment.
        //--
        if (_hostNames == null) {
            _hostNames = new String[1];
            _hostNames[0] = "localhost";
        }

        if (_ports == null) {
            _ports      = new int[1];
            _ports[0]   = TSServer.DEFAULT_PORT;
        }


        //--
        // all done
        //--
        _initCompleted = true;
    }

    /**
     * start the thread, referenced by the testMgr.
     * we need to override this one from the
     * base class because we don't want to create another
     * base class structure/instance var for "thread" if
     * we don't have to.
     */
    public Thread start() {
        String methodName = CLASSNAME + ".start()";
        Debug.proc(methodName, "enter ...");

        pout("----->  Start called for Test Thread (" + _testName + ")"
            + "<--------");

        Thread result = null;
        // A test instance can run only once. A second call logs an error and returns null, and
        // main() would then fail on join().
        if (_runner == null) {
            _runner = new Thread (this);
            _runner.start();
            result = _runner;
        } else {
            perror(methodName, "Start called with non-NULL thread(" + _testName + ")!!");
        }

        //--
        // all done
        //--
        return result;
    }

    public void run() {
        String methodName = CLASSNAME + ".run()";

        //---
        // we shouldn't need to check this stuff,
        // as we should have gone through
        // the init().
        //---
        testSetup();
        _testSetupCompleted = true;

        testRun();
        _testrunCompleted   = true;

        testCleanup();
        _testCleanupCompleted = true;

        pout ("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        pout ("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        pout ("!!   testName(" + _testName + ") done.   !!");
        pout ("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        pout ("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    /**
     * do the initialization for the test.
     * this should be done once and only once,
     * even if there are multiple test run loops.
     */
    public boolean testSetup() {
        String methodName = CLASSNAME + ".testSetup()";
        Debug.proc(methodName, "enter...");

        try {

            // fetch the local vars stored away in init() set for readability.
            String host = _hostNames[0];
            String space = _spaceNames[0];
            int port = _ports[0];

            //---
            // launch the server in recovery mode 2.
            //---
            pout("Attemping to launch a new server");
            // The first launch uses recovery mode 2, while every restart in testRun() uses mode 0.
            if (startServer(2) != null) {

                //--
                // server started, now give it a little time to catch up, 
                // and check it's status
                //--
                pout("After TS launch, sleeping for 5 seconds.");
                // This wait comes on top of the 5 seconds already spent inside startServer(),
                // about 10 seconds in all before the status check.
                sleep(5);

                pout("Testing Server Status.");

                // get the status and if it's OK, return to caller
                if (serverStatus(host, port) == true) {
                    return true;
                } else {
                    dout(0, methodName + ": Server (" + host + ") on port("
                        + port + ") " + " is down, testing is not possible.");
                }
            } else {
                perror(methodName, "Error launching Server");
                return false;
            }
        } catch (Exception e) {
            // This hint covers the usual cause. Without init(), _hostNames or _spaceNames is still
            // null, and indexing slot 0 above throws.
            if (_initCompleted == false) {
                pout ("Hey -- I notice that you haven't run init() yet.");
                pout ("Could that be why you're getting an exception "
                    + "in testSetup()?");
            }
            e.printStackTrace();
            perror(methodName, "General exception", e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * perform the test.
     */
    public void testRun() {
        String methodName = CLASSNAME + ".testRun()";
        Debug.proc(methodName, "enter...");

        //--------
        // common vars
        //--------
        int totalTuplesWritten = 0;
        int numTuplesPerGroup  = 10;
        int beforeCheckpoint;
        int afterCheckpoint;
        // The same empty template is counted before the checkpoint and after the restart, so the
        // two counts compare like with like.
        Tuple allTuples = new Tuple();

        //---------
        // set the loop counter to either 10 or the optional cmd line override.
        //---------
        int restartIterations = 10;
        if (_numRestarts > 0) {
           restartIterations = _numRestarts;
        }
        pout("Starting TestRun -- doing (" + restartIterations + ") restarts");
        //--------
        // Loop on Iterations
        //--------
        try {
            // create tuple space
            _ts = new TupleSpace("test", "localhost", TSServer.DEFAULT_PORT);
            // iterate
            for (int n = 0; n < restartIterations; n++) {
                System.err.println("Starting test " + n);
                // write a group of tuples
                writeSomeTuples(_ts, numTuplesPerGroup);
                // store how many written
                totalTuplesWritten += (numTuplesPerGroup);
                // count how many in the space
                beforeCheckpoint = _ts.countN(allTuples);
                System.err.println("Checkpointing tuple space...");
                // checkpoint
                _ts.checkpoint();
                System.err.println("Finished checkpointing");
                // shutdown
                System.err.println("Shutting down TSpaces server");
                // The client-side connection is released before the server goes down, and a fresh
                // TupleSpace is built after the restart.
                TupleSpace.cleanup("localhost", TSServer.DEFAULT_PORT);
                shutdownServer();
                // wait
                sleep(8);
                // attempt to start server up again
                startServer(0);
                // try to reconnect ... loops continuously until connected
                while (true) {
                    try {
                        System.err.println("Attempting to reconnect");
                        _ts = new TupleSpace("test", "localhost", TSServer.DEFAULT_PORT);
                        System.err.println("Successfully reconnected");
                        break;
                    } catch (TupleSpaceException tse) {
                        System.err.println("Reconnect failed: sleeping...");
                        sleep(3);
                    }
                }
                // check if there is still a first tuple
                Debug.asserted(_ts.countN(_firstTuple) == 1);
                // check if there is still a last tuple
                Debug.asserted(_ts.countN(_lastTuple) == 1);
                // count how many tuples in the space now
                afterCheckpoint = _ts.countN(allTuples);
                System.err.println("After: " + afterCheckpoint);
                // compare before and after
                if (afterCheckpoint == beforeCheckpoint) {
                    System.err.println("*** Test passed *** with ("
                        + afterCheckpoint + ") " + " tuples ");
                } else {
                    System.err.println("*** Test failed ***");
                }
              }
        } catch (Exception e) {
            perror(methodName, "Error in test run", e);
            e.printStackTrace();
        }
    }

    public void testCleanup() {
        String methodName = CLASSNAME + ".testCleanup()";
        Debug.proc(methodName, "enter...");

        //---
        // do the cleanup individually, default is to cleanup.
        //---
        if (_cleanupAfterTest == true) {
            // delete all tuples from our tspace
            cleanupSpace(_ts);
            _ts = null;
            // shutdown the server thread and exit
            shutdownServer();
        }
    }

    /**
     * startServer.
     * <p>
     * This method starts the server with the config file named by the
     * system property configFile (default: test/ts_no_debug.cfg under src/main/java,
     * relative to the project folder).
     *
     * @param mode_  : the recovery mode, must be 0 or 2
     * @return : returns the server thread if the server started, null if
     *           the server could not be started
     */
    private Thread startServer (int mode_) {
        String methodName = CLASSNAME + ".startServer()";
        Debug.proc(methodName, "enter...");

        //--
        // create pathname for the config to be used.
        //--
        String configFile = System.getProperty("configFile", "src/main/java/com/ibm/tspaces/test/ts_no_debug.cfg");

        //-----
        // check the file's existence
        // else, we will just exit.
        //-----
        File f = new File(configFile);
        // A missing config file returns null without touching _server or _serverThread.
        if (f.exists() == false) {
            perror (methodName, "Poop, "
                + "config File("
                  + configFile + ") does not exist.");
            return null;
        }

        //---
        // now launch the server, in a separate thread so
        // we can keep testing
        //---
        if (_server == null && _serverThread == null) {
            try {
              _server = new TSServer();

              Debug.asserted(mode_ == 2
                || mode_ == 0);

              _server.setRecoveryMode(mode_);            
              _server.setConfigFile(configFile);
              // The server runs on its own thread, so this test thread can go on talking to it.
              _serverThread = new Thread (_server, "TSServer");

              //-----
              // get the server going, and then lets hang out
              // for a few.
              //-----
              pout("Starting up the TSpaces server.");
              _serverThread.start();

              //---
              // sleep 5 seconds, else we could do weird things with
              // the restore/checkpoint.
              //---
              pout("Sleeping for 5 seconds while server starts");
              sleep(5);

              pout("Done sleeping, now testing server");
              // On failure only _serverThread is cleared. _server keeps its value, so the next
              // startServer() call refuses until shutdownServer() clears it.
              if (_server == null || _server.started() == false) {
                 perror(methodName, "TSServer could not be started.");
                 // set to null so we don't get a false positive when we
                 // test for thread.alive()
                 _serverThread = null;
              }
            } catch (Exception e) {
                perror(methodName, "General Error during server startup.", e);
                e.printStackTrace();
                // set to null so we don't get a false positive when we
                // test for thread.alive()
                _serverThread = null;
            }

            // all done w/ the catch if we got this far.
            return _serverThread;
        } else {
            perror(methodName, "server vars not properly reset");
        }
        return null;
    }

    /**
     * shutdownServer.
     * <p>
     * This method stops a previously started TSpaces Server.
     *
     *
     * @return : returns(true) if the server shut down, i.e. the server
     *           thread is no longer alive after the shutdown call.
     */
    private boolean shutdownServer () {
        String methodName = CLASSNAME + ".shutdownServer()";
        Debug.proc(methodName, "enter...");

        //--
        // provide default false
        //--
        boolean results = false;

        // seconds given to the server shutdown, and milliseconds to wait on join
        int shutdownSeconds = 5;
        int joinMillis = 10000;

        try {
            pout("About to shutdown server.");
            // If no server was started, _server is null. The exception is caught below, and the
            // method returns false.
            _server.shutdown(shutdownSeconds);

            //--
            // now join the server thread to make sure it went away
            //--
            pout ("Shutdown called, now trying to join");
            _serverThread.join(joinMillis);

            // give the thread a little time to finish being killed.
            pout("Join appeared successful, sleeping for 5 seconds.");
            sleep(5);

            pout("Done sleeping, testing server for alive.");

            // final test, check for alive state
            if (_serverThread.isAlive() == true) {
                pout ("Server alive, did NOT shut down.");
                perror(methodName, "TS Server did not shutdown.");
            } else {
                pout ("Success Server Shutdown.");
                results = true;
                // we threw it out, so reset to null for next time we start.
                _server = null;
                _serverThread = null;
            }
        } catch (Exception e) {
            perror(methodName, "General Error during shutdown.", e);
            e.printStackTrace();
        }

        return results;
    }

    //--
    // local test functions
    //--

    private void writeSomeTuples (TupleSpace ts_,
                                  int count_) {
        String methodName = CLASSNAME + ".writeSomeTuples()";
        Debug.proc(methodName, "enter...");
        try {
            for (int i = 0; i < count_; i++) {
                // The index and timestamp in the second field are meant to make each tuple
                // distinct, which the countN(...) == 1 checks in testRun() rely on.
                _lastTuple = new Tuple("Test" , " " + i + ":" + newStringDateTime());
                ts_.write(_lastTuple);
                // store off the first one written and the last one written
                if (_groupCounter == 0 && i == 0) {
                    _firstTuple = _lastTuple;
                }
            }
        } catch (TupleSpaceException tse) {
                System.err.println("Caught TupleSpaceException");
        }
        _groupCounter++;
    }

    private void sleep (int seconds_) {
        String methodName = CLASSNAME + ".sleep()";
        Debug.proc(methodName, "enter...");
        try {
            System.err.println("Sleeping...");
            // The product is an int. 30 seconds becomes 30000 ms.
            Thread.sleep(seconds_ * 1000);
            System.err.println("Awake again");
        } catch (InterruptedException ie) {
            System.err.println("Caught interupt: exiting sleep early");
        }
    }

    /**
     * main -- for testing purposes only,
     * or if you want to launch just one test.
     */
    public static void main(String[] argv_) {
        //-----
        // calc iteration and flavor
        //-----
        String testName = CLASSNAME;
        String methodName = testName + ".main()";
        int iteration = 0;
        int flavor = 0;

        //-------
        // put the main in a try block, so we can catch
        // any exceptions without destroying the world.
        //-------
        try {
            //-----
            // get an instance of ourself, so we can continue on processing.
            //-----
            TSTestCheckPoint test = new TSTestCheckPoint (argv_, iteration, flavor);

            //-----
            // figure out our tuple space.
            //-----
            String spaceName = "my space";

            test.init(spaceName);

            //-----
            // all done w/ setup
            // let's go run he dag gone test, and then block for it to finish
            //-----
            Thread t = test.start();
            t.join();

            // done, ready to exit
        } catch (Exception e) {
            // all done
            dout(0, methodName + ": Exception in main:" + e.getMessage());
        }
    }


}
