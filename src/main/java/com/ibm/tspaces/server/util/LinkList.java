package com.ibm.tspaces.server.util;

import java.util.Enumeration;

/**
 * <p>
 * A LinkList represents a linked list built on the Deque implementation.</p>
 */
public class LinkList extends Deque {

  public  boolean contains( Object obj ) {
      Enumeration it;
      it = elements();
      // Matches by reference identity, unlike is_EQ_member, which uses equals.
      while ( it.hasMoreElements() )
          if ( it.nextElement()  == obj )
              return true;
      return false;
  }

  public boolean is_EQ_member(Object obj) {
      Enumeration it;
      it = elements();
      while ( it.hasMoreElements() )
          if ( it.nextElement().equals(obj) )
              return true;
      return false;
  }

  /**
   * To clone the the list
   *
   *   @return Clone of List
   *   <br>Usage - copies the element references into a new list.
   */
  public synchronized Object clone(){
     // Overridden so the copy is a LinkList and not a plain Deque.
     LinkList cl = new LinkList();

     if ( !isEmpty() ) {
      Enumeration e = elements();
      while( e.hasMoreElements() )
          cl.insert( e.nextElement() );
     }

     return cl;
  }

  /**
   * Private, so it does not override Deque.getName, and toString still prints "Deque".
   */
  private String getName(){
    return "List";
  }
}
