package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.util.Vector;

/**
 * Full scan query that tests every live tuple in every partition with SuperTuple.matches.
 */
public class TSMatchQuery implements TSQuery,TSLogTypes
{
  SuperTuple _tuple;
  TSMMDB _db = null;
  String _clientID = null;
  int _lockMode;
  boolean _single = false;
  
  /**
   * This holds the TSIndexQuery class name, so log entries from this class carry that name.
   */
  private static String _className = "com.ibm.tspaces.server.tsmmdb.TSIndexQuery";
  private static TSLogger _logger = TSLogger.getLogger();

  public TSMatchQuery(SuperTuple tuple_)
  {
    _tuple = tuple_;
    _db = null;
  }

  public TSMatchQuery(SuperTuple tuple_,boolean single_)
  {
    _tuple = tuple_;
    _single = single_;
    _db = null;
  }

  public void config(TSMMDB db_, String clientID_, int lockMode_)
  {
    _db = db_;
    _clientID = clientID_;
    _lockMode = lockMode_;
  }
  
  public int size()
    throws TSMMDBException
  {
    if(_db==null) throw new TSMMDBException("TSMMDB0001");
    // The cost estimate is the total tuple count, since every tuple is scanned.
    return _db.getNumberOfTuples();
  }

  //
  // apply the match query. Be sensible about locking and unlocking.
  // 
  public Vector apply()
    throws TSMMDBException
  {
    if(_db==null) throw new TSMMDBException("TSMMDB0001");

    MMTupleID mmTID = new MMTupleID();
    Vector finalSet = new Vector();
    
    int originalLockmode = _db.getTransactionLockmode(_db.getSpace(),null,_clientID);
    
    boolean setIntention = false;
    
    int lockMode;
    if(!_single)
    {
      lockMode = _lockMode;
    } 
    else
    {
      setIntention = true;
    
      // single match: switch to the matching intention lock
      if(_lockMode==1) lockMode = 3;
      else lockMode = 4;
    }

    // *** Lock the space
    synchronized(_db)
    {
      _db.lockSpace(_clientID,_db.getSpace(),lockMode);
    
      for(int i=0;i<_db._partCount;i++)
      {
        int tupleCount = (((Partition)_db._partTable[i]).getCount());
        int count = 0;
        mmTID._partitionNumber = i;
        // A partition has at most 4096 slots; the scan stops early once it has seen as many live
        // tuples as the partition reports.
        for(int j=0; (j<Partition._MAX_RECORDS)&&(count<tupleCount);j++)
        {    // candidate scan
          mmTID._offset = j;
          SuperTuple target = ((Partition)_db._partTable[i]).fetchTuple(mmTID);
          if(target!=null)
          {
            count++;
            // we have a valid tuple now, check the query on it
            if(target.isExpired()) continue;
            if(_tuple.matches(target))
            {
              // tuple matches, add it to the list
              MMTupleID foundMMTid = new MMTupleID(i,j);
              if(_single==true)
              {
                // got a match, and single match was requested

                TupleID tid = target.getTupleID();
	
		            boolean ok = true;
                // The tuple is locked with the original _lockMode, while the space holds the
                // intention mode.
                ok = _db.lockTuple(_clientID,_db.getSpace(),tid,_lockMode);
                if(ok==true)
                {
                  // got lock now, so check again if Tuple is still there and
                  // the tuple has not changed...
                  SuperTuple exists = ((Partition)_db._partTable[i]).fetchTuple(foundMMTid);
                  
                  // After the lock, the slot is fetched again to confirm it still holds the same
                  // TupleID; otherwise the lock is released and the scan restarts.
                  if(exists==null)
                  {
                    // got the lock, but Tuple is gone. Probably OK.
        		        if(TSLogger.traceOn)
                      _logger.text(516L, _className, "apply",
                      "Got lock but Tuple is gone. This is probably OK. restart search");
        		        // restart search from the beginning
                    i=0;
                    // j is set to -1 because the loop increment brings it to 0; i is set to 0 for
                    // the same restart.
                    j=-1;
                    mmTID._partitionNumber = i;
                    _db.unlockTuple(_clientID,_db.getSpace(),tid,true);
                    // update tuple count since it may have changed...
        	          tupleCount = (((Partition)_db._partTable[i]).getCount());
        	          count=0;
                  }
                  else   
        		        if(tid.equals(exists.getTupleID())==true)
        		        {
    	 	                        // everything is as expected
        	                            // add it to the result vector and return
                                      finalSet.addElement(new ResultTuple(foundMMTid,target));
                                      // A single match returns at once and skips the space unlock
                                      // logic below.
                                      return(finalSet);
                        }
                      else 
                      {
                        // the slot now holds a different tuple than the one we locked
                        if(TSLogger.traceOn)
                        _logger.text(516L, _className, "apply",
                           "Got lock but Tuple has changed. This is probably OK. restart search");
        		    // restart search from the beginning
                        i=0;
                        j=-1;
                        mmTID._partitionNumber = i;
                        _db.unlockTuple(_clientID,_db.getSpace(),tid,true);
                        // update tuple count since it may have changed...
                        tupleCount = (((Partition)_db._partTable[i]).getCount());
                        count=0;
                      }
                } // lock was ok
	              else
	              {
                  // could not lock the tuple: skip it, as the other queries do; a
                  // restart would meet the same tuple again without end
        		    if(TSLogger.traceOn)
                  _logger.text(516L, _className, "apply",
                    "Failed to get lock. This is probably OK. skip the tuple");
	              }
              } // single_
              else // add them all to the vector
              {
        	        // A multi match adds tuples without locking them individually; only the space
        	        // lock covers them.
        	        finalSet.addElement(new ResultTuple(foundMMTid,target));
	            }
	          } // check match
	        } // check null
        } // array
      } // part table
    } // lock space


    // find out if we need to unlock the space
    if( (originalLockmode==0) && 
	          (setIntention         ) && 
	          (finalSet.size()==0   )   )
    {
        int mode = _db.getTransactionLockmode(_db.getSpace(),null,_clientID);

        if( (mode==4) || (mode==3) )
        {
           // transaction did not lock the space in the first place, so we unlock it 
           // to be like transaction is was (no locks on space level!)
       	     _db.unlockSpace(_clientID,_db.getSpace(),true); 
        }
    }
    return(finalSet);
  }

  public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuples_)
  {
    return(_tuple.matches(rt_.getValue()));

  }
  public boolean isXMLQuery()
  {
    // we cannot be inside an XML query so say we are never
    return(false);
  }
    public String toString()
  {
    StringBuffer sb = new StringBuffer(512);
    sb.append("| --- MATCH QUERY --- | ");
    sb.append("Matching Tuple: "+_tuple+"\n");
    String dbName ;
    if(_db==null)
      dbName = "Unknown (db ptr is null)";
    else
      dbName = _db.getSpace();
    sb.append("DB name("+dbName+")   Client ID("+_clientID+")"+"\n");
    return(sb.toString());
  }



}
