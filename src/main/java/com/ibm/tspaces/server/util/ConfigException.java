package com.ibm.tspaces.server.util;

import com.ibm.tspaces.server.TSServerException;

/**
 * Exception thrown while the server configuration is read.
 */
public class ConfigException extends TSServerException
{
  public ConfigException(String msgKey_)
  {
    super(msgKey_);
  }

  public ConfigException(String key, Throwable prev)
  {
    super(key,prev);
  }

  /** Constructor for messages with arguments
   *  @param key message identification key
   *  @param args message arguments
   *  @param prev chained exception
   */
  public ConfigException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }

  public ConfigException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public ConfigException(String msgKey_, Object msgArg1)
  {
    // Wraps the single argument in an array for the message-parameters constructor.
    this(msgKey_, new Object[] {msgArg1});
  }

  public ConfigException(String msgKey_, Object msgArg1, Object msgArg2)
  {
    // Same for two arguments, kept in the given order.
    this(msgKey_, new Object[] {msgArg1, msgArg2});
  }
}
