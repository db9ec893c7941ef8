/*
 * Records the lock operations seen on one named lock as a growing list of DebugLockEvent objects.
 * Each add also makes that event's operation name the entry's current status, and toString prints
 * at most the last twenty events.
 */
package com.ibm.tspaces.server.tsmmdb;

import java.util.Vector;

class DebugLockEntry
{
	String _lockName;
	public Vector _lockEvents;
	String _currentStatus;
	
	public DebugLockEntry(String lockName_)
	{
		_lockName = lockName_;
		_lockEvents = new Vector(17);
	}
	
	public void add(DebugLockEvent dle_)
	{
		_lockEvents.add(dle_);
		_currentStatus = dle_._operationName;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(1024);	
			sb.append("Debug Lock Entry: " +
						"LockName(" + _lockName + ") " +
						"Current Status(" + _currentStatus + ") ");		
			sb.append("\nLockEvents: ");		
			// only the last 20 events are shown
			int start = _lockEvents.size() - 20;
			// With 25 events start is 5, so events 5 to 24 are printed; with 8 events it would be
			// -12 and is clamped to 0.
			start = start < 0 ? 0 : start;
			for (int i = start; i < _lockEvents.size(); i++)
			{
				DebugLockEvent dle = (DebugLockEvent) (_lockEvents.elementAt(i));
				sb.append(dle.toString());
			}
		return sb.toString();
	}
}
