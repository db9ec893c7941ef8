package com.ibm.tspaces.server.util.threadp;

import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.util.LinkList;

import java.util.Enumeration;

/**
   Thread safe FIFO queue of Runnable Task objects.
 */
public class TaskQueue implements TSLogTypes {
    /**
     * Lock order is always this before _objEmptyNotify; waitUntilEmpty takes only _objEmptyNotify,
     * so it never blocks producers.
     */
    private LinkList _Queue;

    /**
       Number of threads in a wait on getFirstTask call.
     */

    private volatile int _lBlockedCount;

    /**
       Notification ojbect for the purpose of waking up waitUntilEmpty()
       methods which are waiting for the queue to empty. To avoid locking 
       the queue excessively, a separate object is used for this purpose. 
     */
    
    private Object _objEmptyNotify;

    /**
       Boolean flag used to indicate if there is a thread waiting for the
       queue to empty, in which case getFirstTask() must send a notification
       to the _objEmptyNotify object.  This avoids the slow-down associated
       with consistently notifying an empty waiter queue. 
     */
    
    private boolean _someoneWaiting;

    private static final String _className = "com.ibm.tspaces.server.util.threadp.TaskQueue";

    public TaskQueue() {
	_Queue = new LinkList();

	_lBlockedCount = 0;  // no one blocked initally

	_objEmptyNotify = new Object();
	_someoneWaiting = false;
    }

    /**
       Add a Runnable task object to the end of the task queue.
       @param  RunnableObj is the object that represents the task
       (the run method is used by the thread pool to execute the task).
     */
    public synchronized void putTaskOnQueue(Runnable RunnableObj) {
	_Queue.addElement(RunnableObj);
	// One task needs only one worker, so a single thread blocked in getFirstTask is woken.
	notify();
    }

    /**
     * Not synchronized, so the size may already be stale when it is returned.
     */
    public int getNumberOfTasksInQueue() {
	return _Queue.size();
    }

    /**
       Returns count of threads of threads blocked in getFirstTask().
     */
    public synchronized int getBlockedCount() {
	return _lBlockedCount;
    }

    /**
       Return an Enumerator of the current Runnable objects in the queue. 
       @return  an Enumeration object for iterating the objects.
     */
    public synchronized Enumeration elements() {
	return _Queue.elements();
    }

    /**
       Returns count of threads of threads blocked in getFirstTask().
       Unlike getBlockedCount, this method does not synchronize 
       to obtain its value.  It is intended solely for fast checking of the  
       blocked count and should only be used if the queue is known to be 
       empty and is being checked only as a precaution.
     */
    public int checkBlockedCount() {
	// Safe to read without the lock only because the field is volatile.
	return _lBlockedCount;
    }

    /**
       Return the hash code of the head element.
       Useful as an approximate 'key' value to check thread usage.
       Returns a zero for an empty queue.
     */
    public synchronized int getHeadsHashCode() {
	if (!_Queue.isEmpty()) {
	    Object obj = _Queue.firstElement();
	    if (obj != null) {
		return obj.hashCode();
	    }
	}
	
	return (0);
    }

    /**
       Remove all queued tasks and notify anyone blocked
       on waitUntilEmpty().
     */
    public synchronized void removeAll() {
	synchronized(_objEmptyNotify) {
	    _Queue.removeAllElements();

	    if (_someoneWaiting && _Queue.isEmpty()) {
		_objEmptyNotify.notifyAll();
	    }
	}
    }

    /**
       Removes the first occurrence of the specified task argument in the Queue.
       Within the thread pool does not remove a task that is already started.
       @param runnableObj is the Runnable task objecet to be removed.
      */
    public synchronized boolean removeTask(Runnable runnableObj) {
	synchronized(_objEmptyNotify) {
	    if(_Queue.removeElement(runnableObj)) {
		if (_someoneWaiting && _Queue.isEmpty()) {
		    _objEmptyNotify.notifyAll();
		}

		return true;
	    }
	}
	
	return false;
    }

    /**
       Return the next (Runnable) object in the queue (throws InterruptedException).
       No other thread will get this object because the processing of this routine
       is single threaded.
       @param lmaxWaitMsec   Maximum amount of time to wait for work (in ms).
       @return Runnable object (or null if maximum wait time exceeded).
     */
    public synchronized Runnable getFirstTask (long lmaxWaitMsec) throws InterruptedException {
	// This is an if, not a loop: after one wait, a timeout, a spurious wake-up or another thread
	// taking the task all return null. A wait of 0 waits until notified.
	if (_Queue.isEmpty()) {	// wait for something to do
	    _lBlockedCount++;

	    try {
		wait(lmaxWaitMsec);	
		// Decremented on both normal and interrupted exit, so the count covers only threads
		// currently waiting.
		_lBlockedCount--;
	    }
	    catch(InterruptedException ex) {
		_lBlockedCount--;
		throw ex;
	    }

	    if (_Queue.isEmpty()) {
		return null;	// timeout and nothing to work on
	    }
	}
	
	// regain queue lock and remove object from queue.
	// check if someone is waiting for this (empty==true) condition,
	// and if so, notify them.

	synchronized(_objEmptyNotify) {
	    Runnable RunnableObj = (Runnable)_Queue.firstElement();
	    _Queue.removeElementAt(0);

	    if (_someoneWaiting && _Queue.isEmpty()) {
		_objEmptyNotify.notifyAll();
		// The flag is cleared only here; removeAll and removeTask notify but leave it set.
		_someoneWaiting = false;
	    }
	    
	    if(TSLogger.traceOn) {
		TSLogger.getLogger().text(1056832L,_className, 
					  "getFirstTask",
					  "Running task: "+Thread.currentThread().getName());
	    }
	    
	    return RunnableObj;
	}
    }

    /**
       Wait for all queued tasks to start executing.
     */
    public boolean waitUntilEmpty(long maxWaitMsec) throws InterruptedException {
	// The flag is set and the wait started while holding _objEmptyNotify, and removers test it
	// under the same lock, so an emptying cannot slip in unnoticed. Empty means every task was
	// taken, not that it finished. A wait of 0 has no time limit.
	synchronized(_objEmptyNotify) {
	    if(!_Queue.isEmpty()) {
		
		if(TSLogger.traceOn) {
		    TSLogger.getLogger().text(532544L,_className, 
					      "waitUntilEmpty",
					      "waiting on notify lock for max of "+maxWaitMsec+" ms.");
		}

		_someoneWaiting = true;
		_objEmptyNotify.wait(maxWaitMsec);

		if(TSLogger.traceOn) {
		    TSLogger.getLogger().text(532544L,_className, 
					      "waitUntilEmpty",
					      "waiting complete.");
		}
	    }
	    
	    // check one más time for empty...
	    
	    if(_Queue.isEmpty()) {
		return true;
	    }

	    // Logged whether or not tracing is on.
	    TSLogger.getLogger().text(12352L,_className, 
				      "waitUntilEmpty"," Warning: Queue not empty!");
	}

	return false;
    }
}
