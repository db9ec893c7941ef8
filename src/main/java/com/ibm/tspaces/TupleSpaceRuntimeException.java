package com.ibm.tspaces;

/**
 * The unchecked exception of the client package.
 */
public class TupleSpaceRuntimeException extends TSBaseRuntimeException
{
  /**
   * Instances are serialized, so this id has to stay fixed for saved or sent copies to read back.
   */
  static final long serialVersionUID = -5113207634925563004L;

  /**
  * @param key  the message identifier
  * @param arg1 the message parameter
  */
  public TupleSpaceRuntimeException(String key, Object arg1)
  {
    // The single argument is wrapped in an array because the base class takes a parameter array.
    super(key, new Object[] {arg1});
  }
}
