package com.ibm.tspaces.server.util;

//-----------------------------------------------------------------------------
/**
  This class represents a Queue implementation.  It is a bounded circular queue.
*/
//-----------------------------------------------------------------------------
public class Queue {
    /** The _next out. */
    // **** Private Fields
    private int _nextOut = 0;

    /** The _next in. */
    private int _nextIn = 0;

    /** The _slots. */
    private Object [] _slots = null;

    // **** Constructors

    /**
     * Constructs a new Queue object
     */
    public Queue () {
        this ( 20 );
    }

    /**
     * Constructs a new Queue object using the specified capacity size
     *
     * @param capacity_ int
     */
    public Queue (int capacity_) {
        _slots = new Object [capacity_];
    }

    /**
     * Checks to see if the queue is empty
     *
     * @return true if the Queue is empty; false otherwise
     */
    public synchronized boolean isEmpty () {
        // A null in the next-out slot means empty. That is why put drops null objects.
        return _slots[_nextOut] == null;
    }

    /**
     * Gets an object off the queue. Removes it from the queue.
     * If queue is empty, the call will block until an object arrives.
     *
     * @return Object taken from the Queue; null if an exception occurred
     */
    public synchronized Object get () {
        Object obj = null;

        // A full queue is one where the next-in slot is occupied. All capacity slots can be used,
        // with no spare slot kept free.
        try {
            // Block until the next slot holds an object
            while (_slots[_nextOut] == null)
                wait();

            obj = _slots[_nextOut];
            _slots[_nextOut] = null;

            ++_nextOut;
            // Wraps the index back to 0. Example: with capacity 20, it goes 19 -> 0.
            if (_nextOut == _slots.length) _nextOut = 0;

            // notifyAll wakes any waiting producers, now that a slot has been freed.
            notifyAll();
        } catch (Exception e) {
            // An interrupt or other exception lands here, so get returns null and nothing is
            // removed; an interrupt is kept for the caller.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Puts an object on the queue
     *
     * @param obj_ Object to add to the Queue
     */
    public synchronized void put (Object obj_) {
        try {
            // A null is dropped without a word, because a null slot is what marks a slot as empty.
            if (obj_ == null) return;

            // Blocks while the queue is full.
            while (_slots[_nextIn] != null)
                wait();

            _slots[_nextIn] = obj_;
            ++_nextIn;
            if (_nextIn == _slots.length) _nextIn = 0;

            notifyAll();
        } catch (Exception e) {
            // An interrupt leaves the object off the queue; the interrupt is kept for the caller.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Returns the contents of all slots in a String
     *
     * @return String containing the contents of all slots
     */
    public String toString () {
        StringBuffer sb = new StringBuffer( 100 );
        sb.append( getClass().getName() + ":" );
        sb.append( "  NextOut = " + _nextOut + "  NextIn = " + _nextIn + "\n" );
        for (int i = 0; i < _slots.length; i++)
            if (_slots[i] != null)
                sb.append( "    " + i + "  " + _slots[i] + "\n" );
        return sb.toString();
    }

    /**
     * Test main
     *
     * @param args String[]
     */
    public static void main (String[] args) {
    }
}
