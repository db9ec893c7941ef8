package com.ibm.tspaces;

import java.util.Vector;

/**
 * A transaction over one or more spaces.  Between beginTrans and
 * commitTrans (or abortTrans) every operation on a member space is part of
 * the transaction: its changes are seen by others only after the commit,
 * and an abort undoes them.  A space may be added before or after
 * beginTrans; the object can be begun again after a commit or an abort.
 * When the member spaces are on more than one server the commit and abort
 * go to every server as a distributed commit or abort.
 * <p>
 * A take or read that the server picks as the victim of a lock deadlock
 * throws TransactionDeadlockException; the transaction is then aborted on
 * the server and may be retried.
 */
public class Transaction
{
  /**
   * Shared by every Transaction object. It is only incremented inside the class-locked
   * newTransNumber, so no two transactions in this JVM get the same client id.
   */
  private static int _transCounter = 0;

  /** the member spaces */
  private Vector  _spaces = new Vector();
  /** the connections the current transaction was begun on */
  private Vector  _begun = new Vector();
  private String  _clientID = null;
  private boolean _active = false;

  public Transaction()
  {
  }

  /**
   * Add a space to the transaction; when the transaction has begun the
   * space joins it at once.
   */
  public synchronized void addTupleSpace(TupleSpace ts_) throws TupleSpaceException
  {
    // Adding the same space twice keeps one entry, but the lines below still run.
    if (!_spaces.contains(ts_))
      _spaces.addElement(ts_);
    // A space serves the transaction it was added to last. Every command it sends carries this
    // transaction's id while the transaction is active.
    ts_._transaction = this;
    if (_active)
      begin(ts_);
  }

  /**
   * Begin the transaction on the servers of the member spaces.
   */
  public synchronized void beginTrans() throws TupleSpaceException
  {
    // A fresh id on every begin, e.g. "Transaction-1" and then "Transaction-2", so the server
    // never treats a restarted transaction as the old one.
    _clientID = "Transaction-" + newTransNumber();
    // Cleared so that begin() sends BeginTrans again on each connection.
    _begun.removeAllElements();
    _active = true;
    for (int i = 0; i < _spaces.size(); i++)
      begin((TupleSpace)_spaces.elementAt(i));
  }

  /**
   * Make the changes of the transaction permanent.
   */
  public synchronized void commitTrans() throws TupleSpaceException
  {
    end("CommitTrans", "DistributedCommitTrans");
  }

  /**
   * Undo the changes of the transaction.
   */
  public synchronized void abortTrans() throws TupleSpaceException
  {
    end("AbortTrans", "DistributedAbortTrans");
  }

  boolean isActive()
  {
    return _active;
  }

  String getClientID()
  {
    return _clientID;
  }

  private static synchronized int newTransNumber()
  {
    return ++_transCounter;
  }

  /**
   * Send BeginTrans on the connection of the space, once per connection.
   */
  private void begin(TupleSpace ts_) throws TupleSpaceException
  {
    // Connections are compared by identity. Spaces sharing one connection send BeginTrans once,
    // under the name of the first space, and that name is used again at commit or abort.
    TSCmd cmd = ts_.getTSCmd();
    for (int i = 0; i < _begun.size(); i++)
      if (((Object[])_begun.elementAt(i))[0] == cmd)
        return;
    cmd.command(ts_.getName(), "BeginTrans", new Tuple(), _clientID, 2);
    _begun.addElement(new Object[] {cmd, ts_.getName()});
  }

  /**
   * Commit or abort on every connection of the transaction.
   */
  private void end(String cmdName_, String distributedCmdName_) throws TupleSpaceException
  {
    // A commit or abort on a transaction that is not active does nothing.
    if (!_active)
      return;
    // Cleared before anything is sent, so the transaction is inactive even if a send below fails.
    _active = false;
    // Distinct server ids. Two connections to the same server count once.
    Tuple servers = new Tuple();
    for (int i = 0; i < _begun.size(); i++)
    {
      String id = ((TSCmd)((Object[])_begun.elementAt(i))[0]).getServerInfo().getServerID();
      boolean known = false;
      for (int j = 0; j < servers.numberOfFields(); j++)
        known |= id.equals(servers.getField(j).getValue());
      if (!known)
        servers.add(id);
    }
    // Only when more than one server takes part does each connection get the distributed command,
    // which carries the list of all servers.
    boolean distributed = servers.numberOfFields() > 1;
    TupleSpaceException failure = null;
    for (int i = 0; i < _begun.size(); i++)
    {
      Object[] begun = (Object[])_begun.elementAt(i);
      try
      {
        if (distributed)
          ((TSCmd)begun[0]).command((String)begun[1], distributedCmdName_, servers, _clientID, 0);
        else
          ((TSCmd)begun[0]).command((String)begun[1], cmdName_, new Tuple(), _clientID, 0);
      }
      catch (TupleSpaceException tse)
      {
        // The loop goes on so that every connection gets the command. Only the last failure is
        // thrown.
        failure = tse;
      }
    }
    // Cleared even after a failure, so the next beginTrans starts clean.
    _begun.removeAllElements();
    if (failure != null)
      throw failure;
  }
}
