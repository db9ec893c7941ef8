package com.ibm.tspaces.server;

/**
 * Generic exception of the tuple space database layer (TSDB and its implementations).
 */
public class TSDBException extends TSServerException
{
  public TSDBException(String msgKey_)
  {
    super(msgKey_);
  }

  public TSDBException(String key, Throwable prev)
  {
    super(key,prev);
  }

  /** Constructor for messages with arguments
   *  @param key message identification key
   *  @param args message arguments
   *  @param prev chained exception
   */
  public TSDBException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }

  public TSDBException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public TSDBException(String msgKey_, Object msgArg1)
  {
    // A single argument is wrapped into a one-element array of message parameters.
    this(msgKey_, new Object[] {msgArg1});
  }
}
