/*
 * Parses the -D, -h and -n options, connects to the named space, reads every tuple with one
 * multiRead and logs the result, then exits with 0. The Runnable side only logs which counter it
 * was built with, and pause only sleeps; main uses neither.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/**
  * Reads all tuples of a space and prints them.
  */
public class ReadGalaxy implements Runnable {

    int _counter=0;

    ReadGalaxy(int counter) {
        _counter=counter;
    }

    public void run()
    {
        try {

            // Counters other than 0 and 1 log nothing here, only the finish line below.
            switch(_counter) {
            case 0:
                Debug.out("Thread 0");
                break;
            case 1:
                Debug.out("Thread 1");
                break;
            }
        } catch(Exception e) {
            Debug.out(0,e);
        }
        Debug.out("run() finished");
    }

    public static void usage() {
        System.out.println("** Command line parameters:");
        System.out.println("**");
        System.out.println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
        System.out.println("**    -h hostname      Host name for server (localhost)");
        System.out.println("**         If -h Local then run with Local server");
        System.out.println("**    -n tsname        Space Name");
    }

    public static void main(String[] argv)
    {
        String tsName="Galaxy";
        String host="localhost";
        try {
            for (int i=0; i<argv.length; i++) {
                // "?" or any unknown argument starting with - prints usage and returns; other
                // unknown words are ignored.
                if (argv[i].equals("?")) {
                    usage();
                    return;
                } else if (argv[i].equals("-D")) {
                        Debug.setDebugOn(true);
                } else if (argv[i].equals("-h")) {
                    // The flag takes the next argument. If -h or -n comes last, indexing past the
                    // end throws, the catch below logs it, and the connection still goes ahead
                    // with the values parsed so far.
                    i++;
                    host=argv[i];
                } else if (argv[i].equals("-n")) {
                    i++;
                    tsName=argv[i];
                } else {
                    if (argv[i].startsWith("-")) {
                        usage();
                        return;
                    }
                }
            }
        } catch(Exception e) {
            Debug.out(e);
        }
        try {
		    System.out.println("Access Space@Server " + tsName + "@" + host);
            TupleSpace ts=new TupleSpace(tsName, host);
		    System.out.println("Start test");

	        // An empty Tuple template matches every tuple, so galaxy wraps the whole space.
	        Tuple galaxy=ts.multiRead(new Tuple());
	        Debug.out(0,galaxy);

	        System.out.println("OK");
	        System.exit(0);

        } catch(Exception e) {
            // On failure no exit call runs, and main simply returns.
            Debug.out(e);
        }
    }

    private static void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }
}
