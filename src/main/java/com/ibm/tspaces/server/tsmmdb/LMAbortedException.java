package com.ibm.tspaces.server.tsmmdb;

/**
 * Thrown by the LockManager to the transaction chosen as the victim of a
 * lock deadlock. Its message key is "LMAborted"; the client turns it into
 * a TransactionDeadlockException.
 */
public class LMAbortedException extends TSMMDBException
{
  /** The message key of a deadlock abort. */
  public static final String KEY = "LMAborted";

  public LMAbortedException()
  {
    super(KEY);
  }

  public LMAbortedException(String msgKey_)
  {
    super(msgKey_);
  }

  public LMAbortedException(String key, Throwable prev)
  {
    super(key,prev);
  }

  /** Constructor for messages with arguments
   *  @param key message identification key
   *  @param args message arguments
   *  @param prev chained exception
   */
  public LMAbortedException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }

  public LMAbortedException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public LMAbortedException(String msgKey_, Object msgArg1)
  {
    this(msgKey_, new Object[] {msgArg1});
  }

  public LMAbortedException(String msgKey_, Object msgArg1, Object msgArg2)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2});
  }

  public LMAbortedException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3});
  }

  public LMAbortedException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4});
  }

  public LMAbortedException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4, Object msgArg5)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4, msgArg5});
  }
}
