package com.ibm.tspaces.server;

/**
 * Exception thrown by a handler factory (TSFactory), e.g. when a handler can not be added.
 */
public class TSFactoryException extends TSServerException
{
  public TSFactoryException(String msgKey_)
  {
    super(msgKey_);
  }

  public TSFactoryException(String key, Throwable prev)
  {
    super(key,prev);
  }

  /** Constructor for messages with arguments
   *  @param key message identification key
   *  @param args message arguments
   *  @param prev chained exception
   */
  public TSFactoryException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }

  public TSFactoryException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public TSFactoryException(String msgKey_, Object msgArg1)
  {
    this(msgKey_, new Object[] {msgArg1});
  }

  public TSFactoryException(String msgKey_, Object msgArg1, Object msgArg2)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2});
  }

  public TSFactoryException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3});
  }

  public TSFactoryException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4});
  }

  public TSFactoryException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4, Object msgArg5)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4, msgArg5});
  }
}
