/*
 * Describes the key of one index: the key class, the field it is taken from, and whether it is the
 * special structure or timestamp index. The constructor rejects key classes that do not implement
 * Comparable. Key values are read by fetching the tuple from the TSMMDB. They are the structure
 * name, the timestamp as a Long, or a field value, and compare orders a probe value against a
 * stored tuple's key.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSServerException;

/************************************************************************

   Description: Definition of KeySpec class

   KeySpec encapsulates the type specific key handling of an index.

************************************************************************/

public class KeySpec implements TSLogTypes
{
    private static String _className = 
                     "com.ibm.tspaces.server.tsmmdb.KeySpec";

    TSMMDB _tsmmdb;	
    Class _class;
    String _fieldName;
    boolean _comparable = false; // is the key class comparable?
    Object _keyVal = null; // target key value
    boolean _isStructIndex, _isTimeStampIndex;
    public static final int _GREATER_THAN = 1, _LESS_THAN = -1, _EQUAL = 0;     

    private static TSLogger _logger = TSLogger.getLogger();

    //KeySpec constructor
    public KeySpec(Class keyClass_, 
		   TSMMDB tsmmdb_, 
		   String fieldName_) throws TupleSpaceException {
	_tsmmdb = tsmmdb_;
	_fieldName = fieldName_;
	_class = keyClass_;   
	_keyVal = null;
        _isStructIndex = _fieldName.equals("Structure Index");
        _isTimeStampIndex = _fieldName.equals("TimeStamp Index");
	try {
	    // If Comparable cannot be loaded, _comparable stays false and the constructor throws
	    // below.
	    Class comparable = Class.forName("java.lang.Comparable");
	    if(comparable.isAssignableFrom(keyClass_))
		_comparable = true;
	} catch(ClassNotFoundException cnf) {
	    if(TSLogger.traceOn) {
		_logger.exception(4L, _className, "KeySpec", cnf);
	    }
	_comparable = false;
	} 
	
	if(!_comparable)
        throw new TSServerException("KeySpecInvIndexCls", 
				new Object[] { fieldName_, keyClass_ });
    } // KeySpec


    //getKeyValue retrieves and returns the value of 
    //a particular key value.
    public Object getKeyValue(MMTupleID keyTID_) throws TupleSpaceException {

	SuperTuple keyTuple = _tsmmdb.fetchTuple(keyTID_);
	if(keyTuple == null)
            return null;
		
        if(_isStructIndex)
	   return keyTuple.structureName();

        if(_isTimeStampIndex)
           return new Long(keyTuple.getTimeStamp());

	// An IndexTupleID carries the field position, so the value is read directly. A plain MMTupleID
	// falls back to looking up the field by _fieldName.
	if (keyTID_ instanceof IndexTupleID) {
	    int i = ((IndexTupleID)keyTID_)._fieldIndex;
	    Field keyField = keyTuple.getField(i);
            return keyField.getValue();
	}
        else {
	  return getKeyValue(keyTuple);
	}
    } //getKeyValue

    //getKeyValue: assume index is on a single field in a tuple
    public Object getKeyValue(SuperTuple keyTuple_) throws TupleSpaceException {
        
	if(_isStructIndex)
           return keyTuple_.structureName();

        if(_isTimeStampIndex)
           return new Long(keyTuple_.getTimeStamp());

	return keyTuple_.getField(_fieldName).getValue();		
    } //getKeyValue

    //isCompatible returns true if the key classes matched.
    public boolean isCompatible(Class keyClass_)
	{

          // Equal class names count as a match even for distinct Class objects. Otherwise the
          // index class must be keyClass_ or a subtype of it: an Integer index accepts Number, but
          // a Number index rejects Integer.
          if ( keyClass_.getName().equals( _class.getName() ) )
	      return true;

	  return keyClass_.isAssignableFrom(_class);
	}

    public int compare(Object keyVal_, MMTupleID targetTID_)
	{
            try
	    {    
		Object targetVal = getKeyValue(targetTID_);
                    int returns;
		// Nulls sort first: null against null is equal, a null probe is less and a null target is
		// greater. Non-null results come from compareTo and may be any int, not only -1, 0 or 1.
		if(keyVal_ == null)
		    if(targetVal == null)
			returns = _EQUAL;
		    else
			returns = _LESS_THAN;
		else if(targetVal == null)
		    returns = _GREATER_THAN;
		else
                    returns =
	   	    ((Comparable)keyVal_).compareTo(targetVal);
		return returns;
	    }
            catch(TupleSpaceException e)
	    {
                // A failed tuple fetch is logged and reported as _GREATER_THAN rather than
                // rethrown.
                _logger.exception(516L, _className,
                 "compare", e); 
		return _GREATER_THAN;
	    }
    } //compare

} //KeySpec
