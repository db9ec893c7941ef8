package com.ibm.tspaces.server.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * <p>
 * Deque supplies a double ended queue mechanism. The Deque object is
 * implemented using a list, thus the maximum capacity is bounded by the
 * amount of free memory available.
 * <p>
 * Elements are inserted into or removed from the three regions
 * of the Deque referred to, respectively, as the front, the
 * middle or the rear.
 */
public class Deque {
    /*
     * We maintain a doubly-linked list via a classical sentinel/dummy.
     * This results in a very clean linked list with no special cases
     * for insertion and deletion in the list.
     */

    private Cell dummy;
    private int _size = 0;

    /**
     * Iterator over the cells that starts at a given cell. The end position is the sentinel
     * itself, so deref on end() throws.
     */
    public class ForwardIter implements ForwardIterator {
	private Cell c;

	ForwardIter( Cell cell ) {
	    c = cell;
	}

	/**
	 * Advances in place and also returns a fresh iterator at the new cell. It throws once the walk
	 * wraps back round to the first element, which is the cell after the sentinel.
	 */
	public ForwardIterator increment() {
	    c = c.next;
	    if ( c == dummy.next ) {
		throw new NoSuchElementException( "no more elements" );
	    }
	    return new ForwardIter( c );
	}

	/**
	 * The sentinel stands for the end position and holds no element.
	 */
	public Object deref() {
	    if ( c == dummy ) {
		throw new NoSuchElementException( "no more elements" );
	    }
	    return c.obj;
	}

	/**
	 * Stores replace in the current cell and returns the value it held before.
	 */
	public Object deref( Object replace ) {
	    Object tmp;

	    if ( c == dummy ) {
		throw new NoSuchElementException( "no more elements" );
	    }
	    tmp = c.obj;
	    c.obj = replace;
	    return tmp;
	}

	/**
	 * Two iterators compare equal when they sit at the same cell.
	 */
	public boolean equals( ForwardIterator other ) {
	    if ( other instanceof ForwardIter ) {
		ForwardIter other_fi = (ForwardIter) other;
		if ( other_fi.c == c ) {
		    return true;
		}
		else
		    return false;

	    }
	    else {
		return false;
	    }
	}
    }

    /**
     *  Enumeration of the elements present in the deque
     */
    class DequeRefIter implements Enumeration {
	/**
	 *  dummy is a reference to the dummy
	 */
	private Cell _dummy;
	/**
	 *  Current is a reference to the current element in the deque
	 */
	private Cell current;
	/**
	 *  true once the last element has been returned, else false.
	 */
	private boolean flagerr;

	/**
	 *  Constructs a new DequeRefIter with a
	 *  reference to the dummy element
	 *
	 *  @param  cell  the dummy in the deque.
	 */
	DequeRefIter( Cell cell ) {
	    // The walk starts after the sentinel and stops on reaching it again. On an empty deque
	    // hasMoreElements is false at once.
	    _dummy = cell;
	    current = _dummy.next;
	    flagerr = false;
	}

	/**
	 *
	 *  @return  true if more element are still present, else false.
	 */
	public boolean hasMoreElements() {
	    return current != _dummy;
	}

	/**
	 *
	 *  @return  The object referenced by current
	 */
	public Object nextElement() {
	    Object obj;

	    // Set after the last element is handed out, so a further call throws instead of returning
	    // the sentinel's null.
	    if ( flagerr ) {
		throw new NoSuchElementException( "no more elements" );
	    }
	    obj = current.obj;
	    current = current.next;
	    if ( current == _dummy ) {
		flagerr = true;
	    }
	    return obj;
	}
    }

    /**
     *  Enumaration reference to the cell object of the
     *  deque
     */
    private class CellRefIter implements Enumeration {
	/**
	 *  ddummy reference to the dummy
	 */
	private Cell _ddummy;
	/**
	 *  current is a reference to the current element
	 */
	private Cell _current;
	/**
	 *  flagerr true once the last cell has been returned, else false
	 */
	private boolean _flagerr;

	/**
	 *  Constructs a new CellRefIter object with a
	 *  reference to the dummy element
	 *
	 *  @param  cell  the dummy.
	 */
	CellRefIter( Cell cell ) {
	    // Same walk as DequeRefIter, but it yields Cell objects so that callers can unlink a cell
	    // in place.
	    _ddummy = cell;
	    _current = _ddummy.next;
	    _flagerr = false;
	}

	/**
	 *
	 *  @return  true if more elements are still present, else false.
	 */
	public boolean hasMoreElements() {
	    return _current != _ddummy;
	}

	/**
	 *
	 *  @return  the reference to the object referenced by current.
	 */
	public Object nextElement() {
	    if ( _flagerr ) {
		throw new NoSuchElementException( "no more elements" );
	    }
	    // The cell is returned before anything can unlink it. _current has already moved past it,
	    // so removing the returned cell does not break the walk.
	    Cell cobj = _current;
	    _current = _current.next;
	    if ( _current == _ddummy ) {
		_flagerr = true;
	    }
	    return cobj;
	}
    }

    /**
     *  Constructs a new Deque object
     */
    public Deque() {
	// The sentinel points to itself in both directions. An empty deque is exactly dummy.next ==
	// dummy, so no link is ever null.
	dummy = new Cell();
	dummy.prev = dummy;
	dummy.next = dummy;
    }

    /**
     *
     *  @return  Enumeration of the elements present in the deque
     */
    public synchronized Enumeration elements() {
	return new DequeRefIter( dummy );
    }

    public synchronized ForwardIterator begin() {
	// On an empty deque head() is the sentinel, so begin() and end() both refer to it.
	return new ForwardIter( head() );
    }

    public synchronized ForwardIterator end() {
	return new ForwardIter( dummy );
    }

    /** Check to see if deque is empty
     *@return true                    The deque object is empty.
     *@return false                   The deque is not empty.
     */

    public boolean isEmpty() {
	// Not synchronized; it reads one link without taking the lock.
	return ( head() == dummy );
    }

    /** Return size of deque object
     *
     *@return int                      Number of elements in the deque
     */
    public int size() {
	// Not synchronized; _size is changed only by insert_head, insert_tail, removeCell and the
	// middle branch of insertElementAt.
	return _size;
    }

    /** 	
     *<br>Description: Insert object at the end of deque.
     *<br>			   The deque will increase in size by one.
     *@parm  obj                       The object to be inserted into the
     *                                 the deque.
     */
    public synchronized void insertElement( Object obj ) {
	insert_tail( obj );
    }

    /** 	
     *<br>Description: Return the first element in the deque.<br>
     *                 Does not remove element from deque.<br>
     *                 The deque will be unchanged.<br>
     *@return Object                   The first element in deque
     */

    public synchronized Object firstElement() {
	// On an empty deque head() is the sentinel, so this returns null instead of throwing.
	return head().obj;
    }
    /** 
     * Return the last element in the deque.<br>
     * Does not remove element from deque.<br>
     * The deque will be unchanged.<br>
     *@return Object     The last element in the deque.
     */

    public synchronized Object lastElement() {
	// Like firstElement, this returns the sentinel's null on an empty deque.
	return tail().obj;
    }
    /** 	
     *<br>Description: Return element at position index <br>
     * in the deque without removing it.<br>
     * The deque will be unchanged.<br>
     *@return Object     The element at position index.
     */

    public synchronized Object elementAt( int i ) {
	Cell c;

	// Index checks are left to celementAt. An out-of-range index may return the head or tail, or
	// throw.
	c = celementAt( i );
	return c.obj;
    }

    /** 	
     *<br>Description: Find the first occurence of object in the deque.<br>
     *                 The deque will be unchanged.<br>
     *<br>Usage      : Use equals semantics when comparing
     *                 elements in the deque.
     *@param obj       The object to match.
     *@return int      The index of the element matched with obj, if obj
     *                 not found return -1.
     */

    public synchronized int indexOf( Object obj ) {
	int index = 0;
	Object o;
	Enumeration e;

	if ( isEmpty() ) {
	    return -1;

	}
	e = elements();
	while ( e.hasMoreElements() ) {
	    o = e.nextElement();
	    // A null element here throws NullPointerException, because equals is called on the stored
	    // object.
	    if ( o.equals( obj ) ) {
		return index;
	    }
	    index++;
	}
	return -1;
    }
    /** 	
     *<br>Description: Clear out entire deque.<br>
     *                 Equivalent to <br>
     *                 while(!isEmpty())<br>
     *                    ds.remove();
     */

    public synchronized void removeAllElements() {
	while ( !isEmpty() ) {
	    remove_head();
	}
    }

    /** 	
     *<br>Description: Replace element at position index with new obj.<br>
     *                 The obj at position index is lost.<br>
     *                 No checking is done on type of obj in deque.<br>
     *@param obj       The object to replace element at position index.
     */

    public synchronized void setElementAt( Object obj, int i ) {
	// The valid range is 0 to size()-1. On an empty deque every index throws.
	if ( i >= 0 && i <= size() - 1 ) {
	    Cell c = celementAt( i );
	    c.obj = obj;
	}
        else
            throw new ArrayIndexOutOfBoundsException("index "+i);

    }

    /** 	
     *<br>Description: Insert object at position index.<br>
     *                 The deque will increase in size by one.<br>
     *                 There is no checking on the type of object<br>
     *                 that is inserted at position index.
     *@param  obj      The object to be inserted at position index.
     *@param  i        The position index where object will be inserted.
     */
    public synchronized void insertElementAt( Object obj, int i ) {
	Cell newc;
	Cell next;
	Cell prev;
	Object o;

	// Only existing positions are accepted. Appending at index size() throws, so use insert_tail
	// for that.
	if ( i >= 0 && i <= size() - 1 ) {
	    if ( i == 0 ) {
		insert_head( obj );
	    }
	    else {
		// For the last position, the old tail is taken off, the new object appended, and the old
		// tail put back. The new object ends up at index i, just before the old tail.
		if ( i == size() - 1 ) {
		    o = remove_tail();
		    insert_tail( obj );
		    insert_tail( o );
		}
		else {
		    newc = new Cell( obj );

		    // Splices the new cell in just before the cell now at i, so the new object takes index
		    // i. Example: inserting X at 1 into [A,B,C] gives [A,X,B,C].
		    next = celementAt( i );
		    prev = next.prev;
		    prev.next = newc;
		    next.prev = newc;
		    newc.prev = prev;
		    newc.next = next;
		    // The splice is done by hand here, so the size must be bumped by hand too.
		    _size = _size + 1;
		}
	    }
        }
        else
          throw new ArrayIndexOutOfBoundsException("index "+i);

    }

    /** 	
     *<br>Description: Remove element at position index.<br>
     *                 The deque will decrease in size by one.<br>
     *                 There is no checking on the type of object<br>
     *                 that is removed at position index.
     *@param  i        The position index where object will be removed.
     */

    public synchronized void removeElementAt( int i ) {
	Cell c;

	if ( i >= 0 && i <= ( size() - 1 ) ) {
	    if ( i == 0 ) {
		remove_head();
	    }
	    else if ( i == size() - 1 ) {
		remove_tail();
	    }
	    else {
		c = celementAt( i );
		removeCell( c );
	    }
        }
        else
          throw new ArrayIndexOutOfBoundsException("index "+i);

    }

    /** 	
     *<br>Description: Remove object from deque.<br>
     *                 The deque object will decrease in size by one.
     *@param  obj      The object to be removed.
     *@return boolean  true if obj found and then removed, else return
     *                 false.
     */

    public synchronized boolean removeElement( Object obj ) {
	Cell c;
	int i = 0;
	Enumeration e;

	if ( isEmpty() ) {
	    return false;

	}

	e = celements();
	while ( e.hasMoreElements() ) {
	    c = (Cell) e.nextElement();
	    // Unlike indexOf, equals is called on the argument, so a null obj throws but null elements
	    // are skipped.
	    if ( obj.equals( c.obj ) ) {
		if ( i == 0 ) {
		    remove_head();
		}
		else if ( i == size() - 1 ) {
		    remove_tail();
		}
		else {
		    // All three branches end up unlinking cell c, through removeCell.
		    removeCell( c );
		}
		return true;
	    }
	    i++;
	}
	return false;
    }

    /**
     *  To clone the deque.
     *
     *  @return  New copy of deque.
     */
    public synchronized Object clone() {
	Deque cl = new Deque();

	if ( !isEmpty() ) {
	    Enumeration e = elements();
	    while ( e.hasMoreElements() ) {
		// Only the element references are copied into the new deque; the elements themselves are
		// shared.
		cl.insert( e.nextElement() );
	    }
	}
	return cl;
    }

    /**
     *  To print the deque.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer( 1000 );
	StringBuffer represent = new StringBuffer( 1000 );
	Enumeration e;
	int length = 0;

	sb.append( getName() );
	e = elements();
	while ( e.hasMoreElements() ) {
	    if ( length != 0 ) {
		represent.append( ", " );
	    }
	    length++;
	    // A null element throws NullPointerException here.
	    represent.append( e.nextElement().toString() );
	}
	sb.append( "[length=" ).append( length ).append( ", contents={ " );
	sb.append( represent.toString() ).append( " }, empty=" ).append( isEmpty() ).append( "]" );
	return sb.toString();
    }

    private synchronized Enumeration celements() {
	return new CellRefIter( dummy );
    }

    private Cell head() {
	return dummy.next;
    }

    private Cell tail() {
	return dummy.prev;
    }

    /**
     *  To insert an object at the top of the deque
     *
     *  @param  obj  the object to be inserted.
     */
    public synchronized void insert_head( Object obj ) {
	Cell tmp = new Cell( obj );

	// All four links are set from the current head before dummy.next is overwritten. Once
	// dummy.next changes, head() refers to the new cell.
	tmp.next = head();
	tmp.prev = head().prev;
	head().prev = tmp;
	dummy.next = tmp;
	_size++;
    }

    /**
     *  To insert an object at the bottom of the deque.
     *
     *  @param  obj  the object to be inserted.
     */
    public synchronized void insert_tail( Object obj ) {
	Cell tmp;

	tmp = new Cell( obj );

	// tail().next is always the sentinel, so the new cell links back to it and stays the last
	// cell.
	tmp.next = tail().next;
	tmp.prev = tail();
	tail().next = tmp;
	dummy.prev = tmp;
	_size++;
    }

    /**
     *  Removes an object from the top of the deque.
     *
     *  @return  the first object in the deque.
     */
    public synchronized Object remove_head() {
	Cell c;
	Object obj;

	if ( isEmpty() ) {
	    throw new NoSuchElementException( "List is empty" );
	}
	c = head();
	obj = c.obj;
	// The cell's own links are left as they were. An iterator holding this cell can still step off
	// it.
	removeCell( c );
	return obj;
    }

    /**
     *  To remove an object at the bottom of the deque
     *
     *  @return  object at the bottom of the list
     */
    public synchronized Object remove_tail() {
	Cell c;
	Object obj;

	if ( isEmpty() ) {
	    throw new NoSuchElementException( "List is empty" );
	}
	c = tail();
	obj = c.obj;
	removeCell( c );
	return obj;
    }


    /**
     *  To insert an object at the bottom of the deque
     *
     *  @param  obj  the object to be inserted
     */
    public synchronized void insert( Object obj ) {
	insert_tail( obj );
    }

    /**
     *
     *  @param  obj  insert the obj at the last of the deque
     */
    public synchronized void addElement( Object obj ) {
	insert_tail( obj );
    }


    /**
     *  To remove the object on the top of the deque
     *
     *  @return  the first object in the deque
     */
    public synchronized Object remove() {
	return remove_head();
    }


    /**
     *
     *  @return  true if the deque is empty, else false
     */
    public boolean is_empty() {
	return isEmpty();
    }

    /**
     *  Unlinks the specified cell from the deque
     */
    private void removeCell( Cell c ) {
	// Callers must pass a live cell that is not the sentinel. Unlinking the sentinel would break
	// the list.
	c.next.prev = c.prev;
	c.prev.next = c.next;
	_size--;
    }

    private Cell celementAt( int i ) {
	Cell c;
	int index = 1;


	// Index 0 and size()-1 are answered at once. An empty deque with i == -1 matches size()-1 and
	// returns the sentinel.
	if ( i == 0 ) {
	    return head();
	}
	if ( i == size() - 1 ) {
	    return tail();
	}
	if ( isEmpty() ) {
	    throw new NoSuchElementException( "list empty" );
	}
	Enumeration e = celements();
	// Skips index 0, because the counter starts at 1.
	e.nextElement();
	while ( e.hasMoreElements() ) {
	    c = (Cell) e.nextElement();
	    if ( index == i ) {
		return c;
	    }
	    index++;
	}
        // Reached when i is negative or past the end.
        throw new ArrayIndexOutOfBoundsException("index "+i);

    }

    /**
     *  Returns the name of the deque
     */
    private String getName() {
	return "Deque";
    }
}
