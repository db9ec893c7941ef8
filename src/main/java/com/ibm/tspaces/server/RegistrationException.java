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
    // prev is kept as the cause of the exception.
    super(key,prev);
  }
}
