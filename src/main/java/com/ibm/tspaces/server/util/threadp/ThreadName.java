package com.ibm.tspaces.server.util.threadp;

/**
   This interface allows an object to get the name of a thread.
   The callback is specified via a 'getThreadName' method.
   <p>
   The name of the thread should be a short phrase which indicates the
   context of the thread and should not include transient thread state
   or object values.
 */

public interface ThreadName {
	/**
	 * Returns a context phrase; avoid values that differ between calls.
	 */
	public String getThreadName();
}
