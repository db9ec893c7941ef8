package com.ibm.tspaces.server.tsmmdb;

/**
 * Thrown by the LockManager to the transaction chosen as the victim of a
 * lock deadlock. Its message key is "LMAborted"; the client turns it into
 * a TransactionDeadlockException.
 */
public class LMAbortedException extends TSMMDBException
{
  public LMAbortedException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_,messageParameters);
  }

  public LMAbortedException(String msgKey_, Object msgArg1)
  {
    // A single message argument is wrapped in a one-element array.
    this(msgKey_, new Object[] {msgArg1});
  }
}
