package com.ibm.tspaces.server.util.threadp;

/**
   This interface allows for an object to implement creation of threads.
   The class that implements this interface must construct a thread and return it,
   and may modify the thread in any way it chooses.
 */

public interface ThreadCreator {
	/** Creates a thread that runs the given job.
	    @param threadJob  the Runnable to be executed by the new thread.
	    @return the newly created Thread.
	 */
	public Thread createThread(Runnable threadJob);
}
