package com.ibm.tspaces.server.util.threadp;

/**
   This class contains the default implementation of the thread creation factory.
 */

public class ThreadFactory {

	/**
	    This class implements the default thread creation routine.
	 */

  protected static class DefaultThreadFactory implements ThreadCreator {

    public Thread createThread(Runnable threadJob) {
      return new Thread(threadJob); 
    }

  }

  /**
   * Threads get Thread.MAX_PRIORITY; LowPriorityThreadFactory below uses Thread.MIN_PRIORITY.
   */
  protected static class HighPriorityThreadFactory implements ThreadCreator {

    public Thread createThread(Runnable threadJob) {
      Thread Thread_ = new Thread(threadJob);
      Thread_.setPriority(Thread.MAX_PRIORITY);
      return Thread_;
    }

  }

  protected static class LowPriorityThreadFactory implements ThreadCreator {

    public Thread createThread(Runnable threadJob) {
      Thread Thread_ = new Thread(threadJob);
      Thread_.setPriority(Thread.MIN_PRIORITY);
      return Thread_;
    }

  }
  
  
  private ThreadCreator _threadFactory;
  
  public ThreadFactory() {
    
    // A new plain Thread is made for every job, and nothing is reused.
    _threadFactory = new ThreadFactory.DefaultThreadFactory(); // default to a non-preallocated thread factory
    
  }
  
  /**
     set the default thread factory  (an implementation of ThreadCreator)
     to be used by the threadpool code.

     @param newThreadFactory the new default thread factory
     @return a reference to the old thread factory
   */
  public synchronized ThreadCreator setThreadFactory(ThreadCreator newThreadFactory) {
    // The swap is done under the lock, so each concurrent caller gets back exactly the factory it
    // replaced.
    ThreadCreator oldThreadFactory = _threadFactory;
    _threadFactory  = newThreadFactory;

    return oldThreadFactory;

  }

  /**
   * @return a reference to the thread-factory.
   */
  
  public synchronized ThreadCreator getThreadFactory() {
    return _threadFactory;
  }
  
}
