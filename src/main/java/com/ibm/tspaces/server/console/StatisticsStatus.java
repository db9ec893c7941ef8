/*
 * Builds a periodic statistics tuple that combines heap figures, thread pool counters and the
 * tuple count of every space the galaxy lists. StatusManager calls update() on its timer and
 * writes any non-null result to the status space, replacing the previous tuple. The thread pool is
 * looked up only once, so a missing pool makes every update return null and nothing is posted.
 */
package com.ibm.tspaces.server.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSHGalaxy;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

import java.util.Enumeration;
import java.util.Vector;

/**
 	This class builds a status tuple containing the current number of bytes
 	used by the java process and allocated, thread pool statistics and the
 	number of tuples in each tuple space.
 	
 	@see com.ibm.tspaces.server.TSServer
 		
 */

public class StatisticsStatus extends Status {

   private Runtime _r;
   private TSServer _tsServer;
   private ThreadPool _threadPool;
   
	/**
 	 *  Constructor.
  	 */
  	public StatisticsStatus(String tupleName_,  int frequency_, TSServer tsServer_) throws NullPointerException {
	  super(tupleName_, frequency_);
	  // A null server is refused at once rather than failing later.
	  if (tsServer_ == null) {
		 throw new NullPointerException("TSServer is null in "+ getClass().getName() + ".ctor()");
	  }
	   
      _tsServer = tsServer_;
      _r = Runtime.getRuntime();
      // May be null if no pool is registered; update() checks this on every call.
      _threadPool = (ThreadPool)TSReference.getRef(ThreadPool.class);
	}

	/**
	 * Called by the StatusManager when it is time to update the status tuple.
	 * Returns null if no thread pool was found at construction time.
	 */
	public SuperTuple update() throws TupleSpaceException {

		SuperTuple tuple = new Tuple();
		Field type = new Field(_name);

		Field updateInterval = new Field(_interval);
		// The type and interval fields are built before this check and are discarded when no pool
		// exists.
		if (_threadPool == null) {
		   return null;
		}
		Debug.out(0,"??????? Statistics Status");
		long allocated = _r.totalMemory();
		// Used heap is allocated minus free bytes.
		long current = allocated - _r.freeMemory();

		Field allocatedMemory = new Field(	allocated);
		Field currentMemoryUsage = new Field(current);

		int maxThreadPS = _threadPool.getMaximumPoolSize();
		Field maxThreadPoolSize =
				new Field(maxThreadPS);
		int threadPS = _threadPool.getPoolSize();
		Field threadPoolSize =
				new Field(threadPS);

		int qTasks = _threadPool.getNumberOfQueuedTasks();
        Field queuedTasks =
				new Field(qTasks);

		int idleThreads = _threadPool.getIdleThreadCount();
        Field idleThreadCount =
				new Field(idleThreads);

		long numOfTasksProcessed = _threadPool.getNumberOfTasksProcessed();
        Field numberOfTasksProcessed =
				new Field(numOfTasksProcessed);
				
		Vector tupleSpaces = new Vector();
		Vector tuplesInTS = new Vector();
		try {
			// The galaxy scan returns one field per space. Each field holds a tuple whose field 0
			// is the space name and whose field 3 is the TS object.
			TS galaxy = (TS)TSReference.getRef("Galaxy");
			Tuple allTSTuple = (Tuple)galaxy.command("Scan",TSHGalaxy.galaxyTemplate(),null,null,"SuperUser");
			if (allTSTuple.numberOfFields()>0) {
				Enumeration e = allTSTuple.fields();
				while (e.hasMoreElements()) {
					Field tsField = (Field)e.nextElement();
					Tuple aTSTuple = (Tuple)tsField.getValue();
					String tsName = (String)aTSTuple.getField(0).getValue();
					TS aTS = (TS)aTSTuple.getField(3).getValue();
					// The name and the count are added together, so index i of both vectors
					// describes the same space.
					tupleSpaces.addElement(tsName);
					tuplesInTS.addElement(new Integer(aTS.getNumberOfTuples()));
				}
			}
		} catch (TupleSpaceException tse) {
			// A failed scan is only logged; the tuple is still built, with the vectors as they
			// stood.
			Debug.out(getClass().getName()+": "+tse);	
		}
		Field tSpaces = new Field(tupleSpaces);
		Field tuples = new Field(tuplesInTS);

        // Field order is fixed at eleven: type, interval, allocated, used, max pool size, pool
        // size, queued tasks, idle threads, tasks processed, space names, tuple counts.
        tuple.add(type);
        tuple.add(updateInterval);
		tuple.add(allocatedMemory);
		tuple.add(currentMemoryUsage);
		tuple.add(maxThreadPoolSize);
		tuple.add(threadPoolSize);
		tuple.add(queuedTasks);
		tuple.add(idleThreadCount);
		tuple.add(numberOfTasksProcessed);
		tuple.add(tSpaces);
		tuple.add(tuples);

		return tuple;
	}
}
