package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The server side state of one transaction. It is created by
 * TransactionManager.beginTrans and removed at commit or abort.
 *
 * It holds the client/transaction id, a transaction number, the databases
 * the transaction touched, the undo records (replayed in reverse order at
 * abort), the log (redo) records (kept at commit), the locks held (as
 * LockObjects, kept by the LockManager) and, for a distributed
 * transaction, the list of servers taking part.
 *
 * @see TransactionManager
 * @see com.ibm.tspaces.server.tsmmdb.LockManager
 */
public class TransactionRecord {

  /** client id + "." + connection number */
  private String _clientID;

  /** transaction number, unique in this server */
  private int _transID;

  /** TSDBInterface objects touched by this transaction */
  private Vector _dbs = new Vector(3);

  /** undo records: Object[] {TSDBInterface db, Tuple(String op, SuperTuple t)} */
  private Vector _undoRecords = new Vector();

  /** log records: Object[] {TSDBInterface db, Tuple(String op, SuperTuple t)} */
  private Vector _logRecords = new Vector();

  /** LockObjects of the S and IS locks held */
  private Vector _readLocks = new Vector();

  /** LockObjects of the X and IX locks held */
  private Vector _writeLocks = new Vector();

  /** "host:port" of the servers of a distributed transaction */
  private Vector _serverList = new Vector();

  /** set when a lock request of this transaction was chosen as deadlock victim */
  private boolean _rollbackOnly = false;

  private static final TSLogger _log = TSLogger.getLogger();

  TransactionRecord(String clientID_, int transID_) {
    _clientID = clientID_;
    _transID = transID_;
  }

  public int getTransID() {
    return _transID;
  }

  public String getClientID() {
    return _clientID;
  }

  /** LockObjects of the S and IS locks (the live vector) */
  public Vector getReadLockVector() {
    // Callers that add or remove LockObjects here change this record directly.
    return _readLocks;
  }

  /** LockObjects of the X and IX locks (the live vector) */
  public Vector getWriteLockVector() {
    return _writeLocks;
  }

  /**
   * Registers a database touched by this transaction; a database already
   * registered is not added twice.
   */
  public void addDB(TSDBInterface db_) {
    // The check and the add share one lock, so two threads adding the same database cannot both
    // pass contains() and register it twice.
    synchronized (_dbs) {
      if (!_dbs.contains(db_))
        _dbs.addElement(db_);
    }
  }

  /** A copy of the list of databases touched */
  public Vector getDBs() {
    synchronized (_dbs) {
      // The copy is made under the lock, so callers can iterate it while other threads keep
      // calling addDB.
      return (Vector)_dbs.clone();
    }
  }

  /**
   * Keeps the list of servers of a distributed transaction, as sent with
   * DistributedCommitTrans and DistributedAbortTrans: a Tuple whose fields
   * are the "host:port" Strings of the servers.
   */
  public void processServerListTuple(Tuple serverList_) {
    // A fresh list replaces the old one, so a second call drops the servers of the first. A null
    // tuple gives an empty list, and null fields are skipped.
    Vector servers = new Vector();
    if (serverList_ != null) {
      for (Enumeration e = serverList_.fields(); e.hasMoreElements();) {
        Object value = ((Field)e.nextElement()).getValue();
        if (value != null)
          servers.addElement(value.toString());
      }
    }
    _serverList = servers;
    _log.debug("Transaction " + _clientID + " servers: " + _serverList);
  }

  /** The "host:port" Strings of the servers of a distributed transaction */
  Vector getServerList() {
    return _serverList;
  }

  void addUndoRecord(TSDBInterface db_, String op_, SuperTuple t_) {
    // The database is registered before the record, so getDBs lists every database that has an
    // undo record.
    addDB(db_);
    // Records are appended oldest first. Abort replays them from the end.
    _undoRecords.addElement(new Object[] {db_, record(op_, t_)});
  }

  void addLogRecord(TSDBInterface db_, String op_, SuperTuple t_) {
    addDB(db_);
    _logRecords.addElement(new Object[] {db_, record(op_, t_)});
  }

  /** undo records, oldest first: Object[] {TSDBInterface, Tuple(op, t)} */
  Vector getUndoRecords() {
    return _undoRecords;
  }

  /** log records, oldest first: Object[] {TSDBInterface, Tuple(op, t)} */
  Vector getLogRecords() {
    return _logRecords;
  }

  public boolean isRollbackOnly() {
    return _rollbackOnly;
  }

  public void setRollbackOnly() {
    // The flag is never cleared and stays set for the life of this record.
    _rollbackOnly = true;
  }

  /** Tuple(String op, SuperTuple t) */
  private static Tuple record(String op_, SuperTuple t_) {
    Tuple rec = new Tuple();
    try {
      rec.add(new Field(op_));
      rec.add(new Field(SuperTuple.class, t_));
    } catch (TupleSpaceException tse) {
      // Fields built from a String and a typed value do not fail.
      _log.debug(tse, "TransactionRecord: building record failed");
    }
    return rec;
  }

  public String toString() {
    return "TransactionRecord: TransID=" + _transID + " ClientID=" + _clientID +
      " DBs=" + _dbs.size() + " Undo=" + _undoRecords.size() +
      " Log=" + _logRecords.size() + " ReadLocks=" + _readLocks.size() +
      " WriteLocks=" + _writeLocks.size() +
      (_serverList.size() > 0 ? " Servers=" + _serverList : "");
  }

} // TransactionRecord
