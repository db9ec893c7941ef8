/*
 * Takes a snapshot of one lock operation: the transaction, the requested mode, the operation name,
 * the time and the lock entry's mode. It also renders that entry's holders and waiters, and the
 * transaction's read and write lock vectors, as text. Mode numbers become names through
 * LockManager._Mode, so lockMode_ must be a valid index into that array. toString reports only the
 * identifying fields, not the holder, waiter or reader/writer text.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.server.TransactionRecord;

import java.util.Vector;

class DebugLockEvent
{
	public int _transID;
	public String _newLockMode;
	public String _operationName;
	public long _time;
	public String _oldLockMode;
	public String _msg;
	public String _holderInfo;
	public String _waiterInfo;
	public String _transReaders;
	public String _transWriters;
	
	public DebugLockEvent(TransactionRecord tr_, 
                          int lockMode_, 
						  String op_, 
						  long t_, 
						  LockEntry le_,
						  String msg_)
	{
		_transID = tr_.getTransID();
		_newLockMode = LockManager._Mode[lockMode_];
		_operationName = op_;
		_time = t_;
		// Read from le_ while the event is being built, so it is whatever mode the entry holds at
		// that moment.
		_oldLockMode = le_.getLockModeName();
		_msg = msg_;
		
		int holderSize = le_._lockHolders.size();
		int waiterSize = le_._lockWaiters.size();
		
		// fill in the lock holders
		StringBuffer sb = new StringBuffer(128);
		if (holderSize == 0)
		{
			_holderInfo = "Zero Holders";
		}
		else
		{
			sb.append("Holders: ");
			for (int i = 0; i < holderSize; i++)
			{
				LockRequest lr = (LockRequest) (le_._lockHolders.elementAt(i));
				sb.append("TransID(" + lr.getTransID() + ") ");
				sb.append("LockMode(" + lr.getLockMode() + ") ");
			}
			_holderInfo = sb.toString();
		}
		
		if (waiterSize == 0)
		{
			_waiterInfo = "Zero waiters";
		}
		else
		{
			// fill in the waiter information
			sb = new StringBuffer(128);
			sb.append("Waiters: ");
			for (int i = 0; i < waiterSize; i++)
			{
				LockRequest lr = (LockRequest) (le_._lockWaiters.elementAt(i));
				sb.append("TransID(" + lr.getTransID() + ") ");
				sb.append("LockMode(" + lr.getLockMode() + ") ");
			}
			_waiterInfo = sb.toString();
		}
		
		_transReaders = "Readers: " + debugLockVector(tr_.getReadLockVector());
		_transWriters = "Writers: " + debugLockVector(tr_.getWriteLockVector());
	}
	
	/**
	 * Appends each element's toString with no separator, so an empty vector yields just "Readers:
	 * " or "Writers: ". Any element that is not a LockObject causes a ClassCastException.
	 */
	public String debugLockVector(Vector lockVector_)
	{
		int vectorSize = lockVector_.size();
		StringBuffer sb = new StringBuffer(128);
		for (int i = 0; i < vectorSize; i++)
		{
			LockObject lockObj = (LockObject)lockVector_.elementAt(i);
			sb.append(lockObj);
		}
		
		return sb.toString();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(128);	
			sb.append("Debug Lock Event: " + 
						"transID(" + _transID + ") " +
						"lockMode(" + _newLockMode + ") " +
						"OperationName(" + _operationName + ") " +
						"Time(" + _time + ") " +
						"PreviousMode(" + _oldLockMode + ")\n");
		return sb.toString();
	}
}
