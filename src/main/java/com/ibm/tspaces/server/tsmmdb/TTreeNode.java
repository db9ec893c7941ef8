package com.ibm.tspaces.server.tsmmdb;

/********************************************************************
 * This class is internal TS Server class.
 *
 * A node of a T-tree: a sorted array of index entries (1-based; slot 0 is
 * not used) with links to its children and its parent. _updateCount
 * changes with every change of the node's entries, so that a ScanBlock
 * positioned in the node can tell that its position may be stale.
 *********************************************************************/
class TTreeNode {

  /** the most entries a node holds */
  static final int _MAX_ELEMENTS = 16;

  /**
   * Slot 0 is unused, and one slot past _MAX_ELEMENTS lets an insert briefly overfill the node
   * until the tree moves its smallest entry out.
   */
  MMTupleID[] _element = new MMTupleID[_MAX_ELEMENTS + 2];

  int _count = 0;

  TTreeNode _leftChild = null;

  TTreeNode _rightChild = null;

  TTreeNode _parent = null;

  /** height of the subtree of this node (a leaf has 1) */
  int _height = 1;

  int _updateCount = 0;

  TTreeNode(TTreeNode parent_) {
    _parent = parent_;
  }

  /** the entry at mark (1-based) */
  MMTupleID tNodeGetElement(int mark_) {
    return _element[mark_];
  }

  /** the number of entries */
  int tNodeCount() {
    return _count;
  }

  /** Inserts an entry at position mark (1-based); the entries from mark on move right. */
  void insertAt(int mark_, MMTupleID id_) {
    // Shifts from the end so that no entry is overwritten before it moves; mark_ must lie in
    // 1.._count+1.
    for (int i = _count; i >= mark_; i--) {
      _element[i + 1] = _element[i];
    }
    _element[mark_] = id_;
    _count++;
    _updateCount++;
  }

  /** Removes and returns the entry at mark (1-based). */
  MMTupleID removeAt(int mark_) {
    MMTupleID id = _element[mark_];
    for (int i = mark_; i < _count; i++) {
      _element[i] = _element[i + 1];
    }
    // Clears the freed last slot.
    _element[_count] = null;
    _count--;
    _updateCount++;
    return id;
  }

  boolean full() {
    // Greater-or-equal, because an insert can leave one entry too many until that entry is moved.
    return _count >= _MAX_ELEMENTS;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("TTreeNode(");
    for (int i = 1; i <= _count; i++) {
      if (i > 1) {
        sb.append(", ");
      }
      sb.append(_element[i]);
    }
    sb.append(")");
    return sb.toString();
  }

}
