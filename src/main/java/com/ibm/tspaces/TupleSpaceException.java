package com.ibm.tspaces;

/**
 * The exception thrown by the tuple space operations. The message is
 * looked up by key in the bundle com.ibm.tspaces.ExceptionMsgs and
 * formatted with the arguments.
 *
 * @see com.ibm.tspaces.TSBaseException
 */
public class TupleSpaceException extends TSBaseException
{
  static final long serialVersionUID = -3262617440406101371L;

  /**
  * @param key the message identifier
  */
  public TupleSpaceException(String key)
  {
    super(key);
  }

  /**
  * @param key  the message identifier
  * @param args the message parameters
  */
  public TupleSpaceException(String key, Object[] args)
  {
    super(key, args);
  }

  /**
  * @param key  the message identifier
  * @param prev the previous exception
  */
  public TupleSpaceException(String key, Throwable prev)
  {
    super(key, prev);
  }

  /**
  * @param key  the message identifier
  * @param args the message parameters
  * @param prev the previous exception
  */
  public TupleSpaceException(String key, Object[] args, Throwable prev)
  {
    super(key, args, prev);
  }

  /**
  * @param key  the message identifier
  * @param arg1 the message parameter
  */
  public TupleSpaceException(String key, Object arg1)
  {
    // A Throwable argument picks the (String, Throwable) constructor and becomes the previous
    // exception, not a message parameter. Cast it to Object to format it instead.
    this(key, new Object[] {arg1});
  }

  public TupleSpaceException(String key, Object arg1, Object arg2)
  {
    // The two values become message parameters 0 and 1, as createSpace does with the space name
    // and the server id.
    this(key, new Object[] {arg1, arg2});
  }
}
