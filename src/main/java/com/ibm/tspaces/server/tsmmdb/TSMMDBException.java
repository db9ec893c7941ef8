/*
 * Carries a message key, optional message arguments and an optional chained cause up to
 * TSDBException, which handles them. Constructors with one to five loose arguments pack them into
 * an Object array and delegate to the key-and-array form.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.server.TSDBException;

///////////////////////////////////////////////////
// Generic exception class for tsmmdb
///////////////////////////////////////////////////
public class TSMMDBException extends TSDBException
{

  public TSMMDBException(String msgKey_)
  {
    super(msgKey_);
  }

  /**
   * Overload choice matters here. A Throwable second argument selects this chaining form and an
   * Object[] selects the array form. Any other object lands in the one-argument form, as
   * TSIndexQuery's IndexNotFound error does with the index name.
   */
  public TSMMDBException(String key, Throwable prev)
  {
    super(key,prev);
  }


   /** Constructor for messages with arguments
   *  @param key message identification key
   *  @param args message arguments
   *  @param prev chained exception 
   */

  public TSMMDBException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }
  
  public TSMMDBException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public TSMMDBException(String msgKey_, Object msgArg1)
  {
    this(msgKey_, new Object[] {msgArg1});
  }

  public TSMMDBException(String msgKey_, Object msgArg1, Object msgArg2)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2});
  }

  public TSMMDBException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3});
  }

  public TSMMDBException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4});
  }

  public TSMMDBException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4, Object msgArg5)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4, msgArg5});
  }
}
