package com.ibm.tspaces;

/**
 * Thrown when the client can not talk to the server (the connection
 * failed, was closed, or a stream broke).
 */
public class TupleSpaceCommunicationException extends TupleSpaceException
{
  static final long serialVersionUID = 6119488370571367340L;

  /**
  * @param key  the message identifier
  * @param prev the previous exception
  */
  public TupleSpaceCommunicationException(String key, Throwable prev)
  {
    // prev is kept as the cause, such as the IOException of the broken stream.
    super(key, prev);
  }

  /**
  * @param key  the message identifier
  * @param arg1 the message parameter
  */
  public TupleSpaceCommunicationException(String key, String arg1)
  {
    // The single argument becomes message parameter 0.
    super(key, new Object[] {arg1});
  }
}
