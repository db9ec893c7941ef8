package com.ibm.tspaces.server;

/**
 * Exception thrown while a space is written to or read from its checkpoint.
 */
public class CheckpointException extends TSDBException
{
  public CheckpointException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public CheckpointException(String msgKey_, Object msgArg1)
  {
    // Wraps a single message argument in a one-element array.
    this(msgKey_, new Object[] {msgArg1});
  }
}
