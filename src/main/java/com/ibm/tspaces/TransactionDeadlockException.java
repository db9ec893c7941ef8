package com.ibm.tspaces;

/**
 * Thrown when the server chose this transaction as the victim of a lock
 * deadlock. The caller aborts the transaction and may retry it.
 */
public class TransactionDeadlockException extends TupleSpaceException
{
  static final long serialVersionUID = 2580394512497216907L;

  /**
  * @param key  the message identifier
  * @param prev the previous exception
  */
  public TransactionDeadlockException(String key, Throwable prev)
  {
    // The key selects the message. prev is kept as the earlier exception in the chain.
    super(key, prev);
  }
}
