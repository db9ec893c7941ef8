/*
 * Serves one client connection on the server. It authenticates the user, then splits each incoming
 * transport tuple into a sequence number, a command, a client id and a flag. Ping, Close and Trace
 * are answered directly; every other command is handed to a TSDispatch task on the shared thread
 * pool. Both paths reply through sendResponse, which packs status, sequence number and value into
 * a tuple and queues it on this handler's sub-pool through the output handler. Client ids with
 * open transactions live in _tspaceClients and running dispatchers in _dispatchLList, and both are
 * cleaned up by abortTransactions on the second shutdown call. A static handler list lets
 * shutdownAll and statusAll reach every registered connection.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.server.util.LinkList;
import com.ibm.tspaces.server.util.threadp.TaskNotify;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

import java.io.Serializable;
import java.security.Principal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/******************************************************************************/

public class TSIOHandler implements Serializable, TSResponse, Runnable, TaskNotify, TSLogTypes  
{

	/**
	 * Connection number: appended to client ids, and used in dispatcher creation, the shutdown
	 * thread name, status and toString.
	 */
	protected int 				_connectNumber	= 0;
	/**
	 * Incremented once per dispatcher created and passed to TSDispatch; it is never reset, so it
	 * grows over the handler's lifetime.
	 */
	protected int				_dispatchThreadNumber = 0;	
	protected transient TS 		_galaxyTS 		= null;
        /**
         * Not assigned in this class, but sendResponse dereferences it, so it must be set before
         * the first response is sent.
         */
        transient TSOutputHandler 	_outputHandler 	= null;  
	/**
	 * Created in the constructor; sendResponse queues every response on it, and the second
	 * shutdown call aborts all of its tasks.
	 */
	protected ThreadPool.SubPool	_subPool 	= null; 
	transient Principal 		_userPrincipal 	= null;
	transient String			_userName	= null;
    String		_clientVersion	= null;
	/**
	 * Holds client ids (in the form id.connectNumber) seen with flag 1 or 2; all adds and removes
	 * lock on the vector itself.
	 */
	Vector		_tspaceClients	= null; 
	/**
	 * Set when authentication throws, when a command is rejected during shutdown, and by the
	 * second shutdown call; once true, sendResponse drops every reply.
	 */
	boolean 	_stop = false; 
	boolean		_connectionOpen	= true;
    /**
     * Dispatchers are added in processCommand and removed in taskComplete when the pool reports
     * that they have finished.
     */
    LinkList	_dispatchLList 	= null;
	/**
	 * Set by the first shutdown call; from then on, commands with flag 1 or 2 are rejected.
	 */
	boolean 	_shutdown 		= false ;
	/**
	 * Counts every processCommand call, including Ping, Close and Trace; status reports it.
	 */
	int			_transCount		= 0;  
	/**
	 * Field initializers run before the constructor body, so the pool is already available when
	 * the constructor builds _subPool from it.
	 */
	ThreadPool	_threadPool		= TSServer.getRef().getThreadPool(); 

	/**
	 * Moves from SETUP to AUTHENTICATE in authenticate, and to STOPPING on the first shutdown
	 * call; status prints it.
	 */
	String 			_status = SETUP; 
	final static String SETUP 			= "Setup" ;
	final static String AUTHENTICATE 	= "Authenticate";
	final static String ACTIVE		  	= "Active";
	final static String STOPPING		= "Stopping";   	

	/* for admin shutdown */
	protected static LinkedList _handlerList	= new LinkedList();
	/**
	 * These share the class lock with shutdownAll and statusAll, so the list cannot change while
	 * those methods iterate over it.
	 */
	static synchronized void addHandler(TSIOHandler tsio) { 	_handlerList.add(tsio); } 
	static synchronized void removeHandler(TSIOHandler tsio) { 	_handlerList.remove(tsio); } 

	/**
	 * Updated on each command; it stays 0 until the first one, and status then prints the time of
	 * the epoch start.
	 */
	long 	 _lastInteraction = 0;
	private static final String _className = "com.ibm.tspaces.server.TSIOHandler";
	private final static TSLogger _log    = TSLogger.getLogger() ;	
	
                /*****************************/                

	public TSIOHandler(int cn_,TS galaxyTS_)
	{
		_connectNumber	= cn_;
 		_galaxyTS = galaxyTS_;
		_tspaceClients = new Vector();
		_dispatchLList = new LinkList();
		// SubPool is an inner class of the pool, so it is created through the pool instance.
		_subPool	= _threadPool.new SubPool(1L);  

	}


	/*****************************/

	static synchronized void shutdownAll() {
		// Calls shutdown once on each handler, which only marks it as stopping; a second
		// shutdownAll starts the abort thread of each handler.
		_log.debug("shutdownAll");
		Iterator it = _handlerList.iterator();
		while (it.hasNext()) {
			TSIOHandler tsio = (TSIOHandler)it.next();
			_log.debug(tsio.toString());
			tsio.shutdown();
		}
	}

	/**
	 * Concatenates the status text of every registered handler; an empty list gives an empty
	 * string.
	 */
	static synchronized String statusAll() {
		Iterator it = _handlerList.iterator();
		StringBuffer sb = new StringBuffer(256);
		while (it.hasNext()) {
			TSIOHandler tsio = (TSIOHandler)it.next();
			sb.append(tsio.status());
		}
		return sb.toString();		
	}

             /*****************************/

	public void run() {
		// Only writes a debug line; connection work happens in processCommand.
		_log.debug("TSIOHandler.run() logic error!");
	}


             /*****************************/
	public Tuple authenticate(String user_, Object password_, String version_) {
        // The checker's tuple carries the user name in field 0, the client version in field 1 and
        // a Boolean result in field 2; a null tuple counts as rejected. The tuple is returned even
        // when rejected, so callers must read field 2 themselves.
        boolean validated = false;
        Tuple	validT  = null;
		_status = AUTHENTICATE; 
        try {
            AuthChecker auth = AdminManager.getAuthChecker(); // retrieve authenticate object
            validated = false;
            validT = auth.authenticate(user_,password_, version_);
            if (validT != null) {
                validated = ((Boolean) validT.getField(2).getValue()).booleanValue();
                if (validated) {
                    _userName = (String) validT.getField(0).getValue();
                    _clientVersion  = (String) validT.getField(1).getValue();
                }                
            } else {
               validated = false;
            }
            if (validated) {
                // The principal is looked up in the ACL database only after validation, using the
                // name the checker returned.
                _userPrincipal = AdminManager.getRef().getAclDBase().getPrincipal(_userName);
            }
          
            if (!validated) {
                if (TSLogger.traceOn) _log.text(TS_LOW | TS_IO,_className,"run","Invalid password from user " + user_);
                com.ibm.tspaces.TupleSpaceServerException e =  new com.ibm.tspaces.TupleSpaceServerException
                                    ("BadPassword",user_,"*********");
                // The password is masked in the exception, which goes back with sequence number -1
                // because no command is being answered yet.
                sendResponse("Exception", new Integer(-1), new Tuple(e));
            }

        } catch (Throwable e){
            _log.exception(12832L,_className,"run",e);
            _log.text(12320L,_className,"run","Exception for client socket during Authentication");
            // Any throwable from the checker or the lookup stops the connection, so sendResponse
            // refuses all later replies.
            _stop = true;
            validated = false;
        }
        return validT;
    }

   /*****************************/

    public boolean processCommand(Tuple transportTuple, TSResponse out) {
        String			clientID;
        Integer			seqNumber;   // sequence number for response
        Tuple			cmdTuple;    // command and arguments
        try {
 			// Get a subtask to transact with client and process command
			long current = System.currentTimeMillis(); // get current time for ping
			_transCount++;  //update number of transactions
			_lastInteraction = System.currentTimeMillis();
            // Transport layout: field 0 is the Integer sequence number, 1 the command tuple, 2 the
            // String client id and 3 the Integer flag. In the command tuple, field 1 is the
            // command name and field 2 its argument tuple.
            seqNumber = (Integer) transportTuple.getField(0).getValue();  // get seq number
            cmdTuple  = (Tuple) transportTuple.getField(1).getValue();  // get tuple command
            clientID = (String) transportTuple.getField(2).getValue();  // get client id
            // Makes ids unique per connection; for example, client "c7" on connection 3 becomes
            // "c7.3", the form used in the watch list and with the transaction manager.
            clientID += "." + _connectNumber;
            Integer flag = (Integer) transportTuple.getField(3).getValue();
			if (TSLogger.traceOn) _log.text(TS_LOW | TS_IO,_className,"run",
				"Seq=" + seqNumber + " Tid=" + clientID +
				" Flg="+ flag + " cmd=" + cmdTuple);
            String cmdString = (String) cmdTuple.getField(1).getValue();
			/* ping is answered directly */
			if (cmdString.equals("Ping")) {
	            // Ping appends the server time read at entry to the client's own arguments and
	            // echoes them back, skipping transaction tracking and dispatch.
	            Tuple 	argTuple = (Tuple) cmdTuple.getField(2).getValue();  // get real args
				argTuple.add(new Field(current)); // add the current time
				out.sendResponse("OK",seqNumber,argTuple);
				return true; 
			}
			 /* This section attempts to add the transId to the watch list 
        	   so if a connection dies, the trans can be aborted.  
            */
            if ( (flag.intValue() == 2) || (flag.intValue() == 1))  {
                // During shutdown a flagged command gets a Shutdown exception with sequence -1
                // after a one-second pause, and the connection stops. Unflagged commands still go
                // on.
                if (_shutdown) {
                    if (TSLogger.traceOn) _log.text(TS_LOW | TS_IO,_className,"run","Rejected. Shutdown in progress");
                    try {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ie) { }
                        Integer sequenceNumber = new Integer(-1);
                        TupleSpaceServerException tsse = new TupleSpaceServerException("Shutdown");
                        out.sendResponse("Exception", sequenceNumber, new Tuple(tsse));
                    } catch (Exception tse)  {
                        _log.exception(8736L,_className,"run",tse);
                    } 
                    _stop = true;
                    return true;
                } 
                synchronized (_tspaceClients) {
                	// A Vector allows duplicates; removeElement drops only the first match, so an
                	// id added twice needs two removals.
                	_tspaceClients.addElement(clientID);
                }
 
            }

            if (cmdString.equals("Close")) {
                /* Send close response and without awaiting for all threads */
                _log.text(TS_LOW | TS_IO,	_className,"run","CLOSE command");
                TupleSpaceServerException tsse = new TupleSpaceServerException(
                            "NormalClose");
                // Close is answered with a NormalClose exception carrying the command's own
                // sequence number, and nothing is dispatched.
                out.sendResponse("Exception", seqNumber, new Tuple(tsse));
                synchronized (_tspaceClients) {
                	_tspaceClients.removeElement(clientID);
                }
                return true;

                // check if this has been committed or aborted 
            } else if (cmdString.equals("AbortTrans")) {
            	// AbortTrans and CommitTrans only drop the id from the watch list here, then fall
            	// through to normal dispatch.
            	synchronized (_tspaceClients) {
                	_tspaceClients.removeElement(clientID);
                }
            } else if (cmdString.equals("CommitTrans")) {
             	synchronized (_tspaceClients) {
                	_tspaceClients.removeElement(clientID);
                }
            } else if (cmdString.equals("Set_TSClassPath"))  {
				Tuple argTuple = (Tuple) cmdTuple.getField(2).getValue(); // get command arguments
				if (TSLogger.traceOn) _log.text(TS_LOW | TS_IO,_className,"run","SET_TSCLASSPATH:" + argTuple);
				String classSpace = (String) argTuple.getField(0).getValue();
				// After setClassSpace runs, the command also falls through to dispatch.
				setClassSpace(classSpace);
			} else if (cmdString.equals("Trace")) {
					Tuple argTuple = (Tuple) cmdTuple.getField(2).getValue(); // get command arguments
					if (TSLogger.traceOn) _log.text(TS_LOW | TS_CMD,_className,"run","TSDispatch: Trace: " + argTuple);
					_log.debug("Trace: " + argTuple);
					// Field 0 of the arguments is the trace level and field 1 the memory trace
					// size. A size of 0 stops in-memory debugging, a positive size starts it into
					// "memory.log", and a negative size changes nothing.
					int level = ((Integer) (argTuple.getField(0).getValue())).intValue();
					int memTrace = ((Integer) (argTuple.getField(1).getValue())).intValue();
					_log.setTraceLevel(TSLogger._TRACE_MASK,level);
					if (memTrace == 0)
						_log.stopInMemoryDebug();
					else if (memTrace > 0) {
						String file = "memory.log";
						_log.setupInMemoryDebug(file,memTrace);
					}

					Tuple retValue = new Tuple();
					String status = "OK";
					out.sendResponse(status, seqNumber, retValue);
					return true;
            }
			/* create a dispatch thread for TS command */
			TSDispatch dispatcher = new TSDispatch(transportTuple,_connectNumber,_dispatchThreadNumber++,_galaxyTS,out, _userName);
			if (TSLogger.traceOn) _log.text(TS_LOW | TS_IO,	_className,"run","Dispatched for connection " + _connectNumber +
							" # dispatched " + _dispatchThreadNumber);
  			_dispatchLList.addElement(dispatcher); 
			// Passing this as the notify target makes the pool call taskComplete when the
			// dispatcher ends.
			_threadPool.executeAndNotify(dispatcher,this);

		} catch (TupleSpaceException tse) {
            // Field-access failures are reported as ClientCommError with sequence -1, and false
            // tells the caller the command was not processed.
            _log.exception(12832L,_className,"run",tse);
            Integer sequenceNumber = new Integer(-1);
            try {
                 TupleSpaceServerException tsse = new TupleSpaceServerException(
                            "ClientCommError",tse.getMessage());
                out.sendResponse("Exception", sequenceNumber, new Tuple(tsse));
            } catch (com.ibm.tspaces.TupleSpaceException tspe)  {
                _log.exception(12832L,_className,"run",tspe);
            }
            return false;
		}
        // For dispatched commands, true means queued, not finished.
        return true;

    }



    /******************************/
    protected void setClassSpace(String classSpace) {
    }

    public boolean getShutdownStatus() {
        return _shutdown;
    }



   /*****************************/
	public void taskComplete(Object obj_,boolean status_){ // notification from the threadpool
		// Removes the finished dispatcher whatever the status flag says.
		_dispatchLList.removeElement(obj_);
	}

	/*****************************/
	protected synchronized void abortTransactions() {
			/* kill all the clients active dispatch threads */
			if (TSLogger.traceOn) _log.text(TS_LOW | TS_IO,	_className,"abortTransactions","AbortTransaction dispatchLList " + _dispatchLList.size());
			// Aborts and interrupts every dispatcher still listed.
			Enumeration e = _dispatchLList.elements();
			while (e.hasMoreElements() ) {
				TSDispatch tsd = (TSDispatch)e.nextElement();
				if (TSLogger.traceOn) _log.text(TS_LOW | TS_IO,	_className,"abortTransactions","AbortTransaction aborting " + tsd.getThreadName());
				_threadPool.abortAndInterruptTask(tsd);
			}
			// If any remain, it waits two seconds; an interrupted wait returns without touching
			// the transactions.
			if (_dispatchLList.size() > 0 ) {
				try { Thread.sleep(2000L); } catch(InterruptedException ie) { 
					_log.exception(TS_LOW | TS_IO,	_className,"abortTransactions",ie);
					_log.text(TS_LOW | TS_IO,	_className,"abortTransactions","Exception while trying to sleep in Dispatch list");
                    return;
				}
			}
			if (TSLogger.traceOn) _log.text(TS_LOW | TS_IO,	_className,"abortTransactions","AbortTransaction tspaceClients " + _tspaceClients.size());
             
			TSDBInterface tsdb;
			TS[] spaces;
            synchronized (_tspaceClients) {
				e = _tspaceClients.elements();
				while ( e.hasMoreElements()) {
					String clientID = (String)e.nextElement();
					if (TSLogger.traceOn) _log.text(TS_LOW | TS_IO,_className,"abortTransactions","Abort " + clientID);
					// Each watched id is aborted through the transaction manager while holding the
					// vector lock.
					TSServer.getTransMgr().abortTrans(clientID);
				}
				spaces = null;
        	}
		 
			try {
				spaces = TS.getSpaces(TS.NO_CLIENT_ID);
				e = _tspaceClients.elements();
				while ( e.hasMoreElements()) {
					String clientID = (String)e.nextElement();
					for (int i=0; i < spaces.length; i++) {
						tsdb = spaces[i].getTSDB();
						// Each id's internal waiter is then removed from every space, and the
						// transaction is aborted again when a waiter was actually removed.
						boolean removed = tsdb.removeInternalWaiter(clientID);
						if (removed) TSServer.getTransMgr().abortTrans(clientID); 
					}				
				}
			} catch (Exception ex) {
				_log.text(TS_LOW | TS_IO,	_className,"abortTransactions","Exception while removing Internal waiters");
				_log.exception(TS_LOW | TS_IO,	_className,"abortTransactions",ex);
                return;
			} 
			// The watch list is replaced with an empty vector, so later aborts start clean.
			_tspaceClients = new Vector();
          
			try {
				int i =0;
				Tuple seq0;
				for (i=0; i < spaces.length; i++) { 
					tsdb = spaces[i].getTSDB();
					seq0 = new Tuple((Object) new Integer(0));
					// Drops, in every space, the external waiter registrations whose target is
					// this handler, using a tuple holding Integer 0.
					tsdb.removeExternalWaiter( seq0, this);
				}
			} catch (Exception ex) {
				_log.text(TS_LOW | TS_IO,	_className,"abortTransactions","Exception while removing Event Registrations");
				_log.exception(TS_LOW | TS_IO,	_className,"abortTransactions",ex);
			}
	}

	
	/*****************************/
		long getLastInteraction() { return _lastInteraction; }

	/*****************************/
	public void shutdown(){ 	 		
			// Two stages: the first call only flags the handler, and the second does the real
			// abort.
			if (_shutdown == false) { /* change state to shutdown */
				_shutdown = true;
				_status = STOPPING;
			} else { /* second call: abort everything in a separate thread */
				// Runs on its own thread so the caller, such as shutdownAll holding the class
				// lock, does not wait through the sleep in abortTransactions.
				Thread inner = new Thread(new Runnable() { public void run(){
					abortTransactions();
					_stop = true;
					_threadPool.abortAndInterruptTask(TSIOHandler.this);
                    // Aborting the sub-pool also discards responses still queued there.
                    if (_subPool != null) _subPool.abortAll();
				}
				}, "IO" + _connectNumber + "ShutdownThread");
				inner.start();
			}
	}


	/*****************************/

	public boolean sendResponse(String status_, Integer seqNumber_, SuperTuple retValue_)
	{
		// Response layout: field 0 is the status, 1 the sequence number and 2 the value; a null
		// value becomes a SuperTuple-typed field holding null.
		Tuple response = new Tuple();  // construct the return response
		if (TSLogger.traceOn) _log.text(4128L,_className,"sendResponse",
					"Seq=" + seqNumber_ +" status=" + status_ +
					" Value=" + retValue_);

		if (_stop) {
			_log.text(12320L,_className,"sendResponse","Connection was previously stopped. " + retValue_);	
			return false ;
		}

		// Null arguments are logged and refused rather than sent.
		if ( (status_ == null) || (seqNumber_ == null)) { 
			_log.text(12320L,_className,"sendResponse","sendResponse: Internal error: null args");	
			return false; 
		} 
		try {
			response.add(new Field(status_));   // tuple status ("OK", "Exception")
			response.add(new Field(seqNumber_));  // sequence number 
			Field value;
			if (retValue_ == null) // for a engine null or for a null tuple field
				value = new Field(SuperTuple.class, null);  
			else
				value = new Field(retValue_);
			response.add(value);  // return tuple values
		} catch (Exception e) {
			if (TSLogger.traceOn) {
				_log.exception(8736L,_className,"sendResponse",e);
			}
			return false;
		}

        // The response handler is an inner class of the output handler; true means it was queued
        // on the sub-pool, not that it was written.
        TSOutputHandler.TSResponseHandler responseHandler = _outputHandler.new TSResponseHandler(response);
        if (responseHandler == null)
			return false;
        _subPool.asyncExecute(responseHandler);
        return true;
    }

    public Principal getUserPrincipal() { return _userPrincipal; }
    public Vector	getTSpaceClients() { return _tspaceClients; } 

    /**
     * Builds a header line, the output handler's status, the active task count with each
     * dispatcher's status, and the outstanding transaction count when it is nonzero.
     */
    public String status() 
    { 
        StringBuffer sb = new StringBuffer(200); 
        sb.append("TSSocketIOHandler" + _connectNumber + ": "); 
		sb.append("  Status=" + _status +" ");
        int n = _dispatchLList.size() ;
        sb.append("Commands=" + _transCount + "  ");
		sb.append("  Last @ "  + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(_lastInteraction))); 
        sb.append("\n") ;
		if (_outputHandler != null)
        	sb.append("  " + _outputHandler.status()); 
        sb.append("  Active tasks=" + n + "\n"); 
		Enumeration e = _dispatchLList.elements();
		while (e.hasMoreElements()) {
			TSDispatch tsd = (TSDispatch)e.nextElement();
			sb.append(tsd.status() + "\n");
		}
		if (_tspaceClients.size() > 0 ) 
			sb.append("  Outstanding Transactions=" +  _tspaceClients.size() + "\n"); 
		return sb.toString(); 
	}

	/**
	 * Names only the connection number.
	 */
	public String toString() { 
		StringBuffer sb = new StringBuffer(200);
		sb.append("TSIOHandler" + _connectNumber + ": ");
		return sb.toString();
	}


} /* class TSIOHandler */
