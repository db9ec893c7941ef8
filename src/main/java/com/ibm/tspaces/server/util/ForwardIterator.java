/*
 * Cursor contract that Deque.ForwardIter implements: step forward, read or swap values, compare
 * positions.
 */
package com.ibm.tspaces.server.util;

interface ForwardIterator {
    ForwardIterator increment();

    Object deref();

    Object deref( Object replace );

    boolean equals( ForwardIterator other );
}
