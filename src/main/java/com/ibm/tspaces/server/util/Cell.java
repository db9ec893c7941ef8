package com.ibm.tspaces.server.util;

/** a simple class to be used as a cell in a doubly linked list of objects */
class Cell {
    /**
     * Links are public and set by the list owner; the constructors leave both ends null.
     */
    public Cell prev;
    public Cell next      = null;
    public Object obj;

    /** Cell constructor (does not set the 'next' pointer) */
    Cell() { prev=null; obj=null; }

    /** Cell constructor (set to the given 'item', does not set the 'next' pointer) */
    Cell(Object item) { prev=null; obj=item; }
}
