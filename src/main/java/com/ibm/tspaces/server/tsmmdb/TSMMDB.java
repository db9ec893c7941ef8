package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.CheckpointException;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSDBException;
import com.ibm.tspaces.server.TSDBInterface;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TransactionRecord;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;

/********************************************************************
 * The in-memory database of a tuple space.
 *
 * The tuples are kept in Partitions of 4096 slots; a slot is used once, so
 * a new Partition is added when the last one is used up. A Hashtable maps
 * the TupleID of each tuple to its slot (MMTupleID). The IndexManager keeps
 * a T-tree index per field name, and the "TimeStamp Index" of a space made
 * with the ResultOrderFIFO option. Queries go through QueryPlan and the
 * TS*Query classes: Read and Take are single queries with lock mode 1 (S)
 * and 2 (X), Scan, Count and the multi commands are multi queries.
 *
 * Locking is two-level through the LockManager: a space lock (S/X for a
 * multi query, IS/IX before single tuples) and a lock per tuple (S/X), held
 * until the transaction ends. A lock request that waits releases this
 * database's monitor. The client id "ignore client id" takes no locks.
 *
 * Expired tuples are never read, taken, counted or found by id.
 *********************************************************************/
public class TSMMDB extends TSDB implements TSDBInterface, TSLogTypes {

  public static final String _DB_TYPE = "MMDB";

  /**
   * Same values as the lock modes of LockManager.
   */
  private static final int S = 1, X = 2, IS = 3, IX = 4;

  IndexManager _indexManager;

  /** number of partitions */
  int _partCount = 0;

  /** the partitions (Partition), _partCount of them */
  Object[] _partTable = new Object[4];

  /** TupleID -> MMTupleID of every stored tuple */
  private Hashtable _tidTable = new Hashtable();

  private static String _className = "com.ibm.tspaces.server.tsmmdb.TSMMDB";
  private static TSLogger _logger = TSLogger.getLogger();

  /**
   * @param tsName_ name of the space
   * @param checkpointer_ gives the checkpoint streams
   * @param ct_ the options of the space, or null; ResultOrderFIFO (or
   *   "TimeStamp Index") true orders results by write time, "Structure Index"
   *   true indexes the tuple structure
   */
  public TSMMDB(String tsName_, Checkpointer checkpointer_, ConfigTuple ct_)
      throws TupleSpaceException {
    super(tsName_, checkpointer_);
    _indexManager = new IndexManager(this);
    // The first partition is made here, so _partTable[_partCount - 1] always exists when
    // inserting.
    newPartition();
    if (ct_ != null) {
      // Either option creates the same "TimeStamp Index".
      if (ct_.getOptionBoolean(ConfigTuple.FIFO, false) ||
          ct_.getOptionBoolean(ConfigTuple.TIMESTAMP_INDEX, false))
        _indexManager.indexCreate(ConfigTuple.TIMESTAMP_INDEX, Long.class, null, false);
      if (ct_.getOptionBoolean(ConfigTuple.STRUCT_INDEX, false))
        _indexManager.indexCreate(ConfigTuple.STRUCT_INDEX, String.class, null, false);
    }
  }

  public String getDBType() {
    return _DB_TYPE;
  }

  // ---------------------------< reads >------------------------------

  public SuperTuple readTuple(String clientID_, SuperTuple template_) throws TSDBException {
    Vector found;
    // The query runs while holding the database monitor. A lock wait inside it releases the
    // monitor.
    synchronized (this) {
      found = query(clientID_, template_, S, true);
    }
    // null when nothing matches.
    return found.isEmpty() ? null : (SuperTuple) found.elementAt(0);
  }

  /** All matching tuples, as the fields of a Tuple */
  public Tuple scanTuple(String clientID_, SuperTuple template_) throws TSDBException {
    Vector found;
    synchronized (this) {
      found = query(clientID_, template_, S, false);
    }
    Tuple result = new Tuple();
    try {
      for (int i = 0; i < found.size(); i++)
        result.add((SuperTuple) found.elementAt(i));
    } catch (TupleSpaceException tse) {
      throw new TSMMDBException("TSMMDB0001", tse);
    }
    return result;
  }

  public int countTuple(String clientID_, SuperTuple template_) throws TSDBException {
    synchronized (this) {
      return query(clientID_, template_, S, false).size();
    }
  }

  /** The tuples of the ids, read-locked; null for an id not stored or expired */
  public SuperTuple[] readTuplesById(String clientID_, TupleID[] ids_) throws TSDBException {
    SuperTuple[] result = new SuperTuple[ids_.length];
    synchronized (this) {
      // IS on the space comes before the S locks on its tuples.
      lockSpace(clientID_, _tsName, IS);
      for (int i = 0; i < ids_.length; i++) {
        // An id that is not stored is not locked and its slot stays null.
        if (ids_[i] == null || _tidTable.get(ids_[i]) == null)
          continue;
        lockTuple(clientID_, _tsName, ids_[i], S);
        // Fetched again after the lock: a lock wait releases the monitor, and the tuple may have
        // been taken meanwhile.
        SuperTuple t = stored(ids_[i]);
        if (t != null && !t.isExpired())
          result[i] = t;
      }
    }
    return result;
  }

  /** The stored tuples of the ids (expired ones too), without locks */
  public synchronized SuperTuple[] getTuplesById(String clientID_, TupleID[] ids_)
      throws TSDBException {
    SuperTuple[] result = new SuperTuple[ids_.length];
    for (int i = 0; i < ids_.length; i++)
      result[i] = (ids_[i] == null) ? null : stored(ids_[i]);
    return result;
  }

  // ---------------------------< locks by query / id >------------------------------

  /** Write-locks the first matching tuple; its id, or null */
  public TupleID lockTupleByQuery(String clientID_, SuperTuple template_) throws TSDBException {
    Vector found;
    synchronized (this) {
      found = query(clientID_, template_, X, true);
    }
    return found.isEmpty() ? null : ((SuperTuple) found.elementAt(0)).getTupleID();
  }

  /** Write-locks all matching tuples; their ids (an empty array when none matches) */
  public TupleID[] lockTuplesByQuery(String clientID_, SuperTuple template_)
      throws TSDBException {
    Vector found;
    synchronized (this) {
      found = query(clientID_, template_, X, false);
    }
    TupleID[] ids = new TupleID[found.size()];
    for (int i = 0; i < ids.length; i++)
      ids[i] = ((SuperTuple) found.elementAt(i)).getTupleID();
    return ids;
  }

  /** Write-locks the tuples of the ids for the transaction; true for each stored one */
  public boolean[] lockTuplesById(String clientID_, TupleID[] ids_, String transactionID_)
      throws TSDBException {
    boolean[] locked = new boolean[ids_.length];
    synchronized (this) {
      lockSpace(clientID_, _tsName, IX);
      for (int i = 0; i < ids_.length; i++) {
        // False when the tuple is gone after the lock wait, as well as when the id is not stored.
        if (ids_[i] != null && _tidTable.get(ids_[i]) != null)
          locked[i] = lockTuple(clientID_, _tsName, ids_[i], X) && stored(ids_[i]) != null;
      }
    }
    return locked;
  }

  public void unlockTuplesById(String clientID_, TupleID[] ids_, String transactionID_)
      throws TSDBException {
    for (int i = 0; i < ids_.length; i++) {
      if (ids_[i] != null)
        unlockTuple(clientID_, _tsName, ids_[i], true);
    }
  }

  // ---------------------------< changes >------------------------------

  /**
   * Stores the tuple: a tuple without id gets a new id and timestamp. It is
   * write-locked for the transaction until it ends. The elements of the
   * documents of its XMLFields are stored too (handleFieldTypes).
   */
  public TupleID writeTuple(String clientID_, SuperTuple t_) throws TSDBException {
    // The id has to exist before locking, because the tuple lock is named by it.
    assignID(t_);
    if (t_.getFieldType() != 0)
      handleFieldTypes(clientID_, t_, 1);
    synchronized (this) {
      // IX on the space, then the tuple is stored, then X-locked, all while holding the monitor.
      lockSpace(clientID_, _tsName, IX);
      insertIntoStoreAndIndex(clientID_, t_);
      lockTuple(clientID_, _tsName, t_.getTupleID(), X);
    }
    // Expiry scheduling and change notification happen outside the monitor.
    expireLater(t_);
    changed(clientID_, "Write", t_);
    return t_.getTupleID();
  }

  /**
   * Replaces the tuple with the id of the template (or else the first
   * tuple the template matches) by newTuple_, which gets that id.
   * @return the id, or null when nothing matched
   */
  public TupleID updateTuple(String clientID_, SuperTuple template_, SuperTuple newTuple_)
      throws TSDBException {
    TupleID tid = template_.getTupleID();
    if (tid == null)
      tid = lockTupleByQuery(clientID_, template_);
    if (tid == null)
      return null;
    TupleID[] tids = {tid};
    deleteTuplesById(clientID_, tids);
    // Keeps the old id, so the X lock on that id still covers the new tuple.
    newTuple_.setTupleID(tid);
    newTuple_.setTimeStamp(0);
    writeTuple(clientID_, newTuple_);
    return tid;
  }

  /** Deletes the tuples of the ids (those not stored or expired are left) */
  public void deleteTuplesById(String clientID_, TupleID[] ids_) throws TSDBException {
    takeLockedTuplesById(clientID_, ids_);
  }

  /**
   * Takes the tuples of the ids, write-locked, with the XMLTuples of their
   * documents.
   * @return the tuples taken; null for an id not stored or expired
   */
  public SuperTuple[] takeLockedTuplesById(String clientID_, TupleID[] ids_)
      throws TSDBException {
    SuperTuple[] result = new SuperTuple[ids_.length];
    synchronized (this) {
      lockSpace(clientID_, _tsName, IX);
      for (int i = 0; i < ids_.length; i++) {
        // The stored check comes before locking, so ids that are not stored are never locked.
        if (ids_[i] == null || _tidTable.get(ids_[i]) == null)
          continue;
        lockTuple(clientID_, _tsName, ids_[i], X);
        SuperTuple t = stored(ids_[i]);
        // Checked again after the lock, because a lock wait releases the monitor.
        if (t == null || t.isExpired())
          continue;
        removeTuple(ids_[i]);
        result[i] = t;
      }
    }
    // Change notification and document handling happen after leaving the monitor.
    for (int i = 0; i < result.length; i++) {
      if (result[i] == null)
        continue;
      changed(clientID_, "Delete", result[i]);
      if (result[i].getFieldType() != 0)
        handleFieldTypes(clientID_, result[i], 2);
    }
    return result;
  }

  /**
   * Deletes every tuple that has not expired, under an X lock of the space.
   * @return the number deleted
   */
  public int deleteAll(String clientID_) throws TSDBException {
    Vector deleted = new Vector();
    synchronized (this) {
      // X on the space conflicts with every mode other transactions could hold on it.
      lockSpace(clientID_, _tsName, X);
      for (int i = 0; i < _partCount; i++) {
        Partition p = (Partition) _partTable[i];
        // Scanning stops once the partition is empty, which can happen part way as tuples are
        // removed.
        for (int j = 0; j < Partition._MAX_RECORDS && !p.partEmpty(); j++) {
          SuperTuple t = p._tupleTable[j];
          if (t != null && !t.isExpired()) {
            removeTuple(t.getTupleID());
            deleted.addElement(t);
          }
        }
      }
    }
    for (int i = 0; i < deleted.size(); i++)
      changed(clientID_, "Delete", (SuperTuple) deleted.elementAt(i));
    return deleted.size();
  }

  // ---------------------------< indexes >------------------------------

  /**
   * IndexCreate: argTuple_ = Tuple(String name, Class keyClass (a value or
   * the type of a formal field), ConfigTuple ct or null, Boolean rebuild).
   * @return the status of the index, Tuple(name, text)
   */
  public Tuple indexCreate(String clientID_, SuperTuple argTuple_) throws TSDBException {
    try {
      // Field 0 is the name and field 1 the key class. Fields 2 and 3 are optional.
      String name = (String) argTuple_.getField(0).getValue();
      Class keyClass = (Class) argTuple_.getField(1).getValue();
      ConfigTuple ct = null;
      boolean rebuild = false;
      if (argTuple_.numberOfFields() > 2)
        ct = (ConfigTuple) argTuple_.getField(2).getValue();
      // A null fourth field leaves rebuild false.
      if (argTuple_.numberOfFields() > 3 && argTuple_.getField(3).getValue() != null)
        rebuild = ((Boolean) argTuple_.getField(3).getValue()).booleanValue();
      synchronized (this) {
        _indexManager.indexCreate(name, keyClass, ct, rebuild);
      }
      return _indexManager.indexStatus(name);
    } catch (TSDBException dbe) {
      // Database errors pass through unwrapped. Only other TupleSpaceExceptions are wrapped.
      throw dbe;
    } catch (TupleSpaceException tse) {
      throw new TSMMDBIndexException("IndexCreateExc", tse);
    }
  }

  /** IndexStatus: argTuple_ = Tuple(String name); Tuple(name, text) */
  public Tuple indexStatus(String clientID_, SuperTuple argTuple_) throws TSDBException {
    try {
      return _indexManager.indexStatus((String) argTuple_.getField(0).getValue());
    } catch (TupleSpaceException tse) {
      throw new TSMMDBIndexException("IndexExc", tse);
    }
  }

  /** IndexDestroy: argTuple_ = Tuple(String name) */
  public void indexDestroy(String clientID_, SuperTuple argTuple_) throws TSDBException {
    try {
      String name = (String) argTuple_.getField(0).getValue();
      synchronized (this) {
        _indexManager.indexDestroy(name);
      }
    } catch (TupleSpaceException tse) {
      throw new TSMMDBIndexException("IndexExc", tse);
    }
  }

  /** The index of that name (a TTreeRoot or "NoIndex"), or null */
  public Object getIndex(String name_) {
    return _indexManager.getIndex(name_);
  }

  // ---------------------------< storage >------------------------------

  public int getNumberOfTuples() {
    int count = 0;
    for (int i = 0; i < _partCount; i++)
      count += ((Partition) _partTable[i]).getCount();
    return count;
  }

  /** The tuple in that slot, or null */
  public SuperTuple fetchTuple(MMTupleID mmTID_) {
    // A slot outside the existing partitions gives null, not an exception.
    if (mmTID_ == null || mmTID_._partitionNumber < 0 || mmTID_._partitionNumber >= _partCount)
      return null;
    return ((Partition) _partTable[mmTID_._partitionNumber]).fetchTuple(mmTID_);
  }

  /** The slot of the tuple with that id, or null */
  public MMTupleID getMMTupleID(TupleID tid_) {
    // A slot id is returned as given, without checking that it holds a tuple.
    if (tid_ instanceof MMTupleID)
      return (MMTupleID) tid_;
    return (tid_ == null) ? null : (MMTupleID) _tidTable.get(tid_);
  }

  /** Stores a tuple that has its id and timestamp, and indexes it. */
  protected synchronized void insertIntoStoreAndIndex(String clientID_, SuperTuple t_)
      throws TSDBException {
    // Only the last partition takes new tuples, because slots are never reused.
    Partition p = (Partition) _partTable[_partCount - 1];
    if (!p.spaceAvail())
      p = newPartition();
    int part = _partCount - 1;
    int offset = p.nextAvailable();
    MMTupleID mmtid = new MMTupleID(part, offset);
    try {
      p.insertTuple(t_, offset);
    } catch (TupleSpaceException tse) {
      throw new TSMMDBException("PartSlotNotEmpty", new Object[] {new Integer(offset)}, tse);
    }
    _tidTable.put(t_.getTupleID(), mmtid);
    try {
      _indexManager.indexTuple(t_, part, offset);
    } catch (TupleSpaceException tse) {
      // leave nothing of the tuple behind
      _indexManager.deleteTuple(mmtid, t_);
      _tidTable.remove(t_.getTupleID());
      p.deleteTuple(offset);
      throw new TSMMDBIndexException("IndexExc", tse);
    }
    if (TSLogger.traceOn)
      _logger.text(TS_MMDB | TS_LOW, _className, "insertIntoStoreAndIndex",
        "Stored " + mmtid + " " + t_);
  }

  /** Removes the tuple with that id from the indexes and its partition */
  protected synchronized void removeTuple(TupleID tid_) throws TSDBException {
    MMTupleID mmtid = (MMTupleID) _tidTable.get(tid_);
    if (mmtid == null)
      return;
    SuperTuple t = fetchTuple(mmtid);
    if (t != null)
      _indexManager.deleteTuple(mmtid, t);  // reads the keys from the stored tuple
    // The slot is freed last, because deleteTuple above reads the keys from the stored tuple.
    _tidTable.remove(tid_);
    ((Partition) _partTable[mmtid._partitionNumber]).deleteTuple(mmtid._offset);
  }

  /** Writes the committed tuples: the stored ones not written by open transactions, and those they deleted */
  protected void dumpTuples(ObjectOutputStream out_) throws CheckpointException {
    try {
      synchronized (this) {
        Object[] open = uncommitted();
        // Uncommitted writes are matched by object identity, so only those exact objects are
        // skipped.
        IdentityHashMap written = (IdentityHashMap) open[0];
        Vector deleted = (Vector) open[1];
        for (int i = 0; i < _partCount; i++) {
          Partition p = (Partition) _partTable[i];
          for (int j = 0; j < Partition._MAX_RECORDS && !p.partEmpty(); j++) {
            SuperTuple t = p._tupleTable[j];
            if (t != null && !written.containsKey(t))
              out_.writeObject(t);
          }
        }
        // Tuples deleted by open transactions are still committed, so they are written back.
        for (int i = 0; i < deleted.size(); i++)
          out_.writeObject(deleted.elementAt(i));
      }
    } catch (IOException ioe) {
      throw new CheckpointException("CheckpointIOE", ioe.getMessage());
    }
  }

  public String status() {
    return super.status() + " partitions=" + _partCount + "\n" + _indexManager;
  }

  public String toString() {
    return "TSMMDB: Name=" + _tsName;
  }

  // ---------------------------< locking (used by the queries) >------------------------------

  /** The mode the client id holds on the space (tid_ null) or the tuple; 0 = none */
  public int getTransactionLockmode(String space_, TupleID tid_, String clientID_) {
    String name = lockName(space_, tid_);
    // A slot id for an empty slot gives no name, and so 0.
    return (name == null) ? 0 : lockManager().getLockMode(clientID_, name);
  }

  /** The strongest mode anyone holds on the space (tid_ null) or the tuple; 0 = none */
  public int testlock(String space_, TupleID tid_) {
    String name = lockName(space_, tid_);
    return (name == null) ? 0 : lockManager().testLock(name);
  }

  /** Locks the space for the transaction of the client id; waits until granted */
  public boolean lockSpace(String clientID_, String space_, int mode_) throws TSMMDBException {
    // Registers the database with the transaction before locking, so its locks are released when
    // the transaction ends.
    touch(clientID_);
    synchronized (this) {
      // The monitor passed to lock() must be held here, because a waiting request calls wait on
      // it.
      return lockManager().lock(clientID_, space_, space_, null, mode_, this);
    }
  }

  /**
   * Locks a tuple (its TupleID, or its slot) for the transaction of the
   * client id; waits until granted. False when the slot holds no tuple.
   */
  public boolean lockTuple(String clientID_, String space_, TupleID tid_, int mode_)
      throws TSMMDBException {
    TupleID tid = logicalID(tid_);
    // False for an empty slot, without touching the lock manager.
    if (tid == null)
      return false;
    touch(clientID_);
    synchronized (this) {
      // Same name as lockName(), so a tuple locked by slot or by TupleID gets one lock.
      return lockManager().lock(clientID_, space_ + "/" + tid.getID(), space_, tid, mode_, this);
    }
  }

  /** Early release of a tuple lock */
  public void unlockTuple(String clientID_, String space_, TupleID tid_, boolean early_) {
    String name = lockName(space_, tid_);
    if (name != null)
      lockManager().unlock(clientID_, name);
  }

  /** Early release of a space lock */
  public void unlockSpace(String clientID_, String space_, boolean early_) {
    lockManager().unlock(clientID_, space_);
  }

  /** Releases every lock of the transaction (at its end) */
  protected void releaseLocks(String clientID_) {
    lockManager().releaseAll(clientID_);
  }

  // ---------------------------< Private methods >------------------------------

  /**
   * Runs a query (a template, or Tuple(query)); the caller holds this
   * monitor. The matching tuples, each once, still stored and not expired.
   */
  private Vector query(String clientID_, SuperTuple template_, int lockMode_, boolean single_)
      throws TSMMDBException {
    QueryPlan plan = new QueryPlan(this, clientID_, template_, lockMode_, single_);
    Vector found = plan.apply(this);
    Vector result = new Vector();
    // A plan with no result gives an empty vector.
    if (found == null)
      return result;
    Hashtable seen = new Hashtable();
    for (int i = 0; i < found.size(); i++) {
      SuperTuple t = ((ResultTuple) found.elementAt(i)).getValue();
      if (t == null || t.isExpired() || t.getTupleID() == null)
        continue;
      // Identity check: skips a tuple that was taken or replaced under its id while a lock wait
      // released the monitor.
      if (seen.containsKey(t.getTupleID()) || stored(t.getTupleID()) != t)
        continue;
      seen.put(t.getTupleID(), t);
      result.addElement(t);
      if (single_)
        break;
    }
    return result;
  }

  /** The stored tuple with that id, or null */
  private SuperTuple stored(TupleID tid_) {
    return fetchTuple((MMTupleID) _tidTable.get(tid_));
  }

  private Partition newPartition() {
    if (_partCount == _partTable.length) {
      // Doubles the array, for example from 4 to 8 slots when the fifth partition is added.
      Object[] table = new Object[_partTable.length * 2];
      System.arraycopy(_partTable, 0, table, 0, _partCount);
      _partTable = table;
    }
    Partition p = new Partition(_partCount);
    _partTable[_partCount] = p;
    _partCount++;
    return p;
  }

  /** The TupleID of a tuple given by TupleID or by slot; null for an empty slot */
  private TupleID logicalID(TupleID tid_) {
    // A slot id becomes the TupleID of the tuple in that slot, so both forms name the same lock.
    if (tid_ instanceof MMTupleID) {
      SuperTuple t = fetchTuple((MMTupleID) tid_);
      return (t == null) ? null : t.getTupleID();
    }
    return tid_;
  }

  private String lockName(String space_, TupleID tid_) {
    if (tid_ == null)
      return space_;
    TupleID tid = logicalID(tid_);
    return (tid == null) ? null : space_ + "/" + tid.getID();
  }

  /** Registers this database with the transaction of the client id */
  private void touch(String clientID_) {
    TransactionRecord tr = transaction(clientID_);
    if (tr != null)
      tr.addDB(this);
  }

  private static LockManager lockManager() {
    LockManager lm = (LockManager) TSReference.getRef(LockManager.class);
    if (lm == null) {
      // Checked again while holding TSReference.class, so only one LockManager is made and
      // registered even when two threads arrive together.
      synchronized (TSReference.class) {
        lm = (LockManager) TSReference.getRef(LockManager.class);
        if (lm == null) {
          lm = new LockManager();
          TSReference.setRef(lm);
        }
      }
    }
    return lm;
  }

} // TSMMDB
