/*
 * Compares two tuples by their string forms after logging both; main does nothing.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

/**
 * Simple Clone test.
 *
 *
 */
public class CloneTest {

    public static boolean compare( SuperTuple t1, SuperTuple t2 ) throws TupleSpaceException {
        Debug.out("tuple1=" + t1);

        Debug.out("tuple2=" + t2);

        // Tuples count as equal when their printed text matches.
        return t1.toString().equals( t2.toString() );
    }

    public static void main(String[] argv) {
    }
}
