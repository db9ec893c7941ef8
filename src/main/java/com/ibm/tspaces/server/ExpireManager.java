package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;

import java.util.Vector;

/**
 * Removes expired tuples. A database registers each tuple written with an
 * expire time (addTuple); every interval a daemon thread looks at the
 * registered tuples and calls db.expireTuple(t) for each one that
 * isExpired(). The database deletes the tuple (if it is still there) and
 * fires the "Expire" event.
 *
 * Reads hide expired tuples before that (the queries skip them).
 */
public class ExpireManager implements Runnable, TSLogTypes {

  /** interval between two passes, in ms */
  private long _interval;

  /** registered tuples: Object[] {TSDB db, SuperTuple t} */
  private Vector _tuples = new Vector();

  private Thread _thread = null;

  private volatile boolean _stop = false;

  private static final String _className = "com.ibm.tspaces.server.ExpireManager";
  private static final TSLogger _log = TSLogger.getLogger();

  /**
   * @param intervalSeconds_ seconds between two passes (at least 1)
   */
  public ExpireManager(int intervalSeconds_) {
    // A value below 1 becomes 1 second. Multiplying by a long avoids int overflow; for example 30
    // gives 30000 ms.
    _interval = Math.max(1, intervalSeconds_) * 1000L;
  }

  /** Starts the daemon thread */
  public synchronized void start() {
    if (_thread != null)
      return;
    // Reset so that start after stop runs the loop again.
    _stop = false;
    _thread = new Thread(this, "ExpireManager");
    _thread.setDaemon(true);
    _thread.start();
  }

  /** Stops the daemon thread */
  public synchronized void stop() {
    _stop = true;
    if (_thread != null)
      _thread.interrupt();
    _thread = null;
  }

  /** Registers a tuple with an expire time written in the database */
  public void addTuple(TSDB db_, SuperTuple t_) {
    // Vector.addElement locks the Vector itself, the same lock expire holds while it scans.
    _tuples.addElement(new Object[] {db_, t_});
  }

  public void run() {
    while (!_stop) {
      try {
        Thread.sleep(_interval);
      } catch (InterruptedException ie) {
        return;
      }
      expire();
    }
  }

  /** One pass: expires the registered tuples that are expired */
  void expire() {
    Vector expired = new Vector();
    synchronized (_tuples) {
      // The scan runs backwards, so removing an entry does not shift the entries not yet visited.
      for (int i = _tuples.size() - 1; i >= 0; i--) {
        Object[] entry = (Object[])_tuples.elementAt(i);
        if (((SuperTuple)entry[1]).isExpired()) {
          // Inserting at the front keeps the registration order in the expired list.
          expired.insertElementAt(entry, 0);
          _tuples.removeElementAt(i);
        }
      }
    }
    // expireTuple is called outside the lock, so addTuple is not held up while the databases work.
    // One failure does not stop the others.
    for (int i = 0; i < expired.size(); i++) {
      Object[] entry = (Object[])expired.elementAt(i);
      try {
        if (TSLogger.traceOn)
          _log.text(TS_TSDB | TS_LOW, _className, "expire", "Expire " + entry[1]);
        ((TSDB)entry[0]).expireTuple((SuperTuple)entry[1]);
      } catch (Exception e) {
        _log.exception(TS_TSDB | TS_LOW, _className, "expire", e);
      }
    }
  }

} // ExpireManager
