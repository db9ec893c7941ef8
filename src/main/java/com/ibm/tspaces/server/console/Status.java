package com.ibm.tspaces.server.console;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;

/**
 	Base class for status information that is posted to the status
 	tuplespace as a tuple meant for the management console.
 	
 	Extend this class to post different types of information.  This class is
 	never used directly.
 		
 */

public abstract class Status {

   public String _name;
   /**
    * Milliseconds between updates as counted by StatusManager.dispatch.
    */
   public int _interval;
   /**
    * Id of the last tuple written for this status, so the next write can replace it; null until
    * the first write.
    */
   public TupleID _tid;   

	/**
 	 *  Constructor.
  	 */
  	public Status(String name_t, int interval_t) throws NullPointerException {
	  if (name_t == null) {
		 throw new NullPointerException("name_t is null in "+ getClass().getName() + ".ctor()");
	  }
	  _name = name_t;
	  _interval = interval_t;
	  _tid = null;
	}

	/**
	 * Returns the tuple to post, or null to post nothing this round.
	 */
	abstract public SuperTuple update() throws TupleSpaceException;

}
