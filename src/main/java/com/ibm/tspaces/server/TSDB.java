package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The parts of a tuple space database that do not depend on how the tuples
 * are stored (TSMMDB in memory, TSJDBC in a JDBC table):
 * <ul>
 * <li>internal waiters: WaitToRead/WaitToTake commands that found nothing
 *     are parked (asyncBlockingCmd returns a NoResponseTuple) and answered
 *     when a committed change lets them succeed;
 * <li>external waiters: event registrations ("Write", "Delete", "Expire"),
 *     pushed to the client as communicator.sendResponse("OK", eventSeq, tuple);
 * <li>checkpoint and restore through the Checkpointer, redo and undo;
 * <li>tuple ids, timestamps and expiry.
 * </ul>
 * Waiters are woken and events fired only for committed changes: the changes
 * of a transaction are kept until cleanupTransaction(clientID), and those made
 * with "ignore client id" (no transaction) go out at once.
 *
 * The first parameter of the TSDBInterface methods, named space, is the
 * client / transaction id of the caller.
 */
public abstract class TSDB implements TSDBInterface, TSLogTypes {

  /** the client id that means "no transaction" */
  protected static final String NO_TRANSACTION = "ignore client id";

  /** name of the space of this database */
  protected String _tsName;

  /** name of this server, the first part of the tuple ids */
  protected String _serverName;

  /** found on first use */
  protected ExpireManager _expireManager = null;

  /** gives the checkpoint streams of this space */
  protected Checkpointer _checkpointer;

  /** the parked WaitToRead/WaitToTake commands (IWTuple), oldest first */
  private Vector _internalWaiters = new Vector();

  /** counts the notified changes; asyncBlockingCmd looks again when it moved */
  private long _changeCount = 0;

  /** the event registrations (ExternalWaiter) */
  private Vector _externalWaiters = new Vector();

  /** client id -> Vector of Object[] {String event, SuperTuple t} not yet committed */
  private Hashtable _pending = new Hashtable();

  private static String _localHost = null;

  /**
   * Static, so every TSDB in the JVM draws from one counter. It starts at the start time in ms, so
   * ids stay above those of an earlier run as long as that run gave out fewer ids than
   * milliseconds passed.
   */
  private static long _lastUniqueID = System.currentTimeMillis();

  private static final String _className = "com.ibm.tspaces.server.TSDB";
  private static final TSLogger _log = TSLogger.getLogger();

  /** An event registration: its sequence number, event name, template and communicator */
  private static class ExternalWaiter {
    Integer _seq;
    String _event;
    SuperTuple _template;
    TSResponse _response;

    public String toString() {
      return "Event(" + _seq + ";" + _event + ";" + _template + ")";
    }
  }

  /**
   * @param tsName_ name of the space
   * @param checkpointer_ gives the checkpoint streams; null = the registered one
   */
  protected TSDB(String tsName_, Checkpointer checkpointer_) {
    _tsName = tsName_;
    _checkpointer = checkpointer_;
    _serverName = localHost();
  }

  // ---------------------------< ids, timestamps, matching >--------------------------

  /** A number not given before by this server (it starts at the start time in ms) */
  protected long getUniqueID() {
    // The lock is on the class because the counter is static; an instance lock would let two
    // spaces hand out the same id.
    synchronized (TSDB.class) {
      return ++_lastUniqueID;
    }
  }

  private final java.util.concurrent.atomic.AtomicLong _lastTimeStamp =
      new java.util.concurrent.atomic.AtomicLong();

  /**
   * Sets the time the tuple is stored; the expire time counts from it. Timestamps rise
   * strictly, so FIFO order holds for tuples written in the same millisecond; a timestamp
   * ahead of the clock shortens the expire time by as much (below 0 where the lead is longer,
   * never 0, which means no expiry), so the tuple expires its given time after it was written.
   */
  protected void timestamp(SuperTuple t_) {
    long now = System.currentTimeMillis();
    // Strictly rising: with last = 1000 and now = 1000 the stamp is 1001, and a second call in
    // that same millisecond gives 1002.
    long stamp = _lastTimeStamp.updateAndGet(last -> now > last ? now : last + 1);
    t_.setTimeStamp(stamp);
    // The lead of the stamp over the clock comes off the expire time: expire 500, stamp 1002, now
    // 1000 gives 498.
    long expire = t_.getExpire() - (stamp - now);
    // Only a positive expire is adjusted; 0 (no expiry) and values already below 0 stay as they
    // are.
    if (t_.getExpire() > 0)
      t_.setExpire(expire == 0 ? -1 : expire);
  }

  /** Gives a tuple without id a new id and timestamp; a tuple with id keeps it */
  protected void assignID(SuperTuple t_) {
    if (t_.getTupleID() == null) {
      t_.setTupleID(new TupleID(_serverName, getUniqueID()));
      timestamp(t_);
    } else if (t_.getTimeStamp() == 0) {
      timestamp(t_);
    }
  }

  /** True when cand_ has not expired and the query tuple matches it */
  protected boolean isCandidate(SuperTuple cand_, SuperTuple query_) {
    return !cand_.isExpired() && query_.matches(cand_);
  }

  /**
   * Handles the special field types of a tuple (SuperTuple.getFieldType()).
   * For a tuple with an XMLField (bit 1): op 1 (write) stores an XMLTuple
   * for each element of each XML document, with "origTupleID" = the
   * tuple's id; op 2 (delete) deletes them again.
   */
  public void handleFieldTypes(String clientID_, SuperTuple t_, int op_) throws TSDBException {
    // Without an id the element tuples could not be tied to their tuple by origTupleID, so nothing
    // is done.
    if ((t_.getFieldType() & 1) == 0 || t_.getTupleID() == null)
      return;
    String origID = t_.getTupleID().getID();
    try {
      if (op_ == 2) {
        // Every field but origTupleID is formal, so this template matches all element tuples of
        // the one original tuple.
        XMLTuple template = new XMLTuple();
        template.add(new Field("origTupleID", origID));
        template.add(new Field("tagName", String.class));
        template.add(new Field("tagValue", String.class));
        template.add(new Field("path", String.class));
        template.add(new Field("position", Integer.class));
        template.add(new Field("parent", Integer.class));
        template.add(new Field("attributes", Hashtable.class));
        // Locking, then deleting, runs under the caller's client id, so inside a transaction the
        // removal is undone with it.
        deleteTuplesById(clientID_, lockTuplesByQuery(clientID_, template));
        return;
      }
      if (op_ != 1)
        return;
      for (Enumeration e = t_.fields(); e.hasMoreElements();) {
        Object f = e.nextElement();
        if (!(f instanceof XMLField) || ((XMLField) f).getValue() == null)
          continue;
        // Each XMLField is parsed on its own; a parse failure ends in the generic catch below as
        // TSDBXMLField.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
          new InputSource(new StringReader((String) ((XMLField) f).getValue())));
        Vector elements = new Vector();
        // The root gets parent -1 and an empty parent path, so its path is "/" plus its tag.
        xmlElements(origID, doc.getDocumentElement(), "", -1, elements);
        for (int i = 0; i < elements.size(); i++)
          writeTuple(clientID_, (SuperTuple) elements.elementAt(i));
      }
    } catch (TSDBException dbe) {
      // Rethrown unchanged so that the catch below does not wrap it a second time.
      throw dbe;
    } catch (Exception ex) {
      _log.exception(TS_XML | TS_LOW, _className, "handleFieldTypes", ex);
      throw new TSDBException("TSDBXMLField", ex.getMessage());
    }
  }

  /** The XMLTuples of an element and of the elements below it, in document order */
  private static void xmlElements(String origID_, Element element_, String parentPath_,
      int parent_, Vector tuples_) throws TupleSpaceException {
    // Position is the preorder index in the whole document. For <a><b/><c/></a>: a=0 (parent -1,
    // /a), b=1 (parent 0, /a/b), c=2 (parent 0, /a/c).
    int position = tuples_.size();
    String path = parentPath_ + "/" + element_.getTagName();
    StringBuffer text = new StringBuffer();
    Hashtable attributes = new Hashtable();
    NamedNodeMap attrs = element_.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
      attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    NodeList children = element_.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Only direct text and CDATA children count; text inside child elements goes to their own
      // tuples.
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
        text.append(child.getNodeValue());
    }
    tuples_.addElement(new XMLTuple(origID_, element_.getTagName(), text.toString().trim(),
      path, position, parent_, attributes));
    // Children are handled after the element is added, so a parent's position is always below its
    // children's.
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
        xmlElements(origID_, (Element) children.item(i), path, position, tuples_);
    }
  }

  /** Registers a tuple with an expire time with the ExpireManager */
  protected void expireLater(SuperTuple t_) {
    // Expire 0 means the tuple never expires.
    if (t_.getExpire() == 0)
      return;
    if (_expireManager == null) {
      // The lock on TSReference.class makes the look-up and the creation one step, so all
      // databases share a single ExpireManager.
      synchronized (TSReference.class) {
        _expireManager = (ExpireManager) TSReference.getRef(ExpireManager.class);
        if (_expireManager == null) {
          _expireManager = new ExpireManager(30);
          TSReference.setRef(_expireManager);
          _expireManager.start();
        }
      }
    }
    _expireManager.addTuple(this, t_);
  }

  /**
   * Called by the ExpireManager: deletes the tuple, when it is still stored
   * and expired, without transaction, and fires the "Expire" event.
   */
  public void expireTuple(SuperTuple t_) throws TSDBException {
    TupleID[] ids = {t_.getTupleID()};
    SuperTuple stored;
    // The tuple is looked up again under this monitor because it may have been taken, or stored
    // again, since it was registered.
    synchronized (this) {
      SuperTuple[] found = getTuplesById(NO_TRANSACTION, ids);
      stored = (found == null) ? null : found[0];
      if (stored == null || !stored.isExpired())
        return;
      removeTuple(ids[0]);
    }
    if (TSLogger.traceOn)
      _log.text(TS_TSDB | TS_LOW, _className, "expireTuple", "Expired " + stored);
    // Fired outside the monitor, as sendResponse goes to clients. An expiry only removes a tuple,
    // so it wakes no waiters.
    fireEvent("Expire", stored);
  }

  // ---------------------------< storage hooks >--------------------------

  /** Writes control data before the tuples of a checkpoint */
  protected void dumpCtlInfo(ObjectOutputStream out_) throws CheckpointException {
  }

  /** Writes the committed tuples of the space, one object each */
  protected abstract void dumpTuples(ObjectOutputStream out_) throws CheckpointException;

  /** Reads what dumpCtlInfo wrote */
  protected void readCtlInfo(ObjectInputStream in_) throws CheckpointException {
  }

  /** Stores a tuple that has its id and timestamp, and indexes it */
  protected abstract void insertIntoStoreAndIndex(String clientID_, SuperTuple t_)
      throws TSDBException;

  /**
   * Removes a tuple without transaction and without event (undo, redo,
   * expiry). By default through deleteTuplesById.
   */
  protected void removeTuple(TupleID tid_) throws TSDBException {
    TupleID[] ids = {tid_};
    deleteTuplesById(NO_TRANSACTION, ids);
  }

  // ---------------------------< TSDBInterface: generic defaults >--------------------------

  public TupleID lockTupleByQuery(String clientID_, SuperTuple template_) throws TSDBException {
    // By default nothing is locked; the id of a matching tuple is just returned.
    SuperTuple t = readTuple(clientID_, template_);
    return (t == null) ? null : t.getTupleID();
  }

  public TupleID[] lockTuplesByQuery(String clientID_, SuperTuple template_) throws TSDBException {
    // scanTuple gives one Tuple whose fields each hold a matching SuperTuple.
    Tuple all = scanTuple(clientID_, template_);
    if (all == null)
      return new TupleID[0];
    TupleID[] ids = new TupleID[all.numberOfFields()];
    try {
      for (int i = 0; i < ids.length; i++)
        ids[i] = ((SuperTuple) all.getField(i).getValue()).getTupleID();
    } catch (TupleSpaceException tse) {
      throw new TSDBException("TSDB0005", tse);
    }
    return ids;
  }

  public boolean[] lockTuplesById(String clientID_, TupleID[] tupleIDs_, String transactionID_)
      throws TSDBException {
    // By default every id is reported locked, and no lock is held.
    boolean[] locked = new boolean[tupleIDs_.length];
    for (int i = 0; i < locked.length; i++)
      locked[i] = true;
    return locked;
  }

  public void unlockTuplesById(String clientID_, TupleID[] tupleIDs_, String transactionID_)
      throws TSDBException {
  }

  public SuperTuple[] takeLockedTuplesById(String clientID_, TupleID[] ids_) throws TSDBException {
    SuperTuple[] result = readTuplesById(clientID_, ids_);
    // Deletes only when the read returned an array; entries of it may still be null.
    if (result != null)
      deleteTuplesById(clientID_, ids_);
    return result;
  }

  public String getSpace() {
    return _tsName;
  }

  public int getNumberOfTuples() {
    return 0;
  }

  public String status() {
    return getDBType() + " " + _tsName + ": tuples=" + getNumberOfTuples() +
      " waits=" + _internalWaiters.size() + " events=" + _externalWaiters.size();
  }

  // ---------------------------< checkpoint, restore, redo, undo >--------------------------

  /**
   * Writes the space to its checkpoint: dumpCtlInfo, then dumpTuples, then
   * null. Closing the stream makes it the current checkpoint and empties the
   * log of the space.
   */
  public void checkpoint() throws CheckpointException {
    Checkpointer cp = checkpointer();
    if (cp == null)
      return;
    // Under this monitor no change can interleave with the dump.
    synchronized (this) {
      try {
        ObjectOutputStream out = cp.openOutput(_tsName);
        dumpCtlInfo(out);
        dumpTuples(out);
        // End mark: restore stops reading at this null.
        out.writeObject(null);
        out.close();
      } catch (IOException ioe) {
        _log.exception(TS_TSDB | TS_LOW, _className, "checkpoint", ioe);
        throw new CheckpointException("CheckpointIOE", ioe.getMessage());
      }
    }
    if (TSLogger.traceOn)
      _log.text(TS_TSDB | TS_LOW, _className, "checkpoint", "Checkpoint of " + _tsName);
  }

  /**
   * Loads the checkpoint of the space, if there is one, and replays the log
   * records written since then.
   */
  public void restore() throws TupleSpaceException {
    Checkpointer cp = checkpointer();
    if (cp == null)
      return;
    synchronized (this) {
      ObjectInputStream in = null;
      try {
        in = cp.openInput(_tsName);
        // No checkpoint yet: only the log is replayed.
        if (in != null) {
          readCtlInfo(in);
          Object o;
          while ((o = in.readObject()) != null) {
            SuperTuple t = (SuperTuple) o;
            // as in redo: a store that keeps its tuples itself (a JDBC table) has them already
            TupleID[] ids = {t.getTupleID()};
            SuperTuple[] found = getTuplesById(NO_TRANSACTION, ids);
            if (found == null || found[0] == null)
              insertIntoStoreAndIndex(NO_TRANSACTION, t);
            // Every restored tuple, including one the store already had, goes back to the
            // ExpireManager, which does not survive a restart.
            expireLater(t);
          }
        }
      } catch (EOFException eof) {
        // a checkpoint without end mark: what was read stays
      } catch (IOException ioe) {
        throw new CheckpointException("CheckpointIOE", ioe.getMessage());
      } catch (ClassNotFoundException cnfe) {
        throw new CheckpointException("CheckpointIOE", cnfe.getMessage());
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException ioe) {
            // nothing left to do
          }
        }
      }
      // The log is replayed in order after the checkpoint. redo skips writes whose id is already
      // there, so records already in the checkpoint do no harm.
      Vector log = cp.readLog(_tsName);
      for (int i = 0; i < log.size(); i++)
        redo(_tsName, (SuperTuple) log.elementAt(i));
    }
    if (TSLogger.traceOn)
      _log.text(TS_TSDB | TS_LOW, _className, "restore", "Restored " + _tsName + ": " +
        getNumberOfTuples() + " tuples");
  }

  /**
   * Replays a committed log record Tuple(String op, SuperTuple t): "Write"
   * stores t unless a tuple with its id is there, "Delete" removes it.
   */
  public void redo(String space_, SuperTuple record_) {
    // Errors are logged, not thrown, so restore goes on with the remaining records.
    try {
      String op = (String) record_.getField(0).getValue();
      SuperTuple t = (SuperTuple) record_.getField(1).getValue();
      TupleID[] ids = {t.getTupleID()};
      synchronized (this) {
        SuperTuple[] found = getTuplesById(NO_TRANSACTION, ids);
        boolean there = (found != null && found[0] != null);
        if ("Write".equals(op) && !there) {
          insertIntoStoreAndIndex(NO_TRANSACTION, t);
          expireLater(t);
        } else if ("Delete".equals(op) && there) {
          removeTuple(ids[0]);
        }
      }
    } catch (TupleSpaceException tse) {
      _log.exception(TS_TSDB | TS_LOW, _className, "redo", tse);
    }
  }

  /**
   * Undoes one change of an aborting transaction, from its undo record
   * Tuple(String op, SuperTuple t): "Delete" removes t (written inside the
   * transaction), "Write" puts t back (taken or deleted inside it). The
   * transaction's changes fire no events; its waiters are looked at again
   * at cleanupTransaction.
   */
  public void undo(String space_, String clientID_, SuperTuple undoTuple_)
      throws LMAbortedException {
    try {
      String op = (String) undoTuple_.getField(0).getValue();
      SuperTuple t = (SuperTuple) undoTuple_.getField(1).getValue();
      TupleID[] ids = {t.getTupleID()};
      synchronized (this) {
        // Replacing the pending changes with an empty list drops the events of the aborted work,
        // but cleanupTransaction still looks at the waiters, since undone deletes may bring tuples
        // back.
        _pending.put(clientID_, new Vector());
        SuperTuple[] found = getTuplesById(NO_TRANSACTION, ids);
        boolean there = (found != null && found[0] != null);
        // Without transaction, so the undo writes no new undo or log records.
        if ("Delete".equals(op) && there) {
          removeTuple(ids[0]);
        } else if ("Write".equals(op) && !there) {
          insertIntoStoreAndIndex(NO_TRANSACTION, t);
          expireLater(t);
        }
      }
    } catch (LMAbortedException lme) {
      throw lme;
    } catch (TupleSpaceException tse) {
      _log.exception(TS_TSDB | TS_LOW, _className, "undo", tse);
    }
  }

  // ---------------------------< transactions >--------------------------

  /**
   * End of a transaction (commit or abort): releases its locks (hook), then
   * fires the events of its committed changes and looks at the waiters.
   */
  public void cleanupTransaction(String clientID_) {
    // Locks go first, so waiters woken below can lock the tuples that were changed.
    releaseLocks(clientID_);
    Vector changes;
    synchronized (this) {
      changes = (Vector) _pending.remove(clientID_);
    }
    // No recorded change (and no undo) means nothing was changed here, so the waiters are not
    // looked at.
    if (changes == null)
      return;
    for (int i = 0; i < changes.size(); i++) {
      Object[] change = (Object[]) changes.elementAt(i);
      fireEvent((String) change[0], (SuperTuple) change[1]);
    }
    processWaiters();
  }

  /** Releases the locks of the transaction; nothing to do by default */
  protected void releaseLocks(String clientID_) {
  }

  /** True when the transaction of the client id is open */
  public boolean verifyTransaction(String clientID_) {
    return transaction(clientID_) != null;
  }

  /** The open transaction of the client id, or null ("ignore client id" has none) */
  protected TransactionRecord transaction(String clientID_) {
    if (clientID_ == null || NO_TRANSACTION.equals(clientID_))
      return null;
    return transactionManager().getTransRecord(clientID_);
  }

  protected TransactionManager transactionManager() {
    return TSServer.getTransMgr();
  }

  /**
   * Records a change ("Write" or "Delete" of t): inside a transaction the
   * undo and log records are written and the change waits for the end of
   * the transaction; without one, its events fire and the waiters are
   * looked at now. Call it without holding this database's monitor.
   */
  protected void changed(String clientID_, String op_, SuperTuple t_) {
    TransactionRecord tr = transaction(clientID_);
    if (tr == null) {
      fireEvent(op_, t_);
      // Only a write can make a parked read or take succeed.
      if ("Write".equals(op_))
        processWaiters();
      return;
    }
    TransactionManager tm = transactionManager();
    // The undo record is the inverse change: a "Write" is undone by "Delete", and the other way
    // round.
    tm.writeUndoRecord(clientID_, this, "Write".equals(op_) ? "Delete" : "Write", t_);
    tm.writeLogRecord(clientID_, this, op_, t_);
    synchronized (this) {
      Vector changes = (Vector) _pending.get(clientID_);
      if (changes == null) {
        changes = new Vector();
        _pending.put(clientID_, changes);
      }
      // Kept in order of the changes; uncommitted() relies on that to find the first change of an
      // id.
      changes.addElement(new Object[] {op_, t_});
    }
  }

  /**
   * What open transactions changed in this database, for a checkpoint that
   * holds the committed state only: [0] the tuples they wrote (by identity),
   * [1] the committed tuples they deleted (the first change of that id in
   * the transaction is its delete).
   */
  protected synchronized Object[] uncommitted() {
    // Keyed by identity, so an equal but distinct committed tuple is not mistaken for an
    // uncommitted one.
    IdentityHashMap written = new IdentityHashMap();
    Vector deleted = new Vector();
    for (Enumeration e = _pending.elements(); e.hasMoreElements();) {
      Vector changes = (Vector) e.nextElement();
      Hashtable seen = new Hashtable();
      for (int i = 0; i < changes.size(); i++) {
        Object[] change = (Object[]) changes.elementAt(i);
        SuperTuple t = (SuperTuple) change[1];
        if ("Write".equals(change[0]))
          written.put(t, t);
        else if (t.getTupleID() != null && !seen.containsKey(t.getTupleID()))
          deleted.addElement(t);
        if (t.getTupleID() != null)
          seen.put(t.getTupleID(), t);
      }
    }
    return new Object[] {written, deleted};
  }

  // ---------------------------< internal waiters >--------------------------

  /**
   * WaitToRead / WaitToTake. template_ is the IWTuple that TSDispatch made;
   * the command runs under its client id. When a tuple is there it is the
   * answer; otherwise the command is parked and a NoResponseTuple returned,
   * and the answer is sent later by processWaiters.
   */
  public SuperTuple asyncBlockingCmd(String clientID_, String command_, SuperTuple template_,
      TSResponse response_, String transactionID_) throws TSDBException {
    if (!(template_ instanceof IWTuple))
      return blockingTry(clientID_, command_, template_);
    IWTuple iw = (IWTuple) template_;
    while (true) {
      long changes;
      synchronized (_internalWaiters) {
        // The count is read before the try. If processWaiters runs between a failed try and the
        // parking, the count has moved and the try is repeated, so that change is not missed.
        changes = _changeCount;
      }
      // Runs under the client id and command kept in the IWTuple, not the arguments.
      SuperTuple t = blockingTry(iw.getClientID(), iw.getCommand(), iw.getTemplate());
      if (t != null)
        return t;
      synchronized (_internalWaiters) {
        if (changes == _changeCount) {
          _internalWaiters.addElement(iw);
          if (TSLogger.traceOn)
            _log.text(TS_TSDB | TS_LOW, _className, "asyncBlockingCmd", "Parked " + iw);
          return new NoResponseTuple();
        }
      }
    }
  }

  /** One try of a WaitToRead (read) or WaitToTake (take) */
  private SuperTuple blockingTry(String clientID_, String command_, SuperTuple template_)
      throws TSDBException {
    if (template_ == null)
      return null;
    if (!"WaitToTake".equals(command_))
      return readTuple(clientID_, template_);
    TupleID tid = lockTupleByQuery(clientID_, template_);
    if (tid == null)
      return null;
    TupleID[] tids = {tid};
    SuperTuple[] result = readTuplesById(clientID_, tids);
    // The tuple may have gone between the lock and the read.
    if (result == null || result[0] == null)
      return null;
    deleteTuplesById(clientID_, tids);
    return result[0];
  }

  /**
   * Looks at the parked commands, oldest first, after a committed change:
   * each one that now finds a tuple gets its answer, and is committed when
   * its flag is 1.
   */
  protected void processWaiters() {
    Object[] waiters;
    synchronized (_internalWaiters) {
      // Raising the count and taking the snapshot in one lock makes a concurrent asyncBlockingCmd
      // try again instead of parking unseen.
      _changeCount++;
      waiters = _internalWaiters.toArray();
    }
    for (int i = 0; i < waiters.length; i++) {
      IWTuple iw = (IWTuple) waiters[i];
      // Skips commands dropped since the snapshot.
      if (!_internalWaiters.contains(iw))
        continue;
      String status = "OK";
      SuperTuple answer;
      try {
        answer = blockingTry(iw.getClientID(), iw.getCommand(), iw.getTemplate());
        // Still nothing found: the command stays parked.
        if (answer == null)
          continue;
      } catch (TupleSpaceException tse) {
        _log.exception(TS_TSDB | TS_LOW, _className, "processWaiters", tse);
        // The exception becomes the answer, and the command is dropped like an answered one.
        status = "Exception";
        try {
          answer = new Tuple(new TupleSpaceServerException(tse));
        } catch (TupleSpaceException tse2) {
          answer = null;
        }
      }
      // Only the caller that removes the command sends its answer, so each is answered at most
      // once.
      if (!_internalWaiters.removeElement(iw))
        continue;  // purged meanwhile: its transaction is aborted
      if (TSLogger.traceOn)
        _log.text(TS_TSDB | TS_LOW, _className, "processWaiters", "Answer " + iw + ": " + answer);
      boolean sent = iw.getResponse().sendResponse(status, iw.getSeq(), answer);
      if (iw.getFlag() != null && iw.getFlag().intValue() == 1) {
        // An auto-commit command (flag 1) commits only when the answer went out as OK; otherwise
        // it aborts, which undoes a take made by the try.
        if (sent && "OK".equals(status))
          transactionManager().commitTrans(iw.getClientID());
        else
          transactionManager().abortTrans(iw.getClientID());
      }
    }
  }

  /** The client ids of the parked commands */
  public ArrayList internalWaiters() {
    ArrayList ids = new ArrayList();
    synchronized (_internalWaiters) {
      for (int i = 0; i < _internalWaiters.size(); i++)
        ids.add(((IWTuple) _internalWaiters.elementAt(i)).getClientID());
    }
    return ids;
  }

  /**
   * Drops the parked commands of the client id; those of an auto-commit
   * command (flag 1) end their transaction.
   * @return true if one was dropped
   */
  public boolean removeInternalWaiter(String clientID_) {
    Vector removed = new Vector();
    synchronized (_internalWaiters) {
      // Backwards, so removing an entry does not shift those still to be visited.
      for (int i = _internalWaiters.size() - 1; i >= 0; i--) {
        IWTuple iw = (IWTuple) _internalWaiters.elementAt(i);
        if (iw.getClientID().equals(clientID_)) {
          _internalWaiters.removeElementAt(i);
          removed.addElement(iw);
        }
      }
    }
    // Transactions are ended outside the lock.
    for (int i = 0; i < removed.size(); i++) {
      IWTuple iw = (IWTuple) removed.elementAt(i);
      if (iw.getFlag() != null && iw.getFlag().intValue() == 1)
        transactionManager().abortTrans(iw.getClientID());
    }
    return removed.size() > 0;
  }

  // ---------------------------< external waiters (events) >--------------------------

  /** The event registrations */
  public ArrayList waiters() {
    ArrayList list = new ArrayList();
    synchronized (_externalWaiters) {
      list.addAll(_externalWaiters);
    }
    return list;
  }

  /**
   * EventRegister: argTuple_ = Tuple(Integer eventSeq, String eventName,
   * SuperTuple template). Each later committed change of that kind whose
   * tuple the template matches is sent as ("OK", eventSeq, tuple).
   */
  public void addExternalWaiter(SuperTuple argTuple_, TSResponse response_)
      throws TupleSpaceException {
    ExternalWaiter w = new ExternalWaiter();
    w._seq = (Integer) argTuple_.getField(0).getValue();
    w._event = (String) argTuple_.getField(1).getValue();
    w._template = (SuperTuple) argTuple_.getField(2).getValue();
    w._response = response_;
    _externalWaiters.addElement(w);
    if (TSLogger.traceOn)
      _log.text(TS_EVENT | TS_LOW, _className, "addExternalWaiter", "Registered " + w);
  }

  /**
   * EventDeRegister: argTuple_ = Tuple(Integer seq); seq 0 removes every
   * registration of this communicator.
   */
  public void removeExternalWaiter(SuperTuple argTuple_, TSResponse response_)
      throws TupleSpaceException {
    int seq = ((Integer) argTuple_.getField(0).getValue()).intValue();
    synchronized (_externalWaiters) {
      for (int i = _externalWaiters.size() - 1; i >= 0; i--) {
        ExternalWaiter w = (ExternalWaiter) _externalWaiters.elementAt(i);
        // Communicators are compared by identity; seq 0 removes all of this communicator's
        // registrations.
        if (w._response == response_ && (seq == 0 || w._seq.intValue() == seq))
          _externalWaiters.removeElementAt(i);
      }
    }
  }

  /** Sends the event to each registration of that event whose template matches t_ */
  protected void fireEvent(String event_, SuperTuple t_) {
    // Snapshot, so responses are sent without holding the vector; a registration added meanwhile
    // misses this event.
    Object[] all = _externalWaiters.toArray();
    for (int i = 0; i < all.length; i++) {
      ExternalWaiter w = (ExternalWaiter) all[i];
      // A null template matches every tuple of the event.
      if (!w._event.equals(event_) || (w._template != null && !w._template.matches(t_)))
        continue;
      if (TSLogger.traceOn)
        _log.text(TS_EVENT | TS_LOW, _className, "fireEvent", event_ + " to " + w + ": " + t_);
      if (!w._response.sendResponse("OK", w._seq, t_))
        _externalWaiters.removeElement(w);  // the connection is gone
    }
  }

  // ---------------------------< helpers >--------------------------

  private Checkpointer checkpointer() {
    // Found on first use; when none is registered it stays null, and checkpoint and restore do
    // nothing.
    if (_checkpointer == null)
      _checkpointer = (Checkpointer) TSReference.getRef(Checkpointer.class);
    return _checkpointer;
  }

  private static synchronized String localHost() {
    if (_localHost == null) {
      try {
        // Looked up once per JVM; this becomes the first part of every tuple id. Failure falls
        // back to "localhost".
        _localHost = java.net.InetAddress.getLocalHost().getHostName();
      } catch (IOException ioe) {
        _localHost = "localhost";
      }
    }
    return _localHost;
  }

} // TSDB
