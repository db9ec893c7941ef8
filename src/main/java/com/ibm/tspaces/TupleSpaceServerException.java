package com.ibm.tspaces;

/**
 * An error reported by the server. The server sends it to the client
 * inside the reply Tuple; an exception raised while the server ran the
 * command is kept as the previous exception (key "ServerException").
 */
public class TupleSpaceServerException extends TupleSpaceException
{
  /**
   * The exception travels inside the reply tuple, so the client and the server must share this id
   * or deserialization fails.
   */
  static final long serialVersionUID = -1567339011536580462L;

  /**
  * @param key the message identifier
  */
  public TupleSpaceServerException(String key)
  {
    super(key);
  }

  /**
  * @param key  the message identifier
  * @param arg1 the message parameter
  */
  public TupleSpaceServerException(String key, String arg1)
  {
    super(key, new Object[] {arg1});
  }

  /**
  * @param key  the message identifier
  * @param arg1 the message parameter
  * @param arg2 the message parameter
  */
  public TupleSpaceServerException(String key, String arg1, String arg2)
  {
    super(key, new Object[] {arg1, arg2});
  }

  /**
  * Wrap an exception raised in the server.
  * @param prev the exception
  */
  public TupleSpaceServerException(Throwable prev)
  {
    // The key is always "ServerException"; the server's own exception is kept as the previous
    // exception.
    super("ServerException", prev);
  }
}
