package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleID;

import java.io.Serializable;

/********************************************************************
 * This class is internal TS Server class.
 * This class is allocated for every tuple inserted into the space
 * The index maps the tuple ID to the appropriate MMTupleID.
 *********************************************************************/
public class MMTupleID extends TupleID

    implements Serializable,Cloneable {    

  protected int _partitionNumber;
  protected int _offset;
  protected String _mmTID = null;

  public MMTupleID(int partition, int offset) {
    super();
    _partitionNumber = partition;
    _offset = offset;
  }

  public MMTupleID() {    
    super();
  }

  /**
   * Identity is the partition and offset pair only; fields inherited from TupleID play no part in
   * equality.
   */
  public boolean equals(Object t_) {

    if (!(t_ instanceof MMTupleID)) {
      return false;
    }
    MMTupleID otherTID = (MMTupleID) t_;
    return ( (_partitionNumber == otherTID._partitionNumber)
            &&
            (_offset == otherTID._offset) );
  }

  public int hashCode() {
    return 31 * _partitionNumber + _offset;
  }

  /**
   * Builds a fresh object from partition and offset, so the cached string form is rebuilt on
   * demand.
   */
  public Object clone() {

    return new MMTupleID(_partitionNumber,_offset);
  }

  /**
   * The "partition:offset" string is built once and cached, e.g. partition 3, offset 17 gives
   * "3:17".
   */
  public String getMMTID() {
    if (_mmTID == null) {
      _mmTID = _partitionNumber + ":" + _offset;
    }
    return _mmTID;
  }

  public String toString() {
     return "MMTupleID: " + _partitionNumber + ":" + _offset;
   }

}
