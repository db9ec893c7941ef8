package com.ibm.tspaces.server;

/**
 * Exception thrown while a registration key file is created or checked.
 */
public class RegistrationException extends TSServerException
{
  public RegistrationException(String msgKey_)
  {
    super(msgKey_);
  }

  public RegistrationException(String key, Throwable prev)
  {
    super(key,prev);
  }

  /** Constructor for messages with arguments
   *  @param key message identification key
   *  @param args message arguments
   *  @param prev chained exception
   */
  public RegistrationException(String key, Object[] args, Throwable prev)
  {
    super(key,args,prev);
  }

  public RegistrationException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public RegistrationException(String msgKey_, Object msgArg1)
  {
    this(msgKey_, new Object[] {msgArg1});
  }

  public RegistrationException(String msgKey_, Object msgArg1, Object msgArg2)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2});
  }

  public RegistrationException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3});
  }

  public RegistrationException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4});
  }

  public RegistrationException(String msgKey_, Object msgArg1, Object msgArg2, Object msgArg3, Object msgArg4, Object msgArg5)
  {
    this(msgKey_, new Object[] {msgArg1, msgArg2, msgArg3, msgArg4, msgArg5});
  }
}
