package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

/************************************************************************

   Description:  Definition of TTreeRoot class

   The root of a T-tree index of a TSMMDB: a balanced (AVL) binary tree
   whose nodes hold sorted arrays of index entries (IndexTupleID). The key
   of an entry is read from the tuple it points at, through the KeySpec.
   Equal keys are kept in the order they were inserted; they are refused
   when the index is unique.

 ************************************************************************/

public class TTreeRoot implements TSLogTypes
{
    private static String _className =
	"com.ibm.tspaces.server.tsmmdb.TTreeRoot";

    private static TSLogger _logger = TSLogger.getLogger();

    TSMMDB _tsMMDB;

    KeySpec _keySpec;

    String _keyName;

    boolean _unique;

    TTreeNode _root = null;

    /** number of distinct keys */
    int _vals = 0;

    /** number of entries */
    int _itemCount = 0;

    public TTreeRoot(Class keyClass_, String keyName_, TSMMDB db_, boolean unique_)
	throws TupleSpaceException {
	_tsMMDB = db_;
	_keyName = keyName_;
	_unique = unique_;
	_keySpec = new KeySpec(keyClass_, db_, keyName_);
    }

    public KeySpec getKeySpec() {
	return _keySpec;
    }

    public int getItemCount() {
	return _itemCount;
    }

    public ScanBlock openScanBlock(Object keyOrRange_) throws TupleSpaceException {
	return new ScanBlock(keyOrRange_, this);
    }

    /**
     * Finds the first entry whose key equals key_. If there is none, the
     * result (found false) marks the entry before the place where key_ would
     * go: mark 0 means "before the first entry of markNode", and markNode is
     * null for an empty tree.
     */
    public SearchStruct tTreeSearch(Object key_) throws TupleSpaceException {
	TTreeNode node = _root;
	TTreeNode candNode = null;  // holds the first entry >= key_ seen so far
	int candMark = 0;
	while (node != null) {
	    // Goes left even on an equal key, because equal keys may continue in the left subtree and
	    // the first one is wanted.
	    if (_keySpec.compare(key_, node._element[1]) <= 0) {
		candNode = node;
		candMark = 1;
		node = node._leftChild;
	    } else if (_keySpec.compare(key_, node._element[node._count]) > 0) {
		node = node._rightChild;
	    } else {
		// first entry >= key_ lies in this node, after the first one
		int lo = 2;
		// Here element[_count] is >= key_, so hi = _count is always a valid answer, and the loop
		// ends on the first entry >= key_.
		int hi = node._count;
		while (lo < hi) {
		    int mid = (lo + hi) / 2;
		    if (_keySpec.compare(key_, node._element[mid]) <= 0)
			hi = mid;
		    else
			lo = mid + 1;
		}
		candNode = node;
		candMark = lo;
		break;
	    }
	}

	if (candNode != null &&
	    _keySpec.compare(key_, candNode._element[candMark]) == 0)
	    return new SearchStruct(candMark, candNode, lowerBound(candNode), true);

	if (candNode == null) {
	    // key_ is greater than every entry: mark the last one
	    TTreeNode last = (_root == null) ? null : rightmost(_root);
	    return new SearchStruct(last == null ? 0 : last._count, last,
				    last == null ? null : lowerBound(last), false);
	}
	return new SearchStruct(candMark - 1, candNode, lowerBound(candNode), false);
    }

    /**
     * Inserts an entry after the entries with an equal key.
     */
    public synchronized void tTreeInsert(IndexTupleID id_) throws TupleSpaceException {
	Object key = _keySpec.getKeyValue(id_);

	// _vals counts distinct keys, so it grows only for a key not yet present.
	if (tTreeSearch(key)._found) {
	    if (_unique)
		throw new TSMMDBIndexException("IndexUniqueKey", _keyName, key);
	} else {
	    _vals++;
	}

	if (_root == null) {
	    _root = new TTreeNode(null);
	    _root.insertAt(1, id_);
	    _itemCount++;
	    return;
	}

	TTreeNode node = _root;
	while (true) {
	    // Strict less-than: an equal key goes right, after the entries already there, which keeps
	    // insertion order.
	    if (_keySpec.compare(key, node._element[1]) < 0) {
		if (node._leftChild != null) {
		    node = node._leftChild;
		} else if (!node.full()) {
		    node.insertAt(1, id_);
		    break;
		} else {
		    addLeaf(node, true, id_);
		    break;
		}
	    } else if (_keySpec.compare(key, node._element[node._count]) >= 0) {
		if (node._rightChild != null) {
		    node = node._rightChild;
		} else if (!node.full()) {
		    node.insertAt(node._count + 1, id_);
		    break;
		} else {
		    addLeaf(node, false, id_);
		    break;
		}
	    } else {
		// bounding node: insert after the entries <= key
		int lo = 2;
		int hi = node._count;
		// Finds the first entry greater than key; element[_count] is greater here, so hi = _count
		// is valid.
		while (lo < hi) {
		    int mid = (lo + hi) / 2;
		    if (_keySpec.compare(key, node._element[mid]) < 0)
			hi = mid;
		    else
			lo = mid + 1;
		}
		node.insertAt(lo, id_);
		// The node may now hold _MAX_ELEMENTS + 1 entries, which its array has room for.
		if (node._count > TTreeNode._MAX_ELEMENTS) {
		    // overflow: the smallest entry moves to the greatest lower bound
		    MMTupleID min = node.removeAt(1);
		    // The smallest entry exceeds everything in the left subtree, so it belongs last in
		    // that subtree's rightmost node, or in a new left leaf.
		    if (node._leftChild == null) {
			addLeaf(node, true, min);
		    } else {
			TTreeNode glb = rightmost(node._leftChild);
			if (!glb.full())
			    glb.insertAt(glb._count + 1, min);
			else
			    addLeaf(glb, false, min);
		    }
		}
		break;
	    }
	}
	_itemCount++;
    }

    /**
     * Removes an entry; the tuple it points at must still be in the
     * database, since its key is read from it.
     */
    public synchronized void tTreeDelete(IndexTupleID id_) throws TupleSpaceException {
	Object key = _keySpec.getKeyValue(id_);

	SearchStruct ss = tTreeSearch(key);
	if (ss._found)
	    ss = SearchStruct.scanRightForTID(ss, id_, key, this);
	if (!ss._found) {
	    // key not where it should be (the tuple changed): look at every entry
	    ss = findEntry(id_);
	    if (ss == null) {
		if (TSLogger.traceOn)
		    _logger.text(TS_MMDB | TS_LOW, _className, "tTreeDelete",
				 "Entry not in index " + _keyName + ": " + id_);
		return;
	    }
	}

	TTreeNode node = ss._markNode;
	node.removeAt(ss._mark);
	_itemCount--;
	// An empty node is taken out of the tree, which can rebalance it.
	if (node._count == 0)
	    removeNode(node);

	// Searches after the removal, so the key stops being counted only when no other entry holds
	// it.
	if (!tTreeSearch(key)._found)
	    _vals--;
    }

    public String toString() {
	return "TTree index " + _keyName + " (" + _keySpec._class.getName() + "): entries=" +
	    _itemCount + " keys=" + _vals + (_unique ? " unique" : "");
    }

    // ---------------------------< Private methods >------------------------------

    /** The entry id_ found by walking all entries in order, or null */
    private SearchStruct findEntry(MMTupleID id_) {
	if (_root == null)
	    return null;
	// Walks every node in key order, so its cost grows with the whole index.
	TTreeNode node = leftmost(_root);
	while (node != null) {
	    for (int i = 1; i <= node._count; i++) {
		if (node._element[i].equals(id_))
		    return new SearchStruct(i, node, lowerBound(node), true);
	    }
	    node = successor(node);
	}
	return null;
    }

    /** New leaf holding one entry, as left or right child of parent_ */
    private void addLeaf(TTreeNode parent_, boolean left_, MMTupleID id_) {
	TTreeNode leaf = new TTreeNode(parent_);
	leaf.insertAt(1, id_);
	if (left_)
	    parent_._leftChild = leaf;
	else
	    parent_._rightChild = leaf;
	// The new leaf has height 1; heights and balance are fixed from its parent upward.
	rebalance(parent_);
    }

    /** Takes an empty node out of the tree */
    private void removeNode(TTreeNode node_) {
	TTreeNode node = node_;
	if (node._leftChild != null && node._rightChild != null) {
	    // an inner node keeps one entry: the greatest of its left subtree
	    TTreeNode glb = rightmost(node._leftChild);
	    // node is empty here, so the moved entry becomes its only entry and still lies above all
	    // of its left subtree.
	    node.insertAt(1, glb.removeAt(glb._count));
	    if (glb._count > 0)
		return;
	    node = glb;  // empty now, and without right child
	}
	// At most one child remains here, so that child simply takes node's place.
	TTreeNode child = (node._leftChild != null) ? node._leftChild : node._rightChild;
	TTreeNode parent = node._parent;
	if (child != null)
	    child._parent = parent;
	replaceChild(parent, node, child);
	node._parent = null;
	// Bumps the count so that a ScanBlock still positioned in the removed node can tell its
	// position is stale.
	node._updateCount++;
	rebalance(parent);
    }

    private void replaceChild(TTreeNode parent_, TTreeNode old_, TTreeNode new_) {
	if (parent_ == null)
	    _root = new_;
	else if (parent_._leftChild == old_)
	    parent_._leftChild = new_;
	else
	    parent_._rightChild = new_;
    }

    /** Restores the AVL balance from node_ up to the root */
    private void rebalance(TTreeNode node_) {
	TTreeNode node = node_;
	while (node != null) {
	    setHeight(node);
	    int balance = height(node._leftChild) - height(node._rightChild);
	    if (balance > 1) {
		// Left-right case: the inner rotation first turns it into a left-left case.
		if (height(node._leftChild._leftChild) < height(node._leftChild._rightChild))
		    rotateLeft(node._leftChild);
		// Continues from the new subtree root, so the walk goes on with its parent.
		node = rotateRight(node);
	    } else if (balance < -1) {
		if (height(node._rightChild._rightChild) < height(node._rightChild._leftChild))
		    rotateRight(node._rightChild);
		node = rotateLeft(node);
	    }
	    node = node._parent;
	}
    }

    private TTreeNode rotateRight(TTreeNode n_) {
	TTreeNode l = n_._leftChild;
	n_._leftChild = l._rightChild;
	if (l._rightChild != null)
	    l._rightChild._parent = n_;
	l._parent = n_._parent;
	replaceChild(n_._parent, n_, l);
	l._rightChild = n_;
	n_._parent = l;
	setHeight(n_);
	setHeight(l);
	return l;
    }

    private TTreeNode rotateLeft(TTreeNode n_) {
	TTreeNode r = n_._rightChild;
	n_._rightChild = r._leftChild;
	if (r._leftChild != null)
	    r._leftChild._parent = n_;
	r._parent = n_._parent;
	replaceChild(n_._parent, n_, r);
	r._leftChild = n_;
	n_._parent = r;
	setHeight(n_);
	setHeight(r);
	return r;
    }

    private static int height(TTreeNode n_) {
	return (n_ == null) ? 0 : n_._height;
    }

    private static void setHeight(TTreeNode n_) {
	n_._height = 1 + Math.max(height(n_._leftChild), height(n_._rightChild));
    }

    private static TTreeNode leftmost(TTreeNode n_) {
	while (n_._leftChild != null)
	    n_ = n_._leftChild;
	return n_;
    }

    private static TTreeNode rightmost(TTreeNode n_) {
	while (n_._rightChild != null)
	    n_ = n_._rightChild;
	return n_;
    }

    /** The node before node_'s entries: the greatest of its left subtree, or node_ itself */
    private static TTreeNode lowerBound(TTreeNode n_) {
	return (n_._leftChild != null) ? rightmost(n_._leftChild) : n_;
    }

    private static TTreeNode successor(TTreeNode n_) {
	if (n_._rightChild != null)
	    return leftmost(n_._rightChild);
	TTreeNode parent = n_._parent;
	// Climbs while coming from a right child; the first ancestor reached from the left comes next
	// in order, or null after the last node.
	while (parent != null && parent._rightChild == n_) {
	    n_ = parent;
	    parent = parent._parent;
	}
	return parent;
    }

}
