package com.ibm.tspaces.server.util;

import com.ibm.tspaces.server.TSServerException;

/**
 * Exception thrown by the file store.
 */
public class FileStoreException extends TSServerException
{
  public FileStoreException(String msgKey_)
  {
    super(msgKey_);
  }

  public FileStoreException(String key, Throwable prev)
  {
    super(key,prev);
  }

  /** Constructor for messages with arguments
   *  @param key message identification key
   *  @param args message arguments
   *  @param prev chained exception
   */
  public FileStoreException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }

  public FileStoreException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public FileStoreException(String msgKey_, Object msgArg1)
  {
    // Wraps the single argument in an array for the message-parameters constructor.
    this(msgKey_, new Object[] {msgArg1});
  }
}
