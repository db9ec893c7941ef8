/*
 * Offers the same constructor set as TSMMDBException, each passing straight to the matching parent
 * form, so it is still a TSMMDBException. Its separate type lets TSIndexQuery.apply catch an index
 * failure while opening a scan block and return an empty result instead of failing.
 */
package com.ibm.tspaces.server.tsmmdb;

public class TSMMDBIndexException extends TSMMDBException
{
  public TSMMDBIndexException(String msgKey_) { super(msgKey_); }

  public TSMMDBIndexException(String key, Throwable prev)
  {
    super(key,prev);
  }

  public TSMMDBIndexException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }

  public TSMMDBIndexException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  /**
   * Wraps the one argument in a one-element array, as the other loose-argument forms do with two
   * to five arguments.
   */
  public TSMMDBIndexException(String msgKey_, Object msgArg1)
  {
    this(msgKey_, new Object[] {msgArg1});
  }

  public TSMMDBIndexException(String msgKey_, Object msgArg1, Object msgArg2)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2});
  }

  public TSMMDBIndexException(String msgKey_, Object msgArg1, Object msgArg2,
			      Object msgArg3)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3});
  }

  public TSMMDBIndexException(String msgKey_, Object msgArg1, Object msgArg2,
			      Object msgArg3, Object msgArg4)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4});
  }

  public TSMMDBIndexException(String msgKey_, Object msgArg1, Object msgArg2,
			      Object msgArg3, Object msgArg4, Object msgArg5)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4, msgArg5});
  }
}
