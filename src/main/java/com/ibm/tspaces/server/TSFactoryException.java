package com.ibm.tspaces.server;

/**
 * Exception thrown by a handler factory (TSFactory), e.g. when a handler can not be added.
 */
public class TSFactoryException extends TSServerException
{
  public TSFactoryException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  /**
   * These shortcuts put one or two message arguments into the parameter array in the order given.
   */
  public TSFactoryException(String msgKey_, Object msgArg1)
  {
    this(msgKey_, new Object[] {msgArg1});
  }

  public TSFactoryException(String msgKey_, Object msgArg1, Object msgArg2)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2});
  }
}
