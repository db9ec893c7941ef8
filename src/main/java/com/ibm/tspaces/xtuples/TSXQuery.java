package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.query.XMLQuery;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.tsmmdb.MMTupleID;
import com.ibm.tspaces.server.tsmmdb.ResultTuple;
import com.ibm.tspaces.server.tsmmdb.ScanBlock;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.tsmmdb.TSMMDBException;
import com.ibm.tspaces.server.tsmmdb.TSQuery;
import com.ibm.tspaces.server.tsmmdb.TTreeRoot;

import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * A TSQuery interface implementation for XPath queries
 *
 */
public class TSXQuery implements TSQuery, TSLogTypes {

	TSMMDB _db = null;
	String _clientID = null;
	// the query is anchored to the root of the document
	private boolean anchored = false;
	private Stack path;

	//used for "two-table" require a second construct
	private Tuple tupleSet = null; 
	private SuperTuple _origTuple = null;
	int _lockMode;
	
	// keep the query string for debugging and understanding
	private String _xQuery = null;
	
	private static final String _className = "com.ibm.tspaces.xtuples.TSXQuery";
	private static final TSLogger _log = TSLogger.getLogger();
	
	boolean _single = false;

	/**
	 * Constructor for TSXQuery
	 *
	 * @param xmlquery The XML query
	 */
	public TSXQuery(XMLQuery xmlquery) {
		this(xmlquery.getQuery(), false);
	}
	
	/**
	 * Constructor for TSXQuery
	 *
	 * @param xmlquery The XML query string
	 * @param single_ Determine whether should find one or all
	 */
	public TSXQuery(XMLQuery xmlquery, boolean single_) {
		this(xmlquery.getQuery(), single_);
	}

	/**
	 * Constructor for TSXQuery
	 *
	 * @param xquerystring A query string
	 */
	public TSXQuery(String xquerystring) {
		this(xquerystring, false);
	}

	/**
	 * Constructor for TSXQuery
	 *
	 * The following sample queries are valid:
	 * 		//person//first[@type='middle'][@xyz='foo'][@bbb='bar']='1111' 
	 * 		//getID/abc[@type='middle']='1111' 
	 * 		//person//first[@type='middle']='1111' 
	 * 		//abc='1111' 
	 * 		/author/last='Devlin' 
	 * 		/test/@exists 
	 * 		/tagname/@attr1 
	 * 
	 * @param xquerystring An xpath query string
	 * @param single_ Determine whether should find one or all
	 */
	public TSXQuery(String xquerystring, boolean single_) {

		// set flag to determine if Single is required.
		_single = single_;
		
		// keep the query string for display reasons only.
		_xQuery = xquerystring;

		// nothing to do here...
		if (xquerystring == null) {
			// A null query gives an empty, unanchored path.
			path = new Stack();
			return;
		}

		// Delimiters come back as tokens. "/author/last='Devlin'" yields "/", "author", "/",
		// "last='Devlin'". The first slash anchors the query, the next one separates, and the
		// steps are author and last.
		StringTokenizer st = new StringTokenizer(xquerystring, "/", true);
		path = new Stack();
		String pathnode = null;
		boolean nextDelimit = false;

		if (st.hasMoreTokens()) {
			pathnode = st.nextToken();
			if (pathnode.equals("/")) {
				anchored = true;
			} else {
				// A step that fails to parse is logged and dropped, so the path can be shorter
				// than the query.
				try {
					path.push(new SubPath(pathnode));
				} catch (XTupleException xte) {
					_log.exception(12801L, _className, "<init>", xte);
				}
				nextDelimit = true;
			}
		}

		while (st.hasMoreTokens()) {
			pathnode = st.nextToken();
			if (!nextDelimit) {
				// A slash where a step was expected means "//" and is pushed as a descendant
				// marker. "//abc='1111'" is therefore anchored and gets a marker, then abc.
				if (pathnode.equals("/")) {
					path.push(new SubPath(true));
					nextDelimit = false;
				} else {
					try {
						path.push(new SubPath(pathnode));
					} catch (XTupleException xte) {
						_log.exception(12801L, _className, "<init>", xte);
					}
					nextDelimit = true;
				}
			} else {
				// A slash right after a step only separates steps.
				nextDelimit = false;
			}
		}
	}
	
	public boolean isAnchored() {
		return anchored;
	}

	/**
	 * Retrieve the current stack of SubPath objects
	 */
	public Stack getPath() {
		// This is a shallow clone. Callers can pop it freely, but the SubPath objects are shared.
		return (Stack) path.clone();
	}
	
	/**
	 * Part of <code>TSQuery</code> interface.
	 * Initialize the query with a link to the database.
	 */
	public void config(TSMMDB db_, String clientID_, int lockMode_) throws TSMMDBException {
		_db = db_;
		_clientID = clientID_;
		_lockMode = lockMode_;
	}

	/**
	 * Part of <code>TSQuery</code> interface.
	 * Determine the size of this query result.
	 */
	public int size() throws TSMMDBException {
		// This is a cost estimate, not a count: 5000 tuples give 100, 400 give 20, 1000 give 32
		// and 1001 give 20.
		if (_db == null)
			throw new TSMMDBException("XTUP003");
		int x = _db.getNumberOfTuples();
		if (x > 1000) {
			return x / 50;
		} else {
			return Math.round((float)Math.sqrt(x));
		}
	}

	/**
	 * Part of <code>TSQuery</code> interface.
	 * Apply the query to the target application.
	 */
	public Vector apply() throws TSMMDBException {
		boolean lockspace = false;
		int originalLockmode = 0;
		
		// config() must have been called first.
		if (_db == null)
			throw new TSMMDBException("XTUP003");
		
		XQueryImpl xqImpl = new XQueryImpl(_db, _clientID);
		Vector temp = null;
		
		if (_clientID != "ignore client id") {
			// keep the original lockmode to see whether the space
			// has to be unlocked again when the query finds nothing.
			originalLockmode = _db.getTransactionLockmode(_db.getSpace(), null, _clientID);
		}

		// Matching, the space lock and the tuple locks run while holding the _db monitor, so
		// nothing else synchronised on _db interleaves between them.
		synchronized(_db) {
			
			try {
				temp = xqImpl.processQuery(this);
			} catch (XTupleException e) {
				_log.exception(8705L, _className,
					"apply", e);
				// Query errors surface as XTUP004 with the cause attached.
				throw new TSMMDBException("XTUP004", e);
			}

			// no tuple matches at all... so lockspace()
			// not called here.
			if (temp == null)
				return new Vector();
		
			// lock the space here; a single operation uses an
			// intention lock mode derived from the requested one.
			int lockMode;
			// The remapped mode applies only to the space lock. Tuples below are still locked with
			// _lockMode.
			if (_single) {
            	if (_lockMode == 1) {
            		lockMode = 3;
            	} else {
            		lockMode = 4;
            	}
            	
            	lockspace = true;
			} else {
				lockMode = _lockMode;
			}
	
			_db.lockSpace(_clientID, _db.getSpace(), lockMode);
		
			Enumeration tupleE = temp.elements();
			SuperTuple t;
			Vector result = new Vector();
			TupleID tid = null;
			
			// go through each candidate that still exists and
			// try to lock it
			while (tupleE.hasMoreElements()) {
				
				t = (SuperTuple) tupleE.nextElement();
				tid = t.getTupleID();
	
				// A candidate without a TupleID aborts the whole query with XTUP005, after the
				// candidates are logged.
				if (tid == null) {
					_log.text(12289L, 
						_className, 
						"apply", "Vector:" + temp);
					_log.text(12289L, 
						_className,
						"apply", "Failure with Tuple: " + t);
				
					throw new TSMMDBException("XTUP005");
				}
				
				MMTupleID mmtid = _db.getMMTupleID(tid); 
				// Candidates that no longer exist in the database are skipped silently.
				SuperTuple exists = _db.fetchTuple(mmtid);
				
				if (exists == null) {
					continue;
				}
			
				boolean ok = false;
				// A refused lock or an exception only skips that tuple. Exceptions are logged at
				// debug level.
				try {
					ok = _db.lockTuple(_clientID, _db.getSpace(), mmtid, _lockMode);
				}
				catch (Exception e) {
					_log.debug("|-------------------------------------------------|");
					_log.debug("TSXQuery:apply() problems with Tuple Lock");
					_log.debug("clientID("+_clientID+
									") space("+_db.getSpace()+")"+
									"  lockmode("+_lockMode+")"+
									" Exception("+e.getMessage()+")");
					_log.debug("|-------------------------------------------------|");
				}
						
				if (!ok) {
					continue;
				}
				// The result keeps the tuple returned by the query, not the refetched copy.
				result.addElement(new ResultTuple(mmtid, t));
			
				// found a matching one... exit if single 
				// required.
				if (_single == true) break;
			}
	
			// if the space was locked for a single operation, there was
			// no lock before and nothing was found, unlock the space again.
			if (originalLockmode == 0 && lockspace == true && result.size() == 0) {
				originalLockmode = _db.getTransactionLockmode(_db.getSpace(), null, _clientID);
				_db.unlockSpace(_clientID, _db.getSpace(), true);
			}
	
			return result;
		}
	}
	
	/**
	 * Common Way to get the Set of Tuples that collectively represent the XML Tuple
	 * separated for use in multiple cases... (single and general)
	 * @param rt_ The ResultTuple holding the original tuple
	 */
	private Tuple getXMLTuples(ResultTuple rt_) throws TSMMDBException {
		// The result holds the original tuple as field 0, then every tuple the "origTupleID" index
		// lists under its ID. Without that index the result is empty.
		SuperTuple orig = rt_.getValue();
		String tid = orig.getTupleID().getID();
		Tuple result = new Tuple();
		TTreeRoot index = null;
		ScanBlock scanBlock = null;
		
		Object indexObj = _db.getIndex("origTupleID");
		if (indexObj != null && indexObj instanceof TTreeRoot) {			
			index = (TTreeRoot) indexObj;
			try {
				scanBlock = index.openScanBlock(tid);
			} catch (Exception e) {
				_log.debug(e,"getXMLTuples");
				// A failure to open the scan is reported as ScanBlockOpenExc.
				throw new TSMMDBException("ScanBlockOpenExc", e);
			}
			ResultTuple currentlyScannedTuple = null;
			try {
				result.add(orig);
				while (true) {
					// A null scan block leaves only the original tuple.
					if (scanBlock == null || ((currentlyScannedTuple = scanBlock.getNextTuple()) == null)) {
						break;
					}
					result.add(currentlyScannedTuple.getValue());
				}
			} catch (TupleSpaceException tse) {
				// A scan error ends the loop early and returns the tuples read so far.
				_log.debug(tse,"getXMLTuples");
			}
		}
		return result;
	}

	/**
	 * Determine whether the candidate tuple evaluates against the xml path.  If so,
	 * the value of the ResultTuple is set to the first matching tuple.  This method
	 * is a callback by TTreeRoot nodes.
	 * @param rt_ The ResultTuple that contains the originator tuple id.
	 * @param xmlTuple_ The populated XMLTuple available at the caller (this is optimized and exists for the multiple Java threads processing)
	 */
	public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuple_) throws TSMMDBException {
		
		boolean satisfied = false;
		SuperTuple set = xmlTuple_;
		if (TSLogger.traceOn) {
			_log.text(270340L, _className, "apply",
				"Candidate: " + rt_.getValue()  + " XMLTuples: " + set);
		}
		// When no set is supplied, an XMLTuple candidate is rejected at once. Other candidates
		// fetch their set from the index.
		if (set == null && rt_.getValue() instanceof XMLTuple)
			return false;
		
		try {
			// only go predicated on the Tuple Set when retrieved in the event handler
			// method.  In the case when this method is called by the TTREE index, then
			// will retrieve the set now.
			if (set == null) {
				set = getXMLTuples(rt_);
			}
			
			// A usable set needs the original tuple plus at least one more field, and the field
			// after the original must hold an XMLTuple.
			if (set == null || set.numberOfFields() <= 1 || ( !(set.getField(1).getValue() instanceof XMLTuple) )) {
				return false;
			}
			
			Tuple xmlset = new Tuple();
	
			// the first field holds the original tuple
			Enumeration e = set.fields();
			Field first = (Field) e.nextElement();
			// This field is overwritten on every call, as is tupleSet. Both are set before
			// processQuery receives this object.
			_origTuple = (SuperTuple)first.getValue();
			while (e.hasMoreElements()) {
				xmlset.add((SuperTuple)(((Field) (e.nextElement())).getValue()));
			}
			
			setTupleSet(xmlset);
		} catch (TupleSpaceException tse) {
			if (TSLogger.traceOn) {
				_log.exception(8705L,_className,"satisfiedBy", tse );
			}
			throw new TSMMDBException("XTUP004", tse);
		}
		try {
			XQueryImpl xqImpl = new XQueryImpl(_db, _clientID);
			Vector temp = null;
			
			try {
				temp = xqImpl.processQuery(this);
			} catch (XTupleException xe) {
				if (TSLogger.traceOn) {
					_log.exception(8705L, _className,
						"satisfiedBy", xe);
				}
				// An evaluation error counts as no match instead of propagating.
				temp = null;
			}
			
			// Set the tuple of the ResultTuple to the filtered original
			// tuple
			if (temp == null || temp.size() == 0) {
				satisfied = false;
			} else {
				satisfied = true;
				SuperTuple t = (SuperTuple) temp.firstElement();
				// On a match, the ResultTuple's value becomes the first hit and replaces the
				// candidate.
				rt_.setValue(t);
			}
		} catch (Exception ae) {
			if (TSLogger.traceOn) {
				_log.exception(8705L, _className,
					"satisfiedBy", ae);
			}
			// Any other failure during evaluation also yields false.
			satisfied = false;
		}
		return satisfied;
	}

	/**
	 * This is an XPath query.
	 */
	public boolean isXMLQuery() {
		return true;
	}
	
	/**
	 * The original tuple of the last evaluated XML tuple set.
	 */
	public SuperTuple getOrigTuple() {
		return _origTuple;
	}

	/**
	 * The fields() Enumeration of a tuple containing all of the 
	 * set of possible tuples from the XMLTuple
	 * @return The Tuple set from the database evaluated in satisfiedBy().
	 */
	public Tuple getTupleSet() {
		return tupleSet;
	}

	/**
	 * Set the tuple set candidate
	 * @param set The tuple set
	 */
	public void setTupleSet(Tuple set) {
		tupleSet = set;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append("TSXQuery: ");
		sb.append(_xQuery);
		
		return sb.toString();
	}
};
