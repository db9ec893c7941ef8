package com.ibm.tspaces.server.util.threadp;

import com.ibm.tspaces.server.TSDispatch;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
   A pool of worker threads that run Runnable tasks taken from a TaskQueue.
   <p>
   A new worker is started when more tasks wait than there are idle workers,
   up to the maximum pool size; an idle worker ends after the thread life has
   passed without work, as long as more than the minimum number of workers are left.
   A SubPool runs its tasks on the pool's threads, at most a given number at a time,
   in the order they were given (1 = one after the other).
 */
public class ThreadPool implements TSLogTypes {

    private TaskQueue _queue = new TaskQueue();

    private ThreadFactory _threadFactory = new ThreadFactory();

    private int _minPoolSize = 2;
    private int _maxPoolSize = 1000;
    /** seconds an idle worker waits for work before it may end */
    private int _threadLife = 60;

    /** number of workers alive */
    private int _poolSize = 0;
    /**
     * Only grows, so worker names are not reused.
     */
    private int _threadNumber = 0;
    private long _tasksProcessed = 0;

    /** Task -> Thread that runs it */
    private Hashtable _running = new Hashtable();

    private static final String _className = "com.ibm.tspaces.server.util.threadp.ThreadPool";
    private static final TSLogger _log = TSLogger.getLogger();

    public ThreadPool() {
    }

    /**
       A queued unit of work: the task and whom to tell when it is done.
     */
    private static class Task implements Runnable {
	Runnable _runnable;
	TaskNotify _notify;

	Task(Runnable runnable, TaskNotify notify) {
	    _runnable = runnable;
	    _notify = notify;
	}

	public void run() {
	    _runnable.run();
	}

	public String toString() {
	    return taskName(_runnable);
	}
    }

    static String taskName(Runnable r) {
	if (r instanceof ThreadName)
	    return ((ThreadName) r).getThreadName();
	return String.valueOf(r);
    }

    /**
       Run the task on a pool thread.
     */
    public void execute(Runnable task) {
	executeAndNotify(task, null);
    }

    /**
       Run the task on a pool thread, then call notify.taskComplete(task, ok).
       @param task    the work
       @param notify  told when the task ends (may be null); ok is false when
                      the task threw
     */
    public void executeAndNotify(Runnable task, TaskNotify notify) {
	// Queued before the check, so the queued count below includes this task.
	_queue.putTaskOnQueue(new Task(task, notify));
	synchronized (this) {
	    // A worker starts only when idle workers cannot take every queued task and the maximum is
	    // not reached.
	    if (_poolSize < _maxPoolSize
		&& _queue.getBlockedCount() < _queue.getNumberOfTasksInQueue()) {
		startWorker();
	    }
	}
    }

    private void startWorker() {
	// Counted before the thread starts, under the pool lock, so concurrent calls see it.
	_poolSize++;
	Thread t = _threadFactory.getThreadFactory().createThread(new Worker());
	t.setName("TSThreadPool-" + (++_threadNumber));
	t.setDaemon(true);
	t.start();
    }

    /**
       Take the task off the queue or, when it already runs, interrupt its thread.
       A TSDispatch is marked aborted first. Tasks the pool never got are ignored.
     */
    public void abortAndInterruptTask(Runnable task) {
	if (task instanceof TSDispatch)
	    ((TSDispatch) task).setAborted();
	// Holding the queue lock keeps a worker from taking the task while it is looked for; a removed
	// task never runs and its notify is never called.
	synchronized (_queue) {
	    Enumeration e = _queue.elements();
	    while (e.hasMoreElements()) {
		Task t = (Task) e.nextElement();
		if (t._runnable == task) {
		    _queue.removeTask(t);
		    return;
		}
	    }
	}
	// Finds the thread only while the task runs; a late interrupt is cleared by the worker after
	// the task ends.
	Thread thread = (Thread) _running.get(task);
	if (thread != null)
	    thread.interrupt();
    }

    private class Worker implements Runnable {
	public void run() {
	    String poolName = Thread.currentThread().getName();
	    while (true) {
		Task task = null;
		try {
		    task = (Task) _queue.getFirstTask(_threadLife * 1000L);
		} catch (InterruptedException ie) {
		    // a late interrupt meant for a finished task
		}
		if (task == null) {
		    synchronized (ThreadPool.this) {
			// An idle worker ends only while more than the minimum are alive; otherwise it waits
			// again.
			if (_poolSize > _minPoolSize) {
			    _poolSize--;
			    return;
			}
		    }
		    continue;
		}
		Thread me = Thread.currentThread();
		boolean ok = true;
		// Registered before running so that abortAndInterruptTask can find and interrupt it.
		_running.put(task._runnable, me);
		me.setName(poolName + " " + taskName(task._runnable));
		try {
		    task._runnable.run();
		} catch (Throwable t) {
		    ok = false;
		    _log.exception(12800L, _className, "run", t);
		} finally {
		    _running.remove(task._runnable);
		    me.setName(poolName);
		    Thread.interrupted();  // clear an interrupt meant for this task
		    synchronized (ThreadPool.this) {
			_tasksProcessed++;
		    }
		}
		if (task._notify != null) {
		    try {
			task._notify.taskComplete(task._runnable, ok);
		    } catch (Throwable t) {
			_log.exception(12800L, _className, "run", t);
		    }
		}
	    }
	}
    }

    /**
       Runs its tasks on the pool's threads, at most maxActive at a time, in order.
       Created per connection (TSIOHandler) with 1, so that replies keep their order.
     */
    public class SubPool {
	private long _maxActive;
	private int _active = 0;
	private LinkedList _tasks = new LinkedList();

	public SubPool(long maxActive) {
	    _maxActive = (maxActive < 1) ? 1 : maxActive;
	}

	public void asyncExecute(Runnable task) {
	    synchronized (this) {
		_tasks.addLast(task);
		// With maxActive drainers running, the task waits in the list for one of them.
		if (_active >= _maxActive)
		    return;
		// Incremented under the lock before the drainer is queued, so parallel calls cannot start
		// too many drainers.
		_active++;
	    }
	    execute(new Drainer());
	}

	/**
	   Drop the tasks that have not started.
	 */
	public synchronized void abortAll() {
	    // Tasks already running go on; their drainers end once the list is empty.
	    _tasks.clear();
	}

	private class Drainer implements Runnable, ThreadName {
	    public void run() {
		while (true) {
		    Runnable task;
		    synchronized (SubPool.this) {
			if (_tasks.isEmpty()) {
			    // Decremented under the lock that asyncExecute checks, so a task added meanwhile
			    // is either taken here or starts a new drainer.
			    _active--;
			    return;
			}
			task = (Runnable) _tasks.removeFirst();
		    }
		    try {
			// Runs outside the lock so asyncExecute is not held up; a throw is logged and the next
			// task follows.
			task.run();
		    } catch (Throwable t) {
			_log.exception(12800L, _className, "SubPool", t);
		    }
		}
	    }

	    public String getThreadName() {
		return "SubPool";
	    }
	}
    }

    public synchronized void setMaximumPoolSize(int max) {
	_maxPoolSize = max;
    }

    public synchronized void setMinimumPoolSize(int min) {
	_minPoolSize = min;
    }

    /**
       @param seconds how long an idle thread waits for work before it may end
     */
    public synchronized void setThreadLife(int seconds) {
	_threadLife = seconds;
    }

    public synchronized int getMaximumPoolSize() {
	return _maxPoolSize;
    }

    public synchronized int getPoolSize() {
	return _poolSize;
    }

    public int getNumberOfQueuedTasks() {
	return _queue.getNumberOfTasksInQueue();
    }

    public int getIdleThreadCount() {
	return _queue.getBlockedCount();
    }

    public synchronized long getNumberOfTasksProcessed() {
	return _tasksProcessed;
    }

    public synchronized String toStringDump() {
	return "ThreadPool: threads=" + _poolSize + " (min " + _minPoolSize + ", max " + _maxPoolSize
	    + ", life " + _threadLife + "s) idle=" + getIdleThreadCount()
	    + " queued=" + getNumberOfQueuedTasks() + " running=" + _running.size()
	    + " processed=" + _tasksProcessed;
    }

    /**
       @return the queued tasks, one a line
     */
    public String toSVQueuedTasks() {
	StringBuffer sb = new StringBuffer();
	Enumeration e = _queue.elements();
	while (e.hasMoreElements())
	    sb.append(e.nextElement()).append("\n");
	return sb.toString();
    }

    /**
       @return the running tasks with their threads, one a line
     */
    public String toSVRunningTasks() {
	StringBuffer sb = new StringBuffer();
	Enumeration e = _running.keys();
	while (e.hasMoreElements()) {
	    Runnable r = (Runnable) e.nextElement();
	    Thread t = (Thread) _running.get(r);
	    sb.append(taskName(r)).append(" on ").append(t == null ? "-" : t.getName()).append("\n");
	}
	return sb.toString();
    }
}
