package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.util.Vector;

/**
 * Query node that scans a named index for a key or Range and then filters each hit through the
 * wrapped query _query before locking it.
 */
public class TSIndexMatchQuery implements TSQuery,TSLogTypes
{
  String          _indexName;
  Object          _searchValue;
  TSQuery         _query;
  TTreeRoot _index = null;
  TSMMDB          _db = null;
  String          _clientID = null;
  boolean         _single = false;
  int             _lockMode;
  // remembers if we retrieved the root yet
  private boolean       _configured = false;
  // remembers if all underlying queries are XML inside
  private boolean       _XMLQuery = false;

  private static String _className = "com.ibm.tspaces.server.tsmmdb.TSIndexMatchQuery";
  private static TSLogger _logger = TSLogger.getLogger();

  public TSIndexMatchQuery(String indexName_, Object searchValue_,
                      TSQuery query_, boolean single_)
  {
    _indexName = indexName_;
    _searchValue = searchValue_;
    _query = query_;
    _index = null;
    _db = null;
    _single = single_;
    // if the TSIndexQuery is inside XML query too, then say so
    _XMLQuery = _query.isXMLQuery();
    
    if(TSLogger.traceOn)
    {
      _logger.text(532484L, _className, "<init>",
		   "TSIndexMatchQuery: " + indexName_ +
		   ";" + searchValue_ + 
		   ";" + query_);
    }
  }


  public void config(TSMMDB db_, String clientID_, int lockMode_)
    throws TSMMDBException
  {
    _db = db_;
    _lockMode = lockMode_;
    _query.config(db_,clientID_,lockMode_);
    
    // With the "ignore client id" marker only the db, lock mode and inner query are set; _index
    // stays null, so apply() throws TSMMDBException until a real config or satisfiedBy() loads the
    // index.
    if((clientID_!=null)&&(clientID_.equals("ignore client id"))) return;
    
    Object indexObj = db_._indexManager.getIndex(_indexName);
    _index = null;
    if(indexObj!=null)
    {
      if(indexObj instanceof TTreeRoot)
      {
        _index = (TTreeRoot)indexObj;
      }
    }
    // A missing index, or one that is not a TTreeRoot, fails the whole configuration rather than
    // falling back to a full scan.
    if(_index==null)
    {
      _logger.text(536580L, _className, "<config>",
		   "TSIndexMatchQuery: " + _indexName +
		   ";" + ";" + _query);

      throw new TSMMDBException("IndexNotFound",_indexName);
    }
    _clientID = clientID_;
    _configured = true;

  }
  
  /**
   * Estimated result count, used to rank queries; it is never below 1, and a single query always
   * counts as 1.
   */
  public int size()
    throws TSMMDBException
  {
    if(_single) return 1;
    if(_index==null) throw new TSMMDBException("TSMMDB0001");
    if(_index._vals==0) return 1;
    // Average entries per distinct value, e.g. 100 items over 20 values gives 5; integer division
    // can yield 0, which is raised to 1.
    int retval = _index._itemCount / _index._vals;
    if(retval<1) return 1;
    return retval;
  }

  //
  // returns a vector of ResultTuple
  //
  public Vector apply()
    throws TSMMDBException
  {
    if(TSLogger.traceOn)
        _logger.text(532484L, _className, "apply",
                   "Apply about to work on " +  _index);

    if(_index==null)
    {
      if(TSLogger.traceOn)
        _logger.text(270340L, _className, "apply",
                     "Query not configured");
      throw new TSMMDBException("TSMMDB0001");
    }
    int lockMode;
    Vector finalSet = new Vector();
    
    lockMode = _lockMode;
    // Captured before this query locks the space, so the cleanup at the end can tell whether the
    // caller already held a space lock.
    int originalLockmode = _db.getTransactionLockmode(_db.getSpace(),null,_clientID);

    if(TSLogger.traceOn) 
    {
      _logger.text(532484L, 
		   _className, "apply", "TSIndexMatchQuery.apply() search=" + _searchValue);
    }
    
    ScanBlock scanBlock = null;
    boolean setIntention = false;

    if(!_single)
    {
      lockMode = _lockMode;
    } 
    else
    {
      // got a single match query, switch to the matching intention lock
      if(_lockMode==1) lockMode = 3;
      else lockMode = 4;
      setIntention=true;
    }

    _db.lockSpace(_clientID,_db.getSpace(),lockMode);

    try
    {
      // An index error leaves scanBlock null, so the loop below is skipped and an empty result is
      // returned rather than an exception.
      scanBlock = _index.openScanBlock(_searchValue);
    }
    catch(TSMMDBIndexException e)
    {
        if (TSLogger.traceOn) 
          _logger.exception(270340L, _className, "apply",e);
    }
    catch(TupleSpaceException e)
    {
      throw new TSMMDBException("ScanBlockOpenExc",e);
    }
    
    ResultTuple currentlyScannedTuple = null;
    TupleID tid = null; // TupleID of currently scanned Tuple

    // actually run the query here; manually lock all remaining tuples
    while(scanBlock!=null && (currentlyScannedTuple = scanBlock.getNextTuple())!=null)
    {
      SuperTuple candidate = currentlyScannedTuple.getValue();
      
      if(candidate.isExpired()) continue;
      // Passing null for xmlTuples means inner queries see no XML context during this scan.
      if( !_query.satisfiedBy(currentlyScannedTuple,null) ) continue;
      
      // we have a candidate
      if(TSLogger.traceOn)
      {
	_logger.text(1056772L,_className,"apply",
		     "Candidate: " + candidate);
      }
      
      // must lock the tuple here
      boolean ok = false;
      tid = currentlyScannedTuple.getTupleID();	
      // The tuple is locked with the original _lockMode, while the space holds the intention
      // mode; a tuple whose lock fails is skipped.
      ok = _db.lockTuple(_clientID,_db.getSpace(),tid,_lockMode);
      if(!ok)
      { /* just ignore this tuple */
        continue;
      }
      
      finalSet.addElement(currentlyScannedTuple);
      if(_single) break;
    }


    // see if we need to unlock the space
    if( (originalLockmode==0) 
	&&
	(setIntention)
	&&
	(finalSet.size()==0))
    {
      int mode = _db.testlock(_db.getSpace(),null);
      if( (mode==4) || (mode==3) )
      {
	// The caller explicitely did not lock the space,
	// so we don't have to.
        _db.unlockSpace(_clientID, _db.getSpace(),true); 
      }
    }

    return finalSet;
  }
 
  public boolean satisfiedBy(ResultTuple rt_,Tuple xmlTuples_)
    throws TSMMDBException
  {
    if(TSLogger.traceOn)
    {
      _logger.text(1056772L,_className,"satisfiedBy",
		   "Candidate: " + rt_.getValue());
    }
    // False until an index value matches; a tuple without a field of the index name fails.
    boolean satisfied = false;
  
    Object targetValue = null;
    try
    {

      // The two reserved index names compare against tuple metadata; any other name is treated as
      // a field name.
      if(_indexName.equals("Structure Index"))
      {
        targetValue = rt_.getValue().structureName();
        satisfied = test(targetValue);
      }
      else if(_indexName.equals("TimeStamp Index"))
      {
        targetValue = new Long(rt_.getValue().getTimeStamp());
        satisfied = test(targetValue);
      }
      else // search by column name
      {
	      SuperTuple t = rt_.getValue();
        for(int i=0;i<t.numberOfFields();i++)
        {
          if(_indexName.equals( t.getField(i).getName()))
          {
            // found it
            targetValue = t.getField(i).getValue();
            // When config() returned early on "ignore client id", the index root is looked up
            // lazily on the first matching field.
            if(!_configured)
            {
              Object indexObj = _db._indexManager.getIndex(_indexName);
              _index = null;
              if(indexObj!=null)
              {
                if(indexObj instanceof TTreeRoot)
                {
                  _index = (TTreeRoot)indexObj;
                }
              }
              _configured = true;
            }
            satisfied = test(targetValue);
            // A tuple may carry several fields with the index name; any one matching is enough.
            if(satisfied) break; // found a value that matches
          }
       } // for
     }
     // now call the next query to see if previous one
     // already satisfied all requirements
    if(satisfied) satisfied = _query.satisfiedBy(rt_,xmlTuples_);
   } catch(TupleSpaceException tse)
   {
     if(TSLogger.traceOn) 
      _logger.exception(532484L, _className, "satisfiedBy",tse );
  	  return false;
   }

   if(TSLogger.traceOn)
   {
      _logger.text(1056772L,_className,"satisfiedBy",
		   " returns " + satisfied);
   }
   return satisfied;
  } // satisfiedBy
  
  public boolean isXMLQuery()
  {
    return _XMLQuery;
  }
  /**
   * Both bounds of a Range are exclusive: a value equal to either limit does not match. A null
   * bound is open on that side. _searchValue and the bounds must be Comparable against the field
   * value, or a ClassCastException is thrown.
   */
  private boolean test(Object targetValue)
  {
    boolean retval = false;
    if(!(_searchValue instanceof Range)) // search by key
    {
      // A null or incompatible _searchValue fails here with an unchecked exception, not with a
      // false result.
      int compare = (((Comparable)_searchValue).compareTo(targetValue));
      retval = (compare==0);
    }
    else // got search by range
    {
      Range range = (Range)_searchValue;
      int withinLower; // <0 ==> within, 0 ==> on limit, >0 ==> outside
      int withinUpper; // >0 ==> within, 0 ==> on limit, <0 ==> outside
      if(range.getLower()==null) withinLower = -1;
      else withinLower = (((Comparable)range.getLower()).compareTo(targetValue));
      if(range.getUpper()==null) withinUpper = 1;
      else withinUpper = (((Comparable)range.getUpper()).compareTo(targetValue));
      if( (withinLower < 0) &&
          (withinUpper > 0) ) retval=true;
    }
    return retval;
  }

  public String toString()
  {
    return("TSIndexMatchQuery: IndexName("+_indexName+") SearchValue("+
           _searchValue+") Query("+_query+")");
  }
  
}
