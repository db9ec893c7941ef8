package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSServerException;

import java.util.Enumeration;
import java.util.Hashtable;

/************************************************************************

   Description:  Definition of IndexManager class

   Maintains the indexes of the tuple space held by a TSMMDB.

 ************************************************************************/

public class IndexManager implements TSLogTypes
{
    private static String _className =
	"com.ibm.tspaces.server.tsmmdb.IndexManager";

    //Reference to the MMDB instance that owns this index manager
    private TSMMDB _mmdb;

    //_cache is a hashtable of index structures used to look up Indexes
    //    using field names

    private Hashtable _cache = new Hashtable();

    //Static initializers
    private static TSLogger _logger = TSLogger.getLogger();

    public IndexManager(TSMMDB mmdb_) {
	_mmdb = mmdb_;
    }

    // indexTuple tuple indicated by tid_ with tuple spaces index
    public void indexTuple(Object obj_, int partition_, int offset_)
	throws TupleSpaceException
	{

	   IndexTupleID id = null;  //this is the tid put in the index
	   SuperTuple tuple = (SuperTuple)obj_;


	   //Index on the field names of the tuple
	   for (int i = 0; i < tuple.numberOfFields(); i++)
	   {

	     String name = tuple.getField(i).getName();
	     //Only index on field names
	     if (name != null) {
		id = new IndexTupleID(partition_, offset_, i);

	        Field f = tuple.getField(i);
	        indexField(f.getName(), f.getType(), id);

	     }
	   }

	   //Index on the "structure of the tuple"

	   try {
	     TTreeRoot structIndex = (TTreeRoot) getIndex("Structure Index");
	     if (structIndex != null) {
	        id = new IndexTupleID(partition_, offset_, 0);
	        structIndex.tTreeInsert(id);
             }

	     //Index on the "Time Stamp of the tuple"

	     TTreeRoot timeStampIndex = (TTreeRoot) getIndex("TimeStamp Index");
             if (timeStampIndex != null) {
		id = new IndexTupleID(partition_, offset_, 0);
		timeStampIndex.tTreeInsert(id);
             }

	   } catch (TupleSpaceException e) {
           _logger.exception(4612L, _className,
                "indexTuple", e);
           throw new TSServerException("IndexExc", e);
          }
	}  // indexTuple

    //indexField
    private void indexField(String fname, Class fclass, IndexTupleID id_)
	throws TupleSpaceException {

	TTreeRoot index = null;

	Object indexObj = getIndex(fname);
	// The first time a field name is seen, its index is created. If creation fails, the cached
	// "NoIndex" marker makes later tuples skip that name, because the marker is neither null nor a
	// tree.
	if (indexObj == null) {
	    // no index found for this field name
	    // so create one, if possible
	    index = createIndex(fname, fclass);
	    if (index != null) {
		index.tTreeInsert(id_);
	    }
	} else if (indexObj instanceof TTreeRoot) {
	    //Have existing index for this field name
	    index = (TTreeRoot)indexObj;
	    // A tuple whose field type does not fit the existing index is rejected with an exception
	    // rather than skipped.
	    if (index.getKeySpec().isCompatible(fclass)) {
		//had an existing index to enter tuple
		index.tTreeInsert(id_);
            } else {
                                            //don't have a compatible index
		if (TSLogger.messageOn) {
		_logger.message(294916L, _className,
		        "indexField", "TS_MMDB0001E",
		       fclass, fname);
                }
		throw new TSMMDBIndexException("IncompatClass",
					       fclass, fname);
	    }
	}
    }


    //getIndex returns the cache entry for "fname_"
    //(an index Tree or "NoIndex"), or null if it does not exist
    public Object getIndex(String fname_) {
	if (_cache != null && fname_ != null) {
	    return _cache.get(fname_);
	} else
	    return null;
    }

    //indexCreate creates a TTree index with name keyName_ for class keyClass_
    protected TTreeRoot indexCreate(String keyName_,
                                    Class keyClass_,
		                            ConfigTuple ct_,
				            boolean rebuild) throws TupleSpaceException
	{
	    boolean noIndex = false;
	    boolean isUnique = false;

	    try {
		//explicitly allow NULL Config tuples
		TTreeRoot index = null;


		if (ct_ != null) {
		    noIndex = ct_.getOptionBoolean("NoIndex", false);
		    if (TSLogger.traceOn)
		        _logger.text(1056772L, _className,
			    "indexCreate", "NoIndex=" + noIndex);
		    if (noIndex) {
			_cache.put(keyName_, "NoIndex");
			return null;   //no index
		    }

		    isUnique = ct_.getOptionBoolean("Unique", false);
		    if (TSLogger.traceOn)
		        _logger.text(1056772L, _className,
			    "indexCreate", "Unique=" + isUnique);
		}

		boolean si = keyName_.equals("Structure Index");
		if (TSLogger.traceOn)
	            _logger.text(1056772L, _className, "indexCreate",
				     "indexCreate() Structure Index=" + si);

		boolean fifo = keyName_.equals("TimeStamp Index");
		if (TSLogger.traceOn)
	            _logger.text(1056772L, _className, "indexCreate",
				     "TimeStamp Index=" + fifo);

                Object indexObj = getIndex(keyName_);
                if (indexObj != null && indexObj instanceof TTreeRoot)
                    index = (TTreeRoot) indexObj;

		// An empty existing index holds no entries to rebuild, so swapping in a new tree loses
		// nothing.
		if ((index == null ||
		    index.getItemCount() == 0) &&
		    !si && !fifo) {
		   //there is no existing index to conflict with
		    index = new TTreeRoot(keyClass_, keyName_, _mmdb, isUnique);
		    _cache.put(keyName_, index);

		    if (TSLogger.traceOn)
	                _logger.text(1056772L, _className,
			     "indexCreate", "Created new index: " + index);
		    return index; //if index is empty it does not matter
		}

		if (!rebuild && !si && !fifo) {
		 // Do not throw an exception if we are creating a structure
		 //  or timestamp index
		  if (TSLogger.messageOn) {
		   _logger.message(294916L, _className,
				   "indexCreate", "TS_MMDB0002E", keyName_);
		  }
		  throw new TSMMDBIndexException("IndexCreateFail", keyName_);
		}

		//create a new index to replace the old
		index = new TTreeRoot(keyClass_, keyName_, _mmdb, isUnique);
		// The new tree must be cached before the scan, because indexField looks the index up by
		// name and would otherwise insert into the old one.
		_cache.put(keyName_, index);

		if (TSLogger.traceOn)
	            _logger.text(1056772L, _className,
				"indexCreate", "Rebuild index: " + index);

		//add all the tuples in partitions to the new index

		int count = _mmdb.getNumberOfTuples();
		MMTupleID mmtid;    //id of tuple that might be in the index
		SuperTuple tuple;   //tuple corresponding to mmtid

		for (int i = 0; i < _mmdb._partCount; i++) {
		    for (int j = 0; j < Partition._MAX_RECORDS; j++) {
			mmtid = new MMTupleID(i, j);
			tuple = ( (Partition) _mmdb._partTable[i]).fetchTuple(mmtid);

			if (tuple == null) {
			    //all tuples have been indexed
			    if (count == 0)
				return index;
			} else {
			    count--;
			    if (si || fifo) {
                                IndexTupleID id = new IndexTupleID(i, j, 0);
                                index.tTreeInsert(id);
			    } else {  //Index on Field
				// A tuple with several fields of this name gets one entry per field, each with its
				// own position k.
				for (int k = 0; k < tuple.numberOfFields(); k++) {
				 if (keyName_.equals(tuple.getField(k).getName())) {
				   IndexTupleID id = new IndexTupleID(i, j, k);
				   indexField(keyName_, tuple.getField(k).getType(), id);
				 }
			    }
		    }
		  }
		}
	      }
	      return index;
	    }
	    catch (TupleSpaceException e) {
	    _logger.exception(4612L, _className,
			      "indexCreate", e);
	    throw new TSServerException("IndexCreateExc", e);
	   }
    } //indexCreate

    //createIndex creates a TTreeRoot object for field name fname_
    //with key class fclass_.
    private TTreeRoot createIndex(String keyName_, Class keyClass_)
	throws TupleSpaceException {

	boolean isUnique_ = false;
	TTreeRoot index = null;

	try {
	    index = new TTreeRoot(keyClass_, keyName_, _mmdb, isUnique_);
	    _cache.put(keyName_, index);
	} catch (TupleSpaceException tse) {
	    //Could not "index" field name, so mark as such and
	    // return null
	    _logger.text(4612L, _className, "createIndex", tse.getMessage());
	    // Marking the name "NoIndex" stops every later tuple from retrying a tree that cannot be
	    // built for this key class.
	    if (TSLogger.traceOn) {
		_logger.exception(516L, _className, "createIndex", tse);
	    }
	    _cache.put(keyName_, "NoIndex");
	    index = null;
	}
	return index;
    }

    //hasIndex returns true if a tTree index for tuple field exists
    boolean hasIndex(SuperTuple tuple_) {

        try {
           Object structIndex = getIndex("Structure Index");
           if (structIndex != null)
              return true;

           Object timeStampIndex = getIndex("TimeStamp Index");
           if (timeStampIndex != null)
              return true;

           for (int i = 0; i < tuple_.numberOfFields(); i++) {
	      String name = tuple_.getField(i).getName();
	      if (name != null) {
                 Object indexObj = getIndex(name);
		 if (indexObj != null && indexObj instanceof TTreeRoot)
	            return true;
              }
	   }
             return false;

         } catch (TupleSpaceException e) {
           _logger.exception(4612L, _className,
                "hasIndex", e);
         }
         return false;
    }

    //deleteTuple removes tuple indicated by mmTID_ and tuple_
    //from the indexes
    public void deleteTuple(MMTupleID mmTID_, SuperTuple tuple_) {

	if (TSLogger.traceOn)
	            _logger.text(1056772L, _className, "deleteTuple",
				"delete " +  mmTID_ + ";" +  tuple_);
	try {
	    for (int i = 0; i < tuple_.numberOfFields(); i++) {
		String name = tuple_.getField(i).getName();
		Object indexObj;

		if (name != null) {
		    indexObj = getIndex(name);
		    if (indexObj != null && indexObj instanceof TTreeRoot) {
			    TTreeRoot index = (TTreeRoot)indexObj;
			    IndexTupleID indexID = new IndexTupleID(mmTID_, i);

		 if (TSLogger.traceOn)
		           _logger.text(1056772L, _className,
                                "deleteTuple",
				"IndexDelete: " +  name + ";" + indexID );

			    index.tTreeDelete(indexID);
		    }  //end of index on field

		}
	    } //end of for (int i)

            //Still need to delete the tuple from the
            //Structure Index

            TTreeRoot structIndex =
              (TTreeRoot) getIndex("Structure Index");

            if (structIndex != null) {
              IndexTupleID indexID = new IndexTupleID(mmTID_, 0);
              structIndex.tTreeDelete(indexID);
            }

	    //Still need to delete the tuple from the
            //TimeStamp Index
	    TTreeRoot timeStampIndex =
              (TTreeRoot) getIndex("TimeStamp Index");

            if (timeStampIndex != null) {
		IndexTupleID indexID = new IndexTupleID(mmTID_, 0);
		timeStampIndex.tTreeDelete(indexID);
            }

	} catch (TupleSpaceException e) {
           _logger.exception(516L, _className,
                 "indexTuple", e);
	   _logger.text(270852L, _className,
		        "indexTuple", "delete failed: tuple=" + tuple_);
	}
    } //deleteTuple

    //return index status as  a Tuple
    public Tuple indexStatus(String name) {

	Tuple result = null;
	String indexInfo = "No Index Found";

	try {

	    Object indexObj = _cache.get(name);
	    if (indexObj != null) {
	        indexInfo = indexObj.toString();

	        if (TSLogger.traceOn)
	           _logger.text(1056772L, _className,
			        "indexStatus", "IndexStatus: " +  name + ": " +
				indexInfo );
	    }
	    result = new Tuple (name, indexInfo);

	}
	catch (TupleSpaceException tse) {
           _logger.exception(516L, _className,
                 "indexTuple", tse);
	}

	return result;

   }


    //indexDestroy removes and index from the cache
    //and allows the index to be garbage collected
    public void indexDestroy(String name) {
	_cache.remove(name);
    }


    //Lists every cached index for logging
    public String toString() {

      StringBuffer sb = new StringBuffer();
      Object index;

       Enumeration e = _cache.keys();

       while ( e.hasMoreElements() ) {
	   String name = (String)e.nextElement();
	   index = _cache.get(name);
	   sb.append ("Index: "+ name +" - ");
	   sb.append (index.toString() + '\n');
       }
      return sb.toString();
  }

}
