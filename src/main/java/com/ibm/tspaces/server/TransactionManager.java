package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.server.console.StatusManager;
import com.ibm.tspaces.server.tsmmdb.LockManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The transaction manager of the server. Every command runs in a
 * transaction, keyed by its client id (client id + "." + connection number,
 * see TSDispatch). The client id "ignore client id" means no transaction.
 *
 * The databases call writeUndoRecord and writeLogRecord for each change made
 * inside a transaction. commitTrans keeps the changes: the log records of
 * persistent spaces go to the Checkpointer's log, and each database touched
 * cleans up the transaction (releases its locks, wakes its waiters).
 * abortTrans replays the undo records in reverse order through
 * TSDBInterface.undo and then cleans up the same way.
 *
 * A transaction over spaces on several servers is driven by the client:
 * it sends DistributedPrepareTrans to each server, then
 * DistributedCommitTrans (or DistributedAbortTrans) with the list of servers
 * to each server; each server then commits (or aborts) its part.
 *
 * None of the methods throws a checked exception.
 *
 * @see TransactionRecord
 * @see TSDispatch
 */
public class TransactionManager implements TSLogTypes {

  /** The client id that means "no transaction" */
  private static final String NO_TRANSACTION = "ignore client id";

  /** client id -> TransactionRecord of the open transactions */
  private Hashtable _transactions = new Hashtable();

  /** last transaction number given */
  private int _lastTransID = 0;

  private static final String _className = "com.ibm.tspaces.server.TransactionManager";
  private static final TSLogger _log = TSLogger.getLogger();

  public TransactionManager() {
  }

  /**
   * Begins a transaction for the client id; when one is already open for it,
   * that one is returned (a space that joins a running transaction sends
   * BeginTrans again).
   */
  public synchronized TransactionRecord beginTrans(String clientID_) {
    // The same client id gets the same record. Only a new transaction takes the next number,
    // starting at 1.
    TransactionRecord tr = (TransactionRecord)_transactions.get(clientID_);
    if (tr == null) {
      tr = new TransactionRecord(clientID_, ++_lastTransID);
      _transactions.put(clientID_, tr);
      if (TSLogger.traceOn)
        _log.text(TS_TRANS | TS_LOW, _className, "beginTrans", "Begin " + tr);
    }
    return tr;
  }

  /** The open transaction of the client id, or null */
  public TransactionRecord getTransRecord(String clientID_) {
    // Hashtable.get(null) throws, so a null id is answered here.
    if (clientID_ == null)
      return null;
    // Not synchronized: Hashtable.get locks by itself.
    return (TransactionRecord)_transactions.get(clientID_);
  }

  /**
   * Commits the transaction: the changes are kept and each database touched
   * releases the transaction's locks.
   * @return the transaction number, or -1 when the transaction is unknown
   *   or has already ended
   */
  public int commitTrans(TransactionRecord tr_) {
    // end removes the record under the lock, so of a commit and an abort racing on one record only
    // one runs; the other gets -1.
    if (!end(tr_))
      return -1;
    if (TSLogger.traceOn)
      _log.text(TS_TRANS | TS_LOW, _className, "commitTrans", "Commit " + tr_);

    // keep the log records of the persistent spaces for restore
    Checkpointer cp = (Checkpointer)TSReference.getRef(Checkpointer.class);
    // Without a Checkpointer, the changes are kept in memory but nothing is logged.
    if (cp != null) {
      Vector dbs = tr_.getDBs();
      Vector records = tr_.getLogRecords();
      for (int d = 0; d < dbs.size(); d++) {
        TSDBInterface db = (TSDBInterface)dbs.elementAt(d);
        // Only persistent spaces are logged, one database at a time, each in recording order.
        if (!isPersistent(db))
          continue;
        for (int i = 0; i < records.size(); i++) {
          Object[] rec = (Object[])records.elementAt(i);
          if (rec[0] == db)
            cp.log(db.getSpace(), (SuperTuple)rec[1]);
        }
      }
    }
    // The locks are released only after the changes are logged.
    cleanup(tr_);
    StatusManager sm = (StatusManager)TSReference.getRef(StatusManager.class);
    if (sm != null)
      sm.incrementTransaction();
    return tr_.getTransID();
  }

  /** Commits the open transaction of the client id; -1 if there is none */
  public int commitTrans(String clientID_) {
    return commitTrans(getTransRecord(clientID_));
  }

  /**
   * Aborts the transaction: the undo records are replayed in reverse order
   * (Tuple("Delete", t) removes a tuple written inside the transaction,
   * Tuple("Write", t) puts back a tuple taken or deleted inside it), then
   * each database touched releases the transaction's locks.
   * @return the transaction number, or -1 when the transaction is unknown
   *   or has already ended
   */
  public int abortTrans(TransactionRecord tr_) {
    if (!end(tr_))
      return -1;
    if (TSLogger.traceOn)
      _log.text(TS_TRANS | TS_LOW, _className, "abortTrans", "Abort " + tr_);

    Vector records = tr_.getUndoRecords();
    // Newest change first, e.g. a write then a take of the same tuple: the take is undone (Write)
    // before the write is undone (Delete).
    for (int i = records.size() - 1; i >= 0; i--) {
      Object[] rec = (Object[])records.elementAt(i);
      TSDBInterface db = (TSDBInterface)rec[0];
      try {
        // A failing undo is logged, and the earlier records are still undone.
        db.undo(db.getSpace(), tr_.getClientID(), (SuperTuple)rec[1]);
      } catch (Exception e) {
        _log.exception(TS_TRANS | TS_LOW, _className, "abortTrans", e);
      }
    }
    cleanup(tr_);
    return tr_.getTransID();
  }

  /** Aborts the open transaction of the client id; -1 if there is none */
  public int abortTrans(String clientID_) {
    return abortTrans(getTransRecord(clientID_));
  }

  /**
   * Phase one of a distributed transaction: votes yes when the transaction
   * is still open here and none of its lock requests was a deadlock victim.
   */
  public boolean processPrepareTrans(TransactionRecord tr_) {
    // The record must be the very one still open for its client id, so an ended or replaced
    // transaction votes no.
    return tr_ != null && _transactions.get(tr_.getClientID()) == tr_ && !tr_.isRollbackOnly();
  }

  /**
   * Phase two of a distributed transaction, commit: commits this server's
   * part. The client sends it to every server of the server list.
   */
  public int distributedCommitTrans(TransactionRecord tr_) {
    if (tr_ != null)
      _log.debug("Distributed commit of " + tr_.getClientID() + " on servers " + tr_.getServerList());
    // Ends like a local commit. No other server is contacted from here.
    return commitTrans(tr_);
  }

  /**
   * Distributed abort: aborts this server's part. The client sends it to
   * every server of the server list.
   */
  public int distributedAbortTrans(TransactionRecord tr_) {
    if (tr_ != null)
      _log.debug("Distributed abort of " + tr_.getClientID() + " on servers " + tr_.getServerList());
    return abortTrans(tr_);
  }

  /**
   * Records how to undo a change made by the transaction of the client id
   * ("Delete" t for a write, "Write" t for a take or delete). Nothing is
   * recorded for "ignore client id" or a client id without transaction.
   */
  public void writeUndoRecord(String clientID_, TSDBInterface db_, String op_, SuperTuple t_) {
    TransactionRecord tr = getTransRecord(clientID_);
    if (tr != null)
      tr.addUndoRecord(db_, op_, t_);
  }

  /**
   * Records a change made by the transaction of the client id ("Write" t or
   * "Delete" t); at commit it goes to the Checkpointer's log of a persistent
   * space, and TSDB.restore replays it through redo.
   */
  public void writeLogRecord(String clientID_, TSDBInterface db_, String op_, SuperTuple t_) {
    TransactionRecord tr = getTransRecord(clientID_);
    if (tr != null)
      tr.addLogRecord(db_, op_, t_);
  }

  /** Removes the record; false when it was not (or no longer) open */
  private synchronized boolean end(TransactionRecord tr_) {
    // The identity check keeps an old record from ending a newer transaction of the same client
    // id.
    if (tr_ == null || _transactions.get(tr_.getClientID()) != tr_)
      return false;
    _transactions.remove(tr_.getClientID());
    return true;
  }

  /** Each database touched releases the transaction's locks and wakes its waiters. */
  private void cleanup(TransactionRecord tr_) {
    Vector dbs = tr_.getDBs();
    for (int i = 0; i < dbs.size(); i++) {
      // A database that fails to clean up is logged, and the others are still cleaned up.
      try {
        ((TSDBInterface)dbs.elementAt(i)).cleanupTransaction(tr_.getClientID());
      } catch (Exception e) {
        _log.exception(TS_TRANS | TS_LOW, _className, "cleanup", e);
      }
    }
    // locks a database did not release (e.g. it was never registered)
    LockManager lm = (LockManager)TSReference.getRef(LockManager.class);
    if (lm != null)
      lm.releaseAll(tr_.getClientID());
  }

  /** True when the space of the database is persistent */
  private static boolean isPersistent(TSDBInterface db_) {
    // An unknown space or any error counts as not persistent, so its records are not logged.
    try {
      TS ts = TS.getTS(db_.getSpace(), NO_TRANSACTION);
      return ts != null && ts.getPersistence();
    } catch (Exception e) {
      return false;
    }
  }

} // TransactionManager
