package com.ibm.tspaces;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used internally by the TupleSpaces classes to maintain
 * tables of "waiter" objects and invoke their callbacks.
 * <p>
 */
public class CallbackThread extends Thread
{
    /**
     * Shared by all instances and used only to give each thread a distinct name.
     */
    private static int 			      _callbackSeqnum = 1;
    private Hashtable                 _callObjects = new Hashtable();
    public  static final Integer      _SYSTEM_CALLBACK_NUMBER = new Integer(-1);
    private String                    _hostAndPort = null;
    private InputStream               _in = null;
    private volatile boolean          _stop = false;
    private int                       _threadSeqnum = 0;
    private TSCmd		      _tsCmd = null;
    static final int                  BUFSIZE = 2048;
    
	
    /**
     * Construct a callback thread, which manages Callback requests and executes them
     * @param tsCmd_ the command object that runs the callback loop
     * @param hostAndPort_ the host and port passed to the system callback
     */
    public CallbackThread(TSCmd tsCmd_, String hostAndPort_)
    {
    	// The name uses the value before the increment, so the first thread is "Callback-1".
    	super("Callback-"+_callbackSeqnum++);
    	
    	_tsCmd = tsCmd_;
    	_hostAndPort = hostAndPort_;

    	SystemCallback sys = new SystemCallback(_hostAndPort);
        
        CallbackObject cb = new CallbackObject(
            _SYSTEM_CALLBACK_NUMBER,			//seqnum
            sys,
            "System",           // Command
            null,               // ARG Tuple
            "System",			// TSName
            false,				// new thread
            null);
        
        // The system callback is registered under -1 so that doExceptionCallback always finds a
        // handler; shutdown leaves this entry in place.
        _callObjects.put(_SYSTEM_CALLBACK_NUMBER, cb);

    }
    
    /**
     * Construct a callback thread, which manages Callback requests and executes them
     * @param tscmd_ the command object that runs the callback loop
     */
    public CallbackThread(TSCmd tscmd_)
	{
		super("Callback-"+_callbackSeqnum++);
		if(TupleSpace._tsDebug)
		{
			Debug.out("CallbackThread: init");
			
		}
		// add the "SYSTEM" callback
		
		_hostAndPort = null;
    
    		SystemCallback sys = new SystemCallback(_hostAndPort);
        
    		CallbackObject cb = new CallbackObject(
    			_SYSTEM_CALLBACK_NUMBER,	//seqnum
    			sys, 
    			"System", 			// Command
    			null, 				// ARG Tuple
    			"System", 			// Space name
    			false,				// thread
    			null);
        
		_callObjects.put(_SYSTEM_CALLBACK_NUMBER, cb);
		_tsCmd = tscmd_;
    }

	/**
	 * Add a thread to the list of callback objects.  These will be invoked
	 * after the reply tuple has been received. 
	 * @param seqNum_ the sequence number to be associated with this callback
	 * @param cb_ the Callback to call
	 * @param cmdString_ the original command performed
	 * @param argTuple_ the original argument tuple
	 * @param clientID_ the callbacks client ID associated with this command
	 * @see Callback
	 */
    public void addWaiter(
    	Integer seqNum_, 
    	Callback cb_, 
    	String cmdString_, 
    	SuperTuple argTuple_, 
    	String tsName_, 
    	boolean newThread_,
    	String clientID_)
    {
    	if(TupleSpace._tsDebug)
    	{
    		Debug.out("CallbackThread.addWaiter(): ???? "+seqNum_+";"+cmdString_);
    	}
		CallbackObject cb = new CallbackObject(
    			seqNum_, 
    			cb_, 
    			cmdString_, 
    			argTuple_, 
    			tsName_,
    			newThread_,
    			clientID_);
    	
		// A later addWaiter with the same sequence number replaces the earlier entry.
		_callObjects.put(seqNum_, cb);
    }
    
    public void removeWaiter(Integer seqNum_)
    {
    	if(TupleSpace._tsDebug)
    	{
    		Debug.out("CallbackThread.removeWaiter(): ???? "+seqNum_);
    	}
		_callObjects.remove(seqNum_);
    }
    
    /**
	 * Stop this thread.
	 */
	public void stopCallback()
	{
		if(TupleSpace._tsDebug)
		{
			Debug.out("CallbackThread.stopCallback()");
		}
		_stop = true;
	}
    
	/**
	 * @return true once stopCallback() or shutdown() was called; the reader loop ends then.
	 */
	boolean isStopped()
	{
		return _stop;
	}
    
    synchronized void doTheCallback(
    		final Integer sequenceNumber_,
    		final SuperTuple reply_,
    		final boolean isException_)
    {
    	// SERVER: calls when reply tuples are received.
    	if(TupleSpace._tsDebug)
    	{
    		Debug.out("doTheCallback: "+sequenceNumber_+";"+reply_+";"+isException_);
    	}
		
	
		// Sequence numbers that are unknown, for example already removed after a last call, are
		// logged and dropped.
		CallbackObject cbo = (CallbackObject)_callObjects.get(sequenceNumber_);
		if (cbo == null)
		{
			Debug.out(
				0,
				"CallbackThread: Error: no Callback class registered for callback sequence #: " + sequenceNumber_);
		}
		else
		{
    		final Callback cb = cbo._cb;
    		
    // check for sync/async callback
			final String origCommand = cbo._cmdName;
			final String tsName = cbo._tsName;
			// With _newThread the callback runs on its own thread, so this synchronized method
			// returns without waiting; the waiter is removed from that thread once the call
			// reports it was the last.
			if (cbo._newThread)
			{
				// The anonymous Runnable can only capture final locals, hence this unboxed copy.
				final int seq = sequenceNumber_;
				Runnable t =
					new Runnable()
					{
						public void run()
						{
							boolean lastCall = cb.call(origCommand, tsName, seq, reply_, isException_);
							if (lastCall)
							{
								//if this is the last call on this callback number, lets go ahead and remove it
								removeWaiter(new Integer(seq));
							}
						}
					};
				(new Thread(t, "Event_" + seq + "_" + _threadSeqnum++)).start();
			}
			else
			{
				// The synchronous path runs the callback while holding this object's monitor, so
				// other threads calling doTheCallback, addWaiter or shutdown wait until it
				// returns.
				boolean lastCall = cb.call(origCommand, tsName, sequenceNumber_, reply_, isException_);
				if (lastCall)
				{
					//if this is the last call on this callback number, lets go ahead and remove it
					removeWaiter(sequenceNumber_);
				}
			}
		}
	}
    
    synchronized void doExceptionCallback(Throwable exception_)
    {
    	try
		{
    		Debug.out(0,"doExceptionCallback: " + exception_.getMessage());
    		// The exception is wrapped in a tuple and delivered to the system callback with
    		// isException set.
    		Tuple exceptionTuple = new Tuple(exception_);
			doTheCallback(_SYSTEM_CALLBACK_NUMBER, exceptionTuple, true);
    	}
    	catch(Exception e)
		{
    		Debug.out(e);
    	}
    }

    /**
     * This is the processing thread loop that ensures events are
     * delivered to the application asynchronously.  The loop itself
     * is run by the command object.
     */
    public void run()
    {
    	// _stop is passed by value, so the loop only sees the flag as it was at start; later stops
    	// must be observed through isStopped().
    	_tsCmd.runCallback(this,_stop);
	}
    
    /**
     * Handle a communication exception by notifying the clients
     * of the failure.  This method is called in the event 
     * of a server disconnect.
     *
     * @param ioe_ the exception
     */
    public synchronized void shutdown(Exception ioe_)
    {
    	if(TupleSpace._tsDebug)
		{
    		Debug.out(0,"CallbackThread.shutdown() for Exception "+ioe_);
		}
    	_stop=true;
    	// enumerate through callbacks, and tell them about this exception
    	Enumeration sequenceNumbers = _callObjects.keys();
    	while(sequenceNumbers.hasMoreElements())
		{
			Integer sequenceNumber=(Integer)sequenceNumbers.nextElement();
			//if this is the system callback, just leave it around
			if (sequenceNumber==_SYSTEM_CALLBACK_NUMBER) continue;
			CallbackObject cbo = (CallbackObject)_callObjects.remove(sequenceNumber);
			if (cbo!=null)
			{
				Callback callback = cbo._cb;
				try
				{
					if (TupleSpace._tsDebug)
					{
						Debug.out(0,"cancelling the callback for " + cbo._cmdName);
					}
		
					// Only non-TupleSpaceExceptions are wrapped, and since ioe_ is reassigned, the
					// wrapping happens at most once across the loop.
					if (!(ioe_ instanceof TupleSpaceException))
					    ioe_ = new TupleSpaceCommunicationException("CB_SHUTDOWN",ioe_.getMessage());
		
					// Each pending waiter gets one final exception call; its return value is
					// ignored because the entry was already removed.
					callback.call(cbo._cmdName, cbo._tsName, sequenceNumber, new Tuple(ioe_), true);
				}
				catch (TupleSpaceException tse)
				{
					Debug.out(0,tse);
				}
			}
			this.stopCallback();
		}
    }

}
