package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.tsmmdb.ResultTuple;
import com.ibm.tspaces.server.tsmmdb.ScanBlock;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.tsmmdb.TTreeRoot;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 *
 * Evaluates the path of a TSXQuery against the XMLTuples that the server
 * keeps for the elements of the XML documents of the stored tuples.
 *
 * The steps of the path are taken from the root down: a step with a tag
 * (or "*") selects the child elements of the elements selected so far, or
 * all elements below them after a descendant marker ("//"); a step
 * "@name" keeps the elements that have that attribute. A value and
 * attribute predicates of a step must match too. An anchored path starts
 * at the document root, any other path starts anywhere in the document.
 * A document matches when the last step selects at least one element.
 *
 */
public class XQueryImpl implements TSLogTypes {

	TSMMDB _db = null;
	String _clientID = null;

	private static final String _className = "com.ibm.tspaces.xtuples.XQueryImpl";
	private static final TSLogger _log = TSLogger.getLogger();

	/**
	 * Constructor for XQueryImpl
	 *
	 * @param db_ the database holding the tuples and their XMLTuples
	 * @param clientID_ the client id of the query
	 */
	public XQueryImpl(TSMMDB db_, String clientID_) {
		_db = db_;
		_clientID = clientID_;
	}

	/**
	 * Evaluate the query.  With a tuple set (the XMLTuples of one document,
	 * see TSXQuery.satisfiedBy) the result holds the original tuple of that
	 * set when it matches; without one, all XMLTuples of the database are
	 * evaluated, one document at a time.
	 *
	 * @param q_ the query
	 * @return the original tuples (with their TupleID) whose documents match;
	 *    empty when none does
	 */
	public Vector processQuery(TSXQuery q_) throws XTupleException {
		Vector result = new Vector();
		Stack path = q_.getPath();
		boolean anchored = q_.isAnchored();
		try {
			// With a tuple set, only that one document is evaluated.
			Tuple set = q_.getTupleSet();
			if (set != null) {
				Vector elements = new Vector();
				for (Enumeration e = set.fields(); e.hasMoreElements();) {
					Object value = ((com.ibm.tspaces.Field) e.nextElement()).getValue();
					if (value instanceof XMLTuple)
						elements.addElement(value);
				}
				// Nothing is added without an original tuple, even when the document matches.
				if (q_.getOrigTuple() != null && matches(path, anchored, elements))
					result.addElement(q_.getOrigTuple());
				return result;
			}

			// all XMLTuples of the database, by original tuple id
			Vector ids = new Vector();
			Hashtable docs = new Hashtable();
			// When there is no index, or the index is not a T-tree, the result is empty.
			Object indexObj = _db.getIndex("origTupleID");
			if (!(indexObj instanceof TTreeRoot))
				return result;
			ScanBlock scan = ((TTreeRoot) indexObj).openScanBlock(new Range(null, null));
			ResultTuple rt;
			while ((rt = scan.getNextTuple()) != null) {
				if (!(rt.getValue() instanceof XMLTuple))
					continue;
				XMLTuple xt = (XMLTuple) rt.getValue();
				String id = xt.getOrigTupleID();
				// The XMLTuples are grouped by original tuple id. ids keeps first-seen order, so
				// results follow the scan order.
				Vector elements = (Vector) docs.get(id);
				if (elements == null) {
					elements = new Vector();
					docs.put(id, elements);
					ids.addElement(id);
				}
				elements.addElement(xt);
			}

			for (int i = 0; i < ids.size(); i++) {
				String id = (String) ids.elementAt(i);
				if (!matches(path, anchored, (Vector) docs.get(id)))
					continue;
				// The tuple is fetched only after its document matches. Tuples that are gone
				// (null) or expired are left out.
				SuperTuple orig = _db.fetchTuple(_db.getMMTupleID(new TupleID(id)));
				if (orig != null && !orig.isExpired())
					result.addElement(orig);
			}
		} catch (TupleSpaceException tse) {
			if (TSLogger.traceOn)
				_log.exception(8705L, _className, "processQuery", tse);
			// The cause is logged only when tracing is on; the caller sees only XTUP004.
			throw new XTupleException("XTUP004");
		}
		if (TSLogger.traceOn)
			_log.text(270340L, _className, "processQuery",
				"Query: " + q_ + " found " + result.size());
		return result;
	}

	/**
	 * Whether the path selects an element of the document made of the
	 * XMLTuples given.
	 */
	private boolean matches(Stack path_, boolean anchored_, Vector elements_)
			throws TupleSpaceException {
		Element root = tree(elements_);
		Vector context = new Vector();
		context.addElement(root);
		// an unanchored path starts anywhere
		boolean descendant = !anchored_;

		for (int i = 0; i < path_.size(); i++) {
			SubPath step = (SubPath) path_.elementAt(i);
			// A "//" marker selects nothing itself; it widens the next step only.
			if (step.isDescendant()) {
				descendant = true;
				continue;
			}
			String tag = step.getTagName();
			Vector next = new Vector();
			if (tag != null && tag.startsWith("@")) {
				// attribute step: keeps the elements that have the attribute
				Vector candidates = descendant ? below(context, true) : context;
				for (int j = 0; j < candidates.size(); j++) {
					Element el = (Element) candidates.elementAt(j);
					// The document node has no tuple, so it has no attributes.
					if (el._tuple == null)
						continue;
					Object v = el._tuple.getAttributes().get(tag.substring(1));
					if (v != null && (step.getTagValue() == null || step.getTagValue().equals(v))
							&& attributesMatch(step, el))
						next.addElement(el);
				}
			} else {
				Vector candidates = below(context, descendant);
				for (int j = 0; j < candidates.size(); j++) {
					Element el = (Element) candidates.elementAt(j);
					// A wild step, a null tag and "*" all match any tag.
					if (!step.isWild() && tag != null && !tag.equals("*") && !tag.equals(el._tuple.getTagName()))
						continue;
					// When the step has a value, it must equal the element's value exactly.
					if (step.getTagValue() != null && !step.getTagValue().equals(el._tuple.getTagValue()))
						continue;
					if (attributesMatch(step, el))
						next.addElement(el);
				}
			}
			context = next;
			// The descendant flag applies to one step only.
			descendant = false;
			// Once the context is empty, no later step can select anything.
			if (context.isEmpty())
				return false;
		}
		// A context holding only the document node, as with an empty path or a path of only "//"
		// markers, is not a match.
		return !context.isEmpty() && (context.size() > 1 || context.elementAt(0) != root);
	}

	/** Whether every attribute predicate of the step holds for the element */
	private boolean attributesMatch(SubPath step_, Element el_) throws TupleSpaceException {
		Vector attrs = step_.getAttributes();
		if (attrs == null)
			return true;
		Hashtable have = el_._tuple.getAttributes();
		for (int k = 0; k < attrs.size(); k++) {
			TAttr a = (TAttr) attrs.elementAt(k);
			// A missing attribute gives null, which is not equal to the value, so the predicate
			// fails.
			if (!a.getValue().equals(have.get(a.getName())))
				return false;
		}
		return true;
	}

	/**
	 * The children of the context elements, or all elements below them
	 * when all_ is true; each element once, in document order per parent.
	 */
	private Vector below(Vector context_, boolean all_) {
		Vector result = new Vector();
		for (int i = 0; i < context_.size(); i++)
			collect((Element) context_.elementAt(i), all_, result);
		// Overlapping contexts collect the same elements twice when all_ is true. For example,
		// context {a, b} with b under a collects every element under b twice.
		return dedup(result);
	}

	private void collect(Element el_, boolean all_, Vector result_) {
		for (int i = 0; i < el_._children.size(); i++) {
			Element child = (Element) el_._children.elementAt(i);
			result_.addElement(child);
			if (all_)
				collect(child, true, result_);
		}
	}

	private Vector dedup(Vector v_) {
		Vector result = new Vector();
		Hashtable seen = new Hashtable();
		for (int i = 0; i < v_.size(); i++) {
			Object o = v_.elementAt(i);
			// Element does not override equals, so duplicates are found by identity. put returns
			// null only the first time.
			if (seen.put(o, o) == null)
				result.addElement(o);
		}
		return result;
	}

	/**
	 * The element tree of the XMLTuples: a document node whose children are
	 * the roots (parent -1).  The parent of an element is the element at its
	 * parent position whose path is its own path without the last tag, so
	 * that the documents of several XMLFields of one tuple stay apart.
	 */
	private Element tree(Vector elements_) throws TupleSpaceException {
		Element root = new Element(null);
		Vector all = new Vector();
		Hashtable byKey = new Hashtable();
		for (int i = 0; i < elements_.size(); i++) {
			XMLTuple xt = (XMLTuple) elements_.elementAt(i);
			Element el = new Element(xt);
			all.addElement(el);
			// The key is position, a space, then path, e.g. "3 /doc/item". A child looks up its
			// parent by the parent's position and path.
			byKey.put(xt.getPosition() + " " + xt.getPath(), el);
		}
		// in document order
		sort(all);
		for (int i = 0; i < all.size(); i++) {
			Element el = (Element) all.elementAt(i);
			Element parent = null;
			if (el._tuple.getParent() >= 0) {
				String path = el._tuple.getPath();
				int slash = path.lastIndexOf('/');
				// "/doc/item" gives "/doc". "/doc" or "doc" gives "", because a slash at 0 or no
				// slash means there is no parent path.
				String parentPath = (slash > 0) ? path.substring(0, slash) : "";
				parent = (Element) byKey.get(el._tuple.getParent() + " " + parentPath);
			}
			// A root element, or one whose parent is not found, hangs under the document node.
			if (parent == null)
				parent = root;
			parent._children.addElement(el);
		}
		return root;
	}

	/** Sorts the elements by position (insertion sort, keeps equal ones in order) */
	private void sort(Vector all_) throws TupleSpaceException {
		for (int i = 1; i < all_.size(); i++) {
			Element el = (Element) all_.elementAt(i);
			int pos = el._tuple.getPosition();
			int j = i - 1;
			// The strict > keeps elements with equal positions in their input order.
			while (j >= 0 && ((Element) all_.elementAt(j))._tuple.getPosition() > pos) {
				all_.setElementAt(all_.elementAt(j), j + 1);
				j--;
			}
			all_.setElementAt(el, j + 1);
		}
	}

	/** One element of a document (the document node has no tuple) */
	private static class Element {
		XMLTuple _tuple;
		Vector _children = new Vector();

		Element(XMLTuple tuple_) {
			_tuple = tuple_;
		}
	}
}
