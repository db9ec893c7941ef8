/*
 * Stores tuples in a fixed table of 4096 slots addressed by offset and counts the occupied ones.
 * Offsets come from nextAvailable, which hands out each index once in increasing order. Freed
 * slots are never handed out again, so spaceAvail turns false after 4096 allocations even if
 * tuples were deleted. insertTuple fills a slot at a given offset, fetchTuple reads one by an
 * MMTupleID's offset, and deleteTuple clears one.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSServerException;

/********************************************************************
 * This class is internal TS Server class.
 * This class partitions space.
 * a partition is an array of tuples.
 *********************************************************************/

public class Partition
    implements TSLogTypes {

  SuperTuple[] _tupleTable;
  /**
   * Number of occupied slots; partEmpty reports true only when this is zero.
   */
  int _tupleCount;
  int _partNumber;
  public static final int _MAX_RECORDS = 4096;
  /**
   * Next offset nextAvailable will return; it only grows.
   */
  int _nextFreeIndex = 0;

  //for logging
  private static String _className = "com.ibm.tspaces.server.tsmmdb.Partition";
  private static TSLogger _logger = TSLogger.getLogger();

  public Partition(int partNumber_) {
    _tupleCount = 0;
    _partNumber = partNumber_;
    _tupleTable = new SuperTuple[_MAX_RECORDS];
    for (int i = 0; i < _MAX_RECORDS; i++) {
      _tupleTable[i] = null;
    }
  }

  public int getCount() {
    return _tupleCount;
  }

  public void insertTuple(SuperTuple tuple_, int offset_) throws
      TupleSpaceException {
    // An occupied slot is refused, and the count rises only on success; an offset outside 0..4095
    // throws ArrayIndexOutOfBoundsException.
    if (_tupleTable[offset_] == null) {
      _tupleTable[offset_] = tuple_;
      ++_tupleCount;
    }
    else {
      throw new TSServerException("PartSlotNotEmpty", new Object[] {new Integer(offset_)});
    }
  }

  SuperTuple fetchTuple(MMTupleID tid_) {

    // Only the offset of the id is used; its partition number is not checked here.
    return _tupleTable[tid_._offset];
  }




  void deleteTuple(int offset_) {
    --_tupleCount;
    // An already empty slot is only logged, and the slot is set to null either way.
    if (_tupleTable[offset_] == null) {
      _logger.text(4612L, _className, "deleteTuple",
                   "Problem in partition.deleteTuple already null");
    }

      _tupleTable[offset_] = null;
  }

  // Slots are handed out sequentially; freed slots are not reused.
  boolean spaceAvail() {
    return _nextFreeIndex < _MAX_RECORDS;
  }

  int nextAvailable() {
    // Post-increment returns the current index and then advances, so successive calls give 0, 1, 2
    // and so on. There is no bound check here: without spaceAvail being true first, the offset can
    // be 4096 or more and insertTuple then fails on the array.
    return _nextFreeIndex++;
  }

  boolean partEmpty() {
    return _tupleCount == 0;
  }

}
