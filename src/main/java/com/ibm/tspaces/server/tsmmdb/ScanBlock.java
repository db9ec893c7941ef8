/*
 * Walks a T-tree index in key order, yielding ResultTuples one at a time either for one exact key
 * or for a Range. The constructor positions _currentNode and _mark through tTreeSearch.
 * getNextTuple reads the element at _mark and stops when its key differs from the search value or
 * reaches the range's upper bound; past a node's last element it moves to the in-order successor
 * node. Each node's _updateCount is captured in _lastState, and if it has changed by the next call
 * the scan returns null.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

/********************************************************************
 * This class is internal TS Server class.
 *********************************************************************/

public class ScanBlock
    implements TSLogTypes {

  Object _searchValue;

  Range _range;

  TTreeRoot _root;

  TSMMDB _tsMMDB;

  TTreeNode _currentNode;

  /**
   * 1-based position inside _currentNode; valid marks run from 1 to tNodeCount().
   */
  int _mark;

  /**
   * The node's _updateCount as seen when the scan entered it, compared on every call to detect
   * changes.
   */
  int _lastState;

  boolean _done;

  //for logging
  private static String _className = "com.ibm.tspaces.server.tsmmdb.ScanBlock";

  private static TSLogger _logger = TSLogger.getLogger();

  public ScanBlock(Object searchValue_, TTreeRoot root_) throws
      TupleSpaceException {

    _root = root_;
    _tsMMDB = _root._tsMMDB;
    if (searchValue_ instanceof Range) {
      initRangeScan( (Range) searchValue_);
    }
    else {
      _searchValue = searchValue_;
      _range = null;
      SearchStruct searchStruct = _root.tTreeSearch(_searchValue);
      _currentNode = searchStruct._markNode;
      if (searchStruct._found) {
        _lastState = _currentNode._updateCount;
      }
      else {
        // When the key is not found, _done is true, so this value is never compared.
        _lastState = 0;
      }
      _mark = searchStruct._mark;
      _done = !searchStruct._found;
    }
  }

  public ResultTuple getNextTuple() {
    if (_done) {
      return null;
    }
    // A changed node ends this call with null but does not set _done, so a later call checks
    // again.
    if (_lastState != _currentNode._updateCount) {
      _logger.text(270340L, _className, "getNextTuple",
                   "_lastState " + _lastState +
                   " != _currentNode._updateCount " +
                   _currentNode._updateCount);
      return null;
    }
    MMTupleID currentTID = _currentNode.tNodeGetElement(_mark);
    try {
      if (_range == null) {
        // Exact scan: stop at the first element whose key differs from the search value.
        _done = (_root._keySpec.compare(_searchValue, currentTID) != 0);
      }
      else {
        if (_range.getUpper() != null) {
          // The upper bound is exclusive, so an element equal to it ends the scan; with no upper
          // bound, only the end of the tree stops a range scan.
          _done = (_root._keySpec.compare(_range.getUpper(), currentTID) <= 0);
        }
      }
    }
    catch (Exception e) {
      _logger.exception(516L, _className, "getNextTuple", e);
      _done = true;
      return null;
    }
    if (_done) {
      return null;
    }
    ++_mark;
    // Past this node's last element, move to the successor node; getNextNode returns true when
    // none exists, so the current tuple is still returned and the next call gives null.
    if ( (_mark > _currentNode.tNodeCount()) && (!_done)) {
      _done = getNextNode();
    }
    SuperTuple currTuple = _tsMMDB.fetchTuple(currentTID);
    return new ResultTuple(currentTID, currTuple);
  }

  private boolean getNextNode() {

    TTreeNode parent;

    // The successor is the leftmost node of the right subtree; otherwise climb while arriving from
    // a right child, and the first ancestor reached from a left child is next.
    if (_currentNode._rightChild != null) {
      _currentNode = _currentNode._rightChild;
      while (_currentNode._leftChild != null) {
        _currentNode = _currentNode._leftChild;
      }
    }
    else {
      while ((parent = _currentNode._parent) != null) {
        if (!(parent._rightChild == _currentNode)){
          break;
        }
          _currentNode = parent;
      }
      if (parent == null) {
        // No ancestor was reached from a left child, so there is no successor and the scan is
        // over.
        _currentNode = null;
        return true;
      }
      else {
        _currentNode = parent;
      }
    }
    _mark = 1;
    _lastState = _currentNode._updateCount;
    return false;
  }

  /**
   * The following initializes a range based scan of values in the tree
   */

  private void initRangeScan(Range range_) throws TupleSpaceException {
    _range = range_;
    _searchValue = null;
    // When the lower bound is found, a nested exact scan runs past the elements equal to it and
    // its final position is adopted, so the lower bound is exclusive. With keys 3, 5, 5, 7 and
    // range (5, 8), the scan starts at 7.
    SearchStruct searchStruct = _root.tTreeSearch(_range.getLower());
    if (searchStruct._found) {
      ScanBlock scanner = new ScanBlock(range_.getLower(), _root);
      while (scanner.getNextTuple() != null) {
        ;
      }
      _mark = scanner._mark;
      _currentNode = scanner._currentNode;
      _lastState = scanner._lastState;
      if (_currentNode == null) {
        _done = true;
        return;
      }
    }
    else {
      _currentNode = searchStruct._markNode;
      if (_currentNode == null) {
        _done = true;
        return;
      }
      _lastState = _currentNode._updateCount;
      // Not found: the scan begins one past the search mark, moving on to the successor node if
      // that passes the node's end.
      _mark = searchStruct._mark + 1;
      if ( (_mark > _currentNode.tNodeCount()) && (!_done)) {
        _done = getNextNode();
      }
      if (_done) {
        return;
      }
    }
    // The first element is checked against the exclusive upper bound, so an empty range yields
    // nothing.
    if (_range.getUpper() != null) {
      MMTupleID currentTID = _currentNode.tNodeGetElement(_mark);
      // The upper bound is exclusive, here as in getNextTuple.
      _done = _root._keySpec.compare(_range.getUpper(), currentTID) <= 0;
    }
  }

}
