package com.ibm.tspaces.server.tsmmdb;

import java.util.Vector;

/**
 * Wait-for graph node. Edges are target transaction IDs boxed as Integer, and duplicates are
 * allowed.
 */
class GraphNode
{
    int _transID;
	Vector _outGoingEdges = null;
	
	// waiting request indicates a graph edge is from a transaction
	// waiting the request to the lock holder
	LockRequest _waitingRequest = null;
	
	/**
	 * _transID stays 0 with this constructor.
	 */
	GraphNode()
	{
		_outGoingEdges = new Vector();
	}
	
	GraphNode(int transID_)
	{
		 _transID = transID_;
		_outGoingEdges = new Vector();
	}
	
	/**
	 * Each new edge overwrites _waitingRequest. The last edge added decides which request is
	 * recorded.
	 */
	public synchronized void addEdge(int transID_, LockRequest lockRequest_)
	{
		_outGoingEdges.addElement(new Integer(transID_));
		
		// update the waiting request on each new edge
		// so we'll know which request is tried right now
		_waitingRequest = lockRequest_;
	}
	
	/**
	 * A fresh Integer matches by equals(). Only the first matching edge is removed, and
	 * _waitingRequest is left unchanged.
	 */
	public synchronized void removeEdge(int transID_)
	{
		_outGoingEdges.removeElement(new Integer(transID_));
	}
    
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append("GraphNode: TransID="+_transID+"; Request="+_waitingRequest);
        sb.append("; OutgoingEdges="+_outGoingEdges);
        return sb.toString();
    }
} // GraphNode
