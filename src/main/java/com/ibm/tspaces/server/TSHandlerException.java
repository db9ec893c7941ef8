package com.ibm.tspaces.server;

/**
 * Exception thrown by a command handler (TSHandler).
 */
public class TSHandlerException extends TSServerException
{
  /**
   * Key with a chained cause, and no message arguments.
   */
  public TSHandlerException(String key, Throwable prev)
  {
    super(key,prev);
  }

  /** Constructor for messages with arguments
   *  @param key message identification key
   *  @param args message arguments
   *  @param prev chained exception
   */
  public TSHandlerException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }

  public TSHandlerException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  /**
   * These shortcuts put one to three message arguments into the parameter array in the order
   * given.
   */
  public TSHandlerException(String msgKey_, Object msgArg1)
  {
    this(msgKey_, new Object[] {msgArg1});
  }

  public TSHandlerException(String msgKey_, Object msgArg1, Object msgArg2)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2});
  }

  public TSHandlerException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3});
  }
}
