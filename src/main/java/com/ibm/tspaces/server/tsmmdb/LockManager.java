package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionRecord;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/********************************************************************
 * The lock manager of the MMDB. This class is internal TS Server class.
 *
 * Locks are named: a space by its name, a tuple by
 * spaceName + "/" + tupleID. The modes are S (read), X (take/write) and the
 * intention modes IS and IX taken on a space before locking tuples of it.
 * Each name has a LockEntry with its holders, its FIFO queue of waiters and
 * its upgraders (holders that wait for a stronger mode), all LockRequests.
 *
 * A request that has to wait adds edges to the wait-for graph (GraphNode
 * per waiting transaction) towards the transactions it waits for. When the
 * new edges close a cycle the requesting transaction is the victim: its
 * request is dropped and it gets LMAbortedException (the client then aborts
 * the transaction). A waiting request waits on the caller's monitor (the
 * database, which the caller holds), so that the database stays usable
 * while it waits.
 *
 * Locks are held until commit or abort (releaseAll), except for an early
 * unlock. Each lock held is recorded as a LockObject in the transaction's
 * read (S, IS) or write (X, IX) lock vector.
 *********************************************************************/
public class LockManager implements TSLogTypes {

  /** Names of the lock modes, indexed by mode */
  public static String[] _Mode = {"NONE", "S", "X", "IS", "IX"};

  private static final int NONE = 0;
  private static final int S = 1;
  private static final int X = 2;
  private static final int IS = 3;
  private static final int IX = 4;

  /** _compatible[held][requested] */
  private static final boolean[][] _compatible = {
    /* NONE */ {true, true,  true,  true,  true },
    /* S    */ {true, true,  false, true,  false},
    /* X    */ {true, false, false, false, false},
    /* IS   */ {true, true,  false, true,  true },
    /* IX   */ {true, false, false, true,  true }};

  /** states of a waiting request */
  private static final int WAITING = 0;
  private static final int GRANTED = 1;
  private static final int ABORTED = 2;

  /** A request that waits: who asks, what it gets when granted, where it waits */
  private static class Wait {
    TransactionRecord _tr;
    String _lockName;
    LockObject _lockObject;
    Object _monitor;
    /**
     * Changed only while holding the lock manager's monitor: WAITING until granted() or giveUp()
     * sets it.
     */
    int _state = WAITING;
  }

  /** lock name -> LockEntry */
  private Hashtable _lockTable = new Hashtable();

  /** Integer transID -> GraphNode, for the waiting transactions */
  private Hashtable _graph = new Hashtable();

  /** LockRequest -> Wait, for the waiting requests */
  private Hashtable _waits = new Hashtable();

  /** client id -> TransactionRecord of the transactions that hold or wait for locks */
  private Hashtable _transactions = new Hashtable();

  private static final String _className = "com.ibm.tspaces.server.tsmmdb.LockManager";
  private static final TSLogger _log = TSLogger.getLogger();

  public LockManager() {
  }

  /**
   * Locks lockName for the transaction of the client id. The caller holds
   * synchronized(monitor); while the request waits, monitor.wait releases
   * it.
   *
   * @param cid_ client / transaction id
   * @param lockName_ the space name, or spaceName + "/" + tupleID
   * @param space_ name of the space
   * @param tid_ the tuple id, null for a space lock
   * @param mode_ 1 S, 2 X, 3 IS, 4 IX
   * @param monitor_ the object the caller holds (the database)
   * @return true when the lock is granted; also true without a lock when
   *   the client id has no transaction
   * @exception LMAbortedException the request would close a cycle in the
   *   wait-for graph (deadlock), or the waiting request was given up
   */
  public boolean lock(String cid_, String lockName_, String space_, TupleID tid_,
      int mode_, Object monitor_) throws LMAbortedException {
    // With no monitor given, the request waits on the lock manager itself.
    Object monitor = (monitor_ != null) ? monitor_ : this;
    LockRequest request;
    Wait wait;
    // Monitors to notify are collected while holding this monitor and notified after leaving it.
    // This thread then never holds the lock manager while taking another monitor.
    Vector wake = new Vector();
    synchronized (this) {
      TransactionRecord tr = transaction(cid_);
      if (tr == null)
        return true; // no transaction: no lock
      // Kept so that releaseAll and transaction() still find the record once the transaction
      // manager no longer knows the client id.
      _transactions.put(cid_, tr);

      int transID = tr.getTransID();
      LockEntry entry = (LockEntry)_lockTable.get(lockName_);
      if (entry == null) {
        entry = new LockEntry();
        _lockTable.put(lockName_, entry);
      }
      LockRequest holder = entry.getHolder(transID);
      // The held mode and the requested mode are combined. A holder of S asking for IX needs X.
      int mode = (holder == null) ? mode_ : combine(holder._lockMode, mode_);
      TSMMDB mmdb = (monitor_ instanceof TSMMDB) ? (TSMMDB)monitor_ : null;
      LockObject lockObject = new LockObject(lockName_, space_, mmdb, mode, tid_);

      if (holder != null) {
        // The combined mode equals the held one, so the held lock already covers the request.
        if (mode == holder._lockMode)
          return true; // already held in a mode that covers it
        // An upgrade is checked only against the other holders, not the waiters. Upgraders go
        // ahead of the queue.
        if (compatibleWithHolders(entry, mode, transID)) {
          holder._lockMode = mode;
          entry.setLockMode(groupMode(entry));
          recordLock(tr, lockObject);
          // The holder's stronger mode may now block waiters that did not conflict before.
          resetEdges(entry); // the waiters may now wait for this holder too
          return true;
        }
        request = new LockRequest(transID, mode, Thread.currentThread());
        entry.addUpgrader(request);
      } else {
        // A new request must fit the holders and every queued waiter. It never overtakes an
        // incompatible request that came earlier.
        if (compatibleWithHolders(entry, mode, transID) &&
            compatibleWithQueue(entry, mode, entry._lockWaiters.size())) {
          entry.addHolder(new LockRequest(transID, mode, Thread.currentThread()));
          entry.setLockMode(groupMode(entry));
          recordLock(tr, lockObject);
          return true;
        }
        request = new LockRequest(transID, mode, Thread.currentThread());
        entry.addWaiter(request);
      }
      wait = new Wait();
      wait._tr = tr;
      wait._lockName = lockName_;
      wait._lockObject = lockObject;
      wait._monitor = monitor;
      _waits.put(request, wait);
      setEdges(entry, request);
      if (TSLogger.traceOn)
        _log.text(TS_LOCK | TS_LOW, _className, "lock", "Wait: " + cid_ + " " + request + " on " + lockName_);

      // Only the requester's own new edges are checked. If they close a cycle, the requester is
      // chosen as the victim.
      if (closesCycle(transID)) {
        // deadlock: the requester is the victim
        _log.debug("LockManager: deadlock, victim " + cid_ + " " + request + " on " + lockName_);
        giveUp(request, wake);
        tr.setRollbackOnly();
      }
    }
    // The victim is woken and told at once; it never enters the wait loop.
    if (wait._state == ABORTED) {
      wake(wake);
      throw new LMAbortedException("LMAborted", cid_);
    }

    // wait until granted or given up
    try {
      // Waits in 1 second steps, so the state is rechecked even if a notify comes before the wait
      // starts.
      while (true) {
        synchronized (monitor) {
          // The state is set under the lock manager's monitor, so it is read under it too.
          synchronized (this) {
            if (wait._state == GRANTED)
              return true;
            if (wait._state == ABORTED)
              throw new LMAbortedException("LMAborted", cid_);
          }
          // wait releases the monitor (the database the caller holds), so other commands can run
          // and release locks meanwhile.
          monitor.wait(1000L);
        }
      }
    } catch (InterruptedException ie) {
      // the command is aborted
      synchronized (this) {
        // The grant may have come just before the interrupt. Then the lock is kept.
        if (wait._state == GRANTED)
          return true;
        if (wait._state == WAITING)
          giveUp(request, wake);
      }
      wake(wake);
      throw new LMAbortedException("LMAborted", cid_);
    }
  }

  /** The mode the transaction of the client id holds on lockName; 0 = none */
  public synchronized int getLockMode(String cid_, String lockName_) {
    TransactionRecord tr = transaction(cid_);
    LockEntry entry = (LockEntry)_lockTable.get(lockName_);
    if (tr == null || entry == null)
      return NONE;
    LockRequest holder = entry.getHolder(tr.getTransID());
    return (holder == null) ? NONE : holder._lockMode;
  }

  /** The strongest mode anyone holds on lockName; 0 = none */
  public synchronized int testLock(String lockName_) {
    LockEntry entry = (LockEntry)_lockTable.get(lockName_);
    return (entry == null) ? NONE : entry.getLockMode();
  }

  /** Early release of one lock of the transaction of the client id */
  public void unlock(String cid_, String lockName_) {
    Vector wake = new Vector();
    synchronized (this) {
      TransactionRecord tr = transaction(cid_);
      LockEntry entry = (LockEntry)_lockTable.get(lockName_);
      if (tr == null || entry == null)
        return;
      // The lock object is dropped and waiters granted only when the transaction really held the
      // lock.
      if (entry.removeHolder(tr.getTransID())) {
        removeLockObject(tr, lockName_);
        grantWaiters(entry, wake);
        if (entry.empty())
          _lockTable.remove(lockName_);
      }
    }
    wake(wake);
  }

  /**
   * Releases all locks of the transaction of the client id (commit or
   * abort) and gives up its waiting requests; the waiters that can go on
   * are woken: synchronized(monitor) { monitor.notifyAll(); }
   */
  public void releaseAll(String cid_) {
    Vector wake = new Vector();
    synchronized (this) {
      // Removed first, so transaction() no longer falls back to this record for the client id.
      TransactionRecord tr = (TransactionRecord)_transactions.remove(cid_);
      if (tr == null)
        return;
      int transID = tr.getTransID();

      // requests still waiting
      Vector requests = new Vector();
      // Collected before giving up, because giveUp removes entries from _waits.
      for (Enumeration e = _waits.keys(); e.hasMoreElements();) {
        LockRequest r = (LockRequest)e.nextElement();
        if (((Wait)_waits.get(r))._tr == tr)
          requests.addElement(r);
      }
      for (int i = 0; i < requests.size(); i++)
        giveUp((LockRequest)requests.elementAt(i), wake);

      // locks held
      Vector names = new Vector();
      Vector[] vectors = {tr.getReadLockVector(), tr.getWriteLockVector()};
      for (int v = 0; v < vectors.length; v++) {
        // Locked on the vector itself, as removeLockObject does.
        synchronized (vectors[v]) {
          for (int i = 0; i < vectors[v].size(); i++)
            names.addElement(((LockObject)vectors[v].elementAt(i))._lockName);
          vectors[v].removeAllElements();
        }
      }
      for (int i = 0; i < names.size(); i++) {
        String name = (String)names.elementAt(i);
        LockEntry entry = (LockEntry)_lockTable.get(name);
        // A name without an entry has nothing left to release.
        if (entry == null)
          continue;
        entry.removeHolder(transID);
        grantWaiters(entry, wake);
        if (entry.empty())
          _lockTable.remove(name);
      }
      _graph.remove(new Integer(transID));
      if (TSLogger.traceOn)
        _log.text(TS_LOCK | TS_LOW, _className, "releaseAll", "Released " + names.size() + " locks of " + cid_);
    }
    wake(wake);
  }

  /**
   * Console "dd": shows the lock table and the wait-for graph, and breaks
   * any cycle found in it (the waiting request of the transaction found in
   * the cycle is given up; it gets LMAbortedException).
   */
  public void deadlockDetector() {
    Vector wake = new Vector();
    StringBuffer sb = new StringBuffer(1024);
    synchronized (this) {
      sb.append("LockManager: " + _lockTable.size() + " locks, " +
        _transactions.size() + " transactions, " + _waits.size() + " waiting requests\n");
      for (Enumeration e = _lockTable.keys(); e.hasMoreElements();) {
        String name = (String)e.nextElement();
        sb.append(name + ": " + _lockTable.get(name));
      }
      // Copied first, because giveUp removes nodes from _graph during the loop.
      Vector nodes = new Vector();
      for (Enumeration e = _graph.elements(); e.hasMoreElements();)
        nodes.addElement(e.nextElement());
      for (int i = 0; i < nodes.size(); i++) {
        GraphNode node = (GraphNode)nodes.elementAt(i);
        sb.append(node + "\n");
        // A node whose request was already given up earlier in this pass is skipped.
        if (node._waitingRequest != null && _waits.containsKey(node._waitingRequest) &&
            closesCycle(node._transID)) {
          sb.append("Deadlock: victim " + node._waitingRequest + "\n");
          Wait w = (Wait)_waits.get(node._waitingRequest);
          giveUp(node._waitingRequest, wake);
          w._tr.setRollbackOnly();
        }
      }
    }
    wake(wake);
    _log.text(28672L, _className, "deadlockDetector", sb.toString());
  }

  // ------------------------------------------------------------------
  // internal

  /** The open transaction of the client id, or the one that still holds locks; null if none */
  private TransactionRecord transaction(String cid_) {
    // The transaction manager is asked first. _transactions covers a transaction it has dropped
    // that still holds locks.
    TransactionRecord tr = TSServer.getTransMgr().getTransRecord(cid_);
    if (tr == null && cid_ != null)
      tr = (TransactionRecord)_transactions.get(cid_);
    return tr;
  }

  /** The weakest mode that covers both (S + IX gives X) */
  private static int combine(int a_, int b_) {
    // Examples: IS + S gives S, IS + IX gives IX, S + IX gives X, and anything with X gives X.
    if (a_ == b_ || b_ == NONE)
      return a_;
    if (a_ == NONE)
      return b_;
    if (a_ == X || b_ == X)
      return X;
    if (a_ == IS)
      return b_;
    if (b_ == IS)
      return a_;
    // Only the pair S and IX is left here, and no weaker mode covers both.
    return X; // S and IX
  }

  /** The mode of the entry: the modes of all holders combined */
  private static int groupMode(LockEntry entry_) {
    // An entry without holders has mode NONE.
    int mode = NONE;
    for (int i = 0; i < entry_._lockHolders.size(); i++)
      mode = combine(mode, ((LockRequest)entry_._lockHolders.elementAt(i))._lockMode);
    return mode;
  }

  /** True when mode fits with the modes of the holders other than transID */
  private static boolean compatibleWithHolders(LockEntry entry_, int mode_, int transID_) {
    for (int i = 0; i < entry_._lockHolders.size(); i++) {
      LockRequest h = (LockRequest)entry_._lockHolders.elementAt(i);
      // The transaction's own holder is skipped, so a transaction never blocks itself.
      if (h._transID != transID_ && !_compatible[h._lockMode][mode_])
        return false;
    }
    return true;
  }

  /** True when mode fits with the upgraders and the first count waiters */
  private static boolean compatibleWithQueue(LockEntry entry_, int mode_, int count_) {
    for (int i = 0; i < entry_._upgradeWaiters.size(); i++)
      if (!_compatible[((LockRequest)entry_._upgradeWaiters.elementAt(i))._lockMode][mode_])
        return false;
    // count is the number of waiters ahead. A new request passes the whole queue length.
    for (int i = 0; i < count_; i++)
      if (!_compatible[((LockRequest)entry_._lockWaiters.elementAt(i))._lockMode][mode_])
        return false;
    return true;
  }

  /** Puts the LockObject in the read (S, IS) or write (X, IX) vector, in place of an older one */
  private static void recordLock(TransactionRecord tr_, LockObject lockObject_) {
    // A name is recorded once in only one vector. An upgrade from S to X moves it from the read
    // vector to the write vector.
    removeLockObject(tr_, lockObject_._lockName);
    if (lockObject_._lockMode == X || lockObject_._lockMode == IX)
      tr_.getWriteLockVector().addElement(lockObject_);
    else
      tr_.getReadLockVector().addElement(lockObject_);
  }

  private static void removeLockObject(TransactionRecord tr_, String lockName_) {
    Vector[] vectors = {tr_.getReadLockVector(), tr_.getWriteLockVector()};
    for (int v = 0; v < vectors.length; v++) {
      synchronized (vectors[v]) {
        // Walks backwards so that removing an element does not skip the next one.
        for (int i = vectors[v].size() - 1; i >= 0; i--)
          if (((LockObject)vectors[v].elementAt(i))._lockName.equals(lockName_))
            vectors[v].removeElementAt(i);
      }
    }
  }

  /**
   * Grants what can be granted after a change of the entry: upgraders
   * first, then the waiters that fit with the holders and with the requests
   * ahead of them. The wait-for edges of the others are made again.
   */
  private void grantWaiters(LockEntry entry_, Vector wake_) {
    // Upgraders are served before the FIFO waiters. i-- keeps the index right after a removal.
    for (int i = 0; i < entry_._upgradeWaiters.size(); i++) {
      LockRequest r = (LockRequest)entry_._upgradeWaiters.elementAt(i);
      if (compatibleWithHolders(entry_, r._lockMode, r._transID)) {
        entry_._upgradeWaiters.removeElementAt(i--);
        LockRequest holder = entry_.getHolder(r._transID);
        // The holder may be gone, for example after an early unlock. The request then becomes a
        // new holder.
        if (holder != null)
          holder._lockMode = r._lockMode;
        else
          entry_.addHolder(r);
        granted(r, wake_);
      }
    }
    for (int i = 0; i < entry_._lockWaiters.size(); i++) {
      LockRequest r = (LockRequest)entry_._lockWaiters.elementAt(i);
      // A waiter must also fit every request ahead of it (the first i waiters and the upgraders),
      // keeping FIFO order.
      if (compatibleWithHolders(entry_, r._lockMode, r._transID) &&
          compatibleWithQueue(entry_, r._lockMode, i)) {
        entry_._lockWaiters.removeElementAt(i--);
        entry_.addHolder(r);
        granted(r, wake_);
      }
    }
    entry_.setLockMode(groupMode(entry_));
    // Holders and queues have changed, so every remaining waiter's edges are rebuilt.
    resetEdges(entry_);
  }

  /** Makes the wait-for edges of all requests waiting on the entry again */
  private void resetEdges(LockEntry entry_) {
    for (int i = 0; i < entry_._upgradeWaiters.size(); i++)
      setEdges(entry_, (LockRequest)entry_._upgradeWaiters.elementAt(i));
    for (int i = 0; i < entry_._lockWaiters.size(); i++)
      setEdges(entry_, (LockRequest)entry_._lockWaiters.elementAt(i));
  }

  private void granted(LockRequest r_, Vector wake_) {
    Wait w = (Wait)_waits.remove(r_);
    // One graph node per transaction, so the grant drops all of the transaction's wait-for edges.
    _graph.remove(new Integer(r_._transID));
    if (w == null)
      return;
    w._state = GRANTED;
    recordLock(w._tr, w._lockObject);
    // Each monitor is notified once, however many of its requests are granted.
    if (!wake_.contains(w._monitor))
      wake_.addElement(w._monitor);
  }

  /** Drops a waiting request; its waiter gets LMAbortedException */
  private void giveUp(LockRequest r_, Vector wake_) {
    Wait w = (Wait)_waits.remove(r_);
    _graph.remove(new Integer(r_._transID));
    if (w == null)
      return;
    w._state = ABORTED;
    if (!wake_.contains(w._monitor))
      wake_.addElement(w._monitor);
    LockEntry entry = (LockEntry)_lockTable.get(w._lockName);
    if (entry == null)
      return;
    entry._lockWaiters.removeElement(r_);
    entry._upgradeWaiters.removeElement(r_);
    // Requests behind the dropped one no longer have to fit it.
    grantWaiters(entry, wake_); // requests behind it may go on
    if (entry.empty())
      _lockTable.remove(w._lockName);
  }

  /** The wait-for edges of a waiting request: to each transaction it has to wait for */
  private void setEdges(LockEntry entry_, LockRequest r_) {
    Integer key = new Integer(r_._transID);
    GraphNode node = (GraphNode)_graph.get(key);
    if (node == null) {
      node = new GraphNode(r_._transID);
      _graph.put(key, node);
    }
    // Edges are rebuilt from scratch each time, never added to.
    node._outGoingEdges.removeAllElements();
    Vector blockers = new Vector();
    for (int i = 0; i < entry_._lockHolders.size(); i++)
      blockers.addElement(entry_._lockHolders.elementAt(i));
    for (int i = 0; i < entry_._upgradeWaiters.size(); i++)
      blockers.addElement(entry_._upgradeWaiters.elementAt(i));
    // -1 for an upgrader, so no queued waiters count as ahead of it.
    int ahead = entry_._lockWaiters.indexOf(r_);
    for (int i = 0; i < ahead; i++)
      blockers.addElement(entry_._lockWaiters.elementAt(i));
    for (int i = 0; i < blockers.size(); i++) {
      LockRequest b = (LockRequest)blockers.elementAt(i);
      // Only incompatible requests of other transactions block. Example: an IS request is blocked
      // by an X holder, not by an IX holder.
      if (b != r_ && b._transID != r_._transID && !_compatible[b._lockMode][r_._lockMode])
        node.addEdge(b._transID, r_);
    }
    node._waitingRequest = r_;
  }

  /** True when the transaction reaches itself along the wait-for edges */
  private boolean closesCycle(int transID_) {
    // seen stops the search from looping on cycles that do not pass through transID_.
    Vector seen = new Vector();
    Vector todo = new Vector();
    todo.addElement(new Integer(transID_));
    while (todo.size() > 0) {
      Integer t = (Integer)todo.remove(0);
      GraphNode node = (GraphNode)_graph.get(t);
      if (node == null)
        continue;
      for (int i = 0; i < node._outGoingEdges.size(); i++) {
        Integer next = (Integer)node._outGoingEdges.elementAt(i);
        if (next.intValue() == transID_)
          return true;
        if (!seen.contains(next)) {
          seen.addElement(next);
          todo.addElement(next);
        }
      }
    }
    return false;
  }

  /**
   * Wakes the waiters: synchronized(monitor) { monitor.notifyAll(); }. A
   * monitor the caller does not hold is woken from another thread, so that
   * this thread never waits for a second monitor.
   */
  private static void wake(Vector monitors_) {
    for (int i = 0; i < monitors_.size(); i++) {
      final Object monitor = monitors_.elementAt(i);
      // notifyAll requires holding the monitor. A monitor this thread already holds is notified
      // directly.
      if (Thread.holdsLock(monitor)) {
        monitor.notifyAll();
      } else {
        // Another monitor is notified from a new thread, so this thread never blocks on a second
        // monitor.
        Thread t = new Thread("LockManager wake") {
          public void run() {
            synchronized (monitor) {
              monitor.notifyAll();
            }
          }
        };
        // Daemon, so a pending wake never keeps the JVM running.
        t.setDaemon(true);
        t.start();
      }
    }
  }

} // LockManager
