/*
 * Looks up tuples through a named TTreeRoot index, by one key or by a Range, and returns them as a
 * Vector of ResultTuple. config must run first to find the index, and size and apply throw
 * TSMMDB0001 until it has. apply locks the space, scans the index from the search value and locks
 * each live tuple it keeps. satisfiedBy rechecks one given tuple against the same key or range
 * through test, without the index or any locks.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.util.Vector;

public class TSIndexQuery implements TSQuery,TSLogTypes
{
  String          _indexName;
  Object          _searchValue;
  SuperTuple      _tuple;
  TTreeRoot _index = null;
  TSMMDB          _db = null;
  String          _clientID = null;
  boolean         _single = false;
  int             _lockMode;
  // remembers if we retrieved the root yet
  private boolean       _configured = false;

  private static String _className = "com.ibm.tspaces.server.tsmmdb.TSIndexQuery";
  private static TSLogger _logger = TSLogger.getLogger();

  public TSIndexQuery(String indexName_, Object searchValue_,boolean single_)
  {
    _indexName = indexName_;
    _searchValue = searchValue_;
    _index = null;
    _db = null;
    _single = single_;
  }


  /**
   * Stores db and lock mode first. For the "ignore client id" client it returns there, leaving
   * _index null, so later size or apply calls throw TSMMDB0001. An index that is missing or is not
   * a TTreeRoot raises IndexNotFound with the index name.
   */
  public void config(TSMMDB db_, String clientID_, int lockMode_)
    throws TSMMDBException
  {
    _db = db_;
    _lockMode = lockMode_;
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
    if(_index==null) throw new TSMMDBException("IndexNotFound",_indexName);
    _clientID = clientID_;
    _configured = true;
  }
  
  /**
   * Estimates the result count as items per distinct value, rounded down and never below 1. For
   * example, 10 items over 4 values gives 2, and 3 items over 5 values gives 0, which returns 1.
   * An index with no values also returns 1.
   */
  public int size()
    throws TSMMDBException
  {
    if(_index==null) throw new TSMMDBException("TSMMDB0001");
    if(_index._vals==0) return 1;
    if(_index._vals==0) throw new TSMMDBException("TSMMDB0001");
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
    if(_index==null) throw new TSMMDBException("TSMMDB0001");
    int lockMode;
    Vector finalSet = new Vector();
    

    lockMode = _lockMode;
    int originalLockmode = _db.getTransactionLockmode(_db.getSpace(),null,_clientID);
    
    boolean setIntention = false;

    // Single queries lock the space with mode 3 when _lockMode is 1, and with mode 4 for any other
    // mode. They also set setIntention so that an empty result can release that lock. Tuples are
    // still locked with _lockMode itself.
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

    ScanBlock scanBlock = null;
    // An index exception leaves scanBlock null, so the loop below runs no times and apply returns
    // an empty vector. Any other TupleSpaceException is wrapped as ScanBlockOpenExc.
    try
    {
      scanBlock = _index.openScanBlock(_searchValue);
    }
    catch(TSMMDBIndexException e)
    {
        if (TSLogger.traceOn) 
          _logger.exception(532484L, _className, "apply",e);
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
      if(currentlyScannedTuple.getValue().isExpired()) continue;
      
      // must lock the tuple here
      boolean ok = false;
      // A lock that returns false or throws leaves ok false, so the tuple is skipped and only
      // logged. One lock failure never aborts the scan.
      try
      {
        tid = currentlyScannedTuple.getTupleID();
        ok = _db.lockTuple(_clientID,_db.getSpace(),tid,_lockMode);
      }
      catch(Exception e)
      {
	_logger.debug("|----------------------------------------------------|");
	_logger.debug("TSIndexQuery:apply() problems with Tuple Lock");
	_logger.debug("clientID("+_clientID+") space("+_db.getSpace()+")" +
	              " Logical TupleID("+tid+")"+
		            "  lockmode("+_lockMode+") Exception("+e.getMessage()+")");
	_logger.debug("|----------------------------------------------------|");	              
      }
      if(ok)
      {
          finalSet.addElement(currentlyScannedTuple);
          if(_single) break;
      }
      if(TSLogger.traceOn)
      {
	_logger.text(1056772L,_className,"apply",
		     "Candidate: " + currentlyScannedTuple.getValue());
      }
    }

    // see if we need to unlock the space
    if( (originalLockmode==0) 
	&&
	(setIntention)
	&&
	(finalSet.size()==0))
    {
      // The space is released only for a single query that found nothing and whose client held no
      // space lock before the query (mode 0). The mode is read again, and the space is unlocked
      // only when that mode is 3 or 4, the modes set above.
      int mode = _db.getTransactionLockmode(_db.getSpace(),null,_clientID);

      if( (mode==4) || (mode==3) )
      {
	// The caller explicitely did not lock the space,
	// so we don't have to.
        _db.unlockSpace(_clientID, _db.getSpace(),true); 
      }
    }
    return finalSet;
  }
 
  /**
   * The two special index names compare the structure name, or the timestamp as a Long. Any other
   * name scans every field with that name and returns true at the first value that passes test, so
   * a tuple with no such field fails. A TupleSpaceException also yields false.
   */
  public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuples_)
  {

    Object targetValue = null;
    try
    {
      if(_indexName.equals("Structure Index"))
      {
        targetValue = rt_.getValue().structureName();
        return test(targetValue);
      }
      else if(_indexName.equals("TimeStamp Index"))
      {
        targetValue = new Long(rt_.getValue().getTimeStamp());
        return test(targetValue);
      }
      else
      {
	SuperTuple t = rt_.getValue();
	for(int i=0;i<t.numberOfFields();i++)
        {
          if(_indexName.equals( t.getField(i).getName()))
          {
            // found it
            targetValue = t.getField(i).getValue();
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
            if(test(targetValue)) return true;
          }
        }
      }
    }
    catch(TupleSpaceException tse)
    {
      if(TSLogger.traceOn) 
        _logger.exception(532484L, _className,
        "satisfiedBy",tse );
  	return false;
    }
    return false;
  }
  public boolean isXMLQuery()
  {
    // we never get used inside an XML query; 
    // we can always be used right away...
    return(false);    
  }
  /**
   * Key search is exact equality by the search value's compareTo. Range bounds are exclusive and a
   * null bound is open. With lower 5 and upper 10, target 7 gives lower.compareTo(7) < 0 and
   * upper.compareTo(7) > 0 and passes, while 5 or 10 gives 0 on a bound and fails. A search value
   * or bound that is not Comparable throws ClassCastException.
   */
  private boolean test(Object targetValue_)
  {
    boolean retval = false;
    if(!(_searchValue instanceof Range)) // search by key
    {
      int compare = (((Comparable)_searchValue).compareTo(targetValue_));
      retval = (compare==0);
    }
    else // got search by range
    {
      Range range = (Range)_searchValue;
      int withinLower; // <0 ==> within, 0 ==> on limit, >0 ==> outside
      int withinUpper; // >0 ==> within, 0 ==> on limit, <0 ==> outside
      if(range.getLower()==null) withinLower = -1;
      else withinLower = (((Comparable)range.getLower()).compareTo(targetValue_));
      if(range.getUpper()==null) withinUpper = 1;
      else withinUpper = (((Comparable)range.getUpper()).compareTo(targetValue_));
      if( (withinLower < 0) &&
          (withinUpper > 0) ) retval=true;
    }
    return retval;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(512);
    sb.append("|--- INDEX QUERY ---|\n");
    sb.append("Index Name("+_indexName+")"+
              "  Search Value("+_searchValue+")\n");
    sb.append("Matching Tuple: "+_tuple+"\n");
    if(_index==null)
      sb.append("Index root is NULL \n");
    else
      sb.append("Index root: "+_index);
    String dbName ;
    if(_db==null)
      dbName = "Unknown";
    else
      dbName = _db.getSpace();
    sb.append("DB name("+dbName+")\n"+
              " Client ID("+_clientID+")"+"\n");
    return(sb.toString());
  }
  
}
