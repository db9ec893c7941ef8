package com.ibm.tspaces.server;

/**
 * Exception thrown while a space is written to or read from its checkpoint.
 */
public class CheckpointException extends TSDBException
{
  public CheckpointException(String msgKey_)
  {
    super(msgKey_);
  }

  public CheckpointException(String key, Throwable prev)
  {
    super(key,prev);
  }

  /** Constructor for messages with arguments
   *  @param key message identification key
   *  @param args message arguments
   *  @param prev chained exception
   */
  public CheckpointException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }

  public CheckpointException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public CheckpointException(String msgKey_, Object msgArg1)
  {
    this(msgKey_, new Object[] {msgArg1});
  }

  public CheckpointException(String msgKey_, Object msgArg1, Object msgArg2)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2});
  }

  public CheckpointException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3});
  }

  public CheckpointException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4});
  }

  public CheckpointException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4, Object msgArg5)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4, msgArg5});
  }
}
