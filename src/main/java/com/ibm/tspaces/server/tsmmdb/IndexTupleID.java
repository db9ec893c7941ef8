package com.ibm.tspaces.server.tsmmdb;

/********************************************************************
 * This class is internal TS Server class.
 * The entry of an index: the slot of a tuple (partition and offset) and
 * the position of the indexed field in that tuple. A tuple with two fields
 * of the same name has two entries in the index of that name.
 *********************************************************************/
public class IndexTupleID extends MMTupleID {

  int _fieldIndex;

  public IndexTupleID(int partition_, int offset_, int fieldIndex_) {
    super(partition_, offset_);
    _fieldIndex = fieldIndex_;
  }

  public IndexTupleID(MMTupleID mmTID_, int fieldIndex_) {
    super(mmTID_._partitionNumber, mmTID_._offset);
    _fieldIndex = fieldIndex_;
  }

  /**
   * Two index entries are equal when slot and field position are equal;
   * against a plain MMTupleID only the slot counts.
   */
  public boolean equals(Object t_) {
    if (t_ instanceof IndexTupleID) {
      // Both sides are index entries, so the field position must match as well as the slot.
      return super.equals(t_) && (_fieldIndex == ((IndexTupleID) t_)._fieldIndex);
    }
    // Against a plain MMTupleID, the field position is ignored.
    return super.equals(t_);
  }

  public int hashCode() {
    // Leaves out _fieldIndex, so entries that differ only in field position share a hash. That
    // keeps the hash equal for objects that equals() matches against a plain MMTupleID. With 4096
    // slots per partition, partition 2 offset 5 gives 2 * 4096 + 5 = 8197.
    return (_partitionNumber * Partition._MAX_RECORDS) + _offset;
  }

  public Object clone() {
    // The copy keeps the field position, so it equals the original.
    return new IndexTupleID(_partitionNumber, _offset, _fieldIndex);
  }

  public String toString() {
    return "IndexTupleID: " + _partitionNumber + ":" + _offset + ":" + _fieldIndex;
  }

}
