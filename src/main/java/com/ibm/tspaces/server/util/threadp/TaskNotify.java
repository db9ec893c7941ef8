package com.ibm.tspaces.server.util.threadp;

/**
   This interface allows for an object to be notified of task completion.
 */

public interface TaskNotify {
	/** Notification sent to inform an object that an Executable or Runnable
	    task has completed with the given status.
	    Note that the status could be false if an unhandled exception occurred,
	    or if the task could not be run at all.
	    @param taskObj   the object that was completed (Executable or Runnable).
	    @param status    the pass (true)/fail (false) status of the task.
	 */
	public void taskComplete(Object taskObj, boolean status);
}
