/*
 * Carries the result of a T-tree search: the node and 1-based mark of a position, an overflow
 * node, and whether the key was found. scanRightForTID starts from a found position and walks
 * right through elements with an equal key, crossing into in-order successor nodes, until it meets
 * the element equal to a given MMTupleID. It reports found only when that element is reached.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

/********************************************************************
 * This class is internal TS Server class.
 *
 * Search Struct returns the location of a node.
 *********************************************************************/

public class SearchStruct
    implements TSLogTypes {

  public int _mark;

  public TTreeNode _markNode;

  /**
   * scanRightForTID sets this to the rightmost node of the current node's left subtree, or to the
   * node itself when it has no left subtree.
   */
  public TTreeNode _overFlowNode;

  public boolean _found;

  //for logging
  private static String _className = "com.ibm.tspaces.server.tsmmdb.SearchStruct";

  private static TSLogger _logger = TSLogger.getLogger();

  public SearchStruct(int newMark,
                      TTreeNode newMarkNode,
                      TTreeNode newOverFlowNode, boolean newFound) {
    _mark = newMark;
    _markNode = newMarkNode;
    _overFlowNode = newOverFlowNode;
    _found = newFound;

  }

   public static SearchStruct scanRightForTID(SearchStruct searchStruct_,
                      MMTupleID tid_, Object keyVal_, TTreeRoot root_) throws TupleSpaceException {
     // A not-found input is logged and returned unchanged.
     if (!searchStruct_._found) {
       _logger.text(516L, _className, "scanRightForTID",
                    "scanRightForTID called on false searchStruct.");
       return searchStruct_;
     }
     int currMark = searchStruct_._mark;
     TTreeNode currNode = searchStruct_._markNode;
     TTreeNode currOverFlow = searchStruct_._overFlowNode;
     boolean done = false;
     // The loop ends on the element equal to tid_, on running off the tree, or on reaching a key
     // different from keyVal_; only the first case comes back as found.
     while (!done && !currNode._element[currMark].equals(tid_)) {
      // Scan for new tuple
      ++currMark;
      if (currMark > currNode.tNodeCount()) {
        currNode = getNextNode(currNode);

          // A null node means there is no successor; the mark is still reset, and the check below
          // then ends the loop before the node is read.
          if (currNode != null) {
            if (currNode._leftChild != null) {
              currOverFlow = currNode._leftChild;
              while (currOverFlow._rightChild != null) {
                currOverFlow = currOverFlow._rightChild;
              }
            }
            else {
              currOverFlow = currNode;
            }
          }
          currMark = 1;

      }
      done = currNode == null ||
          root_._keySpec.compare(keyVal_, currNode._element[currMark]) != 0;
    }
    return new SearchStruct(currMark, currNode, currOverFlow, !done);
  }

  /**
   * The same in-order successor walk that ScanBlock uses, returning null when the last node is
   * passed and changing no scan state.
   */
  private static TTreeNode getNextNode(TTreeNode lastNode_) {
    TTreeNode currNode = lastNode_;
    TTreeNode parent;
    if (currNode._rightChild != null) {
      currNode = currNode._rightChild;
      while (currNode._leftChild != null) {
        currNode = currNode._leftChild;
      }
    }
    else {
      while ((parent = currNode._parent) != null) {
        if (!(parent._rightChild == currNode)){
          break;
        }
        currNode = parent;
      }
      if (parent == null) {
        // no successor node
        return null;
      }
      else {
        currNode = parent;
      }
    }
    return currNode;
  }

  public String toString() {
    return "Mark: " + _mark + ", markNode: " + _markNode + ", overFlowNode: " + _overFlowNode + "Found: "
        + _found;
  }

}
