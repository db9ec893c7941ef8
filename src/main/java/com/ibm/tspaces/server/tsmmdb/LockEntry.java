/*
 * Holds the state of one lock: a mode number that indexes LockManager._Mode, plus vectors of
 * LockRequest for holders, waiters and upgrade waiters. Lookups and removals match on the
 * request's transaction ID and act on the first match only. Adds do not check for duplicates. The
 * add, get and remove methods synchronize on the entry. The mode accessors, getHolderList and the
 * public vectors themselves are unsynchronized.
 */
package com.ibm.tspaces.server.tsmmdb;

import java.util.Enumeration;
import java.util.Vector;

public class LockEntry
{
	public int _lockMode = 0;
	public Vector _lockHolders = null;
	public Vector _lockWaiters = null;
	public Vector _upgradeWaiters = null;

	public LockEntry()
	{
		_lockHolders = new Vector(3);
		_lockWaiters = new Vector(3);
		_upgradeWaiters = new Vector(3);
	}

	/**
	 * A mode of 0 alone is not enough; a single waiter or upgrader keeps the entry non-empty.
	 */
	synchronized boolean empty (){
	    if (_lockMode == 0 &&
		_lockHolders.size() == 0 &&
		_lockWaiters.size() == 0 &&
		_upgradeWaiters.size() == 0)
		return true;
	    else
		return false;
	}

	public int getLockMode()
	{
		return _lockMode;
	}

	public void setLockMode(int newLockMode_)
	{
		_lockMode = newLockMode_;
	}

	public String getLockModeName()
	{
		return LockManager._Mode[_lockMode];
	}

	/**
	 * Returns the live vector, so changes made through it alter the entry's holders directly.
	 */
	public Vector getHolderList()
	{
		return _lockHolders;
	}

	public synchronized LockRequest getHolder(int transID)
	{
		return getTransaction(transID, _lockHolders);
	}

	public synchronized LockRequest getWaiter(int transID)
	{
		return getTransaction(transID, _lockWaiters);
	}

	public synchronized LockRequest getUpgrader(int transID)
	{
		return getTransaction(transID, _upgradeWaiters);
	}

	public synchronized void addHolder(LockRequest lockRequest_)
	{
	   _lockHolders.addElement(lockRequest_);
	}

	public synchronized void addWaiter(LockRequest lockRequest_)
	{
		_lockWaiters.addElement(lockRequest_);
	}

	public synchronized void addUpgrader(LockRequest lockRequest_)
	{
		_upgradeWaiters.addElement(lockRequest_);
	}

	public synchronized boolean removeHolder(int transID)
	{
		return removeTransaction(transID, _lockHolders);
	}

	public synchronized boolean removeWaiter(int transID)
	{
		return removeTransaction(transID, _lockWaiters);
	}

	public synchronized boolean removeUpgrader(int transID)
	{
		return removeTransaction(transID, _upgradeWaiters);
	}

	/**
	 * Stops after the first matching request. If the same transaction was added twice, one call
	 * leaves the second, and false means no request matched.
	 */
	private static boolean removeTransaction(int transID_, Vector v_)
	{
		for (int i = 0; i < v_.size(); i++)
		{
			LockRequest le = (LockRequest)v_.elementAt(i);
			if (le._transID == transID_)
			{
				v_.removeElementAt(i);
				return true;
			}
		}
		return false;

	}

	private static LockRequest getTransaction(int transID_, Vector v_)
	{
		for (Enumeration e = v_.elements(); e.hasMoreElements();)
		{
			LockRequest lockReq = (LockRequest)e.nextElement();
			if (lockReq._transID == transID_)
				return lockReq;

		}
		return null;
	}

	public String getDebugInfo()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Lock Entry: " +
					"LockMode(" + LockManager._Mode[_lockMode] + ") " +
					" Lock Holder Count(" + _lockHolders.size() + ") " +
					" Lock Waiter Count(" + _lockWaiters.size() + ") " +
					" Lock Upgrader Count(" + _upgradeWaiters.size() + ")");
		return sb.toString();

	}


	public String toString()
	{
		StringBuffer sb = new StringBuffer(256);

		// _lockMode must be a valid index into LockManager._Mode. Each list is printed only when
		// non-empty.
		sb.append("LockEntry: LockMode="+LockManager._Mode[_lockMode]+"\n");
		if(_lockHolders.size() > 0)
            sb.append("       Holders="+_lockHolders.toString()+"\n");
        if(_lockWaiters.size() > 0)
            sb.append("       Waiters="+_lockWaiters.toString()+"\n");
        if(_upgradeWaiters.size() > 0)
            sb.append("       Upgrade="+_upgradeWaiters.toString()+"\n");
		
		return sb.toString();

	}
}
