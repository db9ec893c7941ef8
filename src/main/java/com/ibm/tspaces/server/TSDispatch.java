package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.server.util.threadp.ThreadName;

import java.io.Serializable;
import java.util.Vector;

/**
 * This implements the Runnable interface with Serializable to signal
 * a seperate thread on behalf of a received request. This class is managed through
 * the thread manager where first the thread signaled waits for work. The request
 * associated with this class is passed via this objects run method. Each request is
 * associate with a threads TSDispatch commandString. The Dispatcher process the input
 * string via the TSPace object. After the completion of the TSDispatch object, this
 * thread is placed in a wait state where the same thread, if no timeout occurs,
 * will signal for more work.
 *
 *
 * @see com.ibm.tspaces.TupleSpace
 * @see com.ibm.tspaces.Tuple

 */

public class TSDispatch implements Runnable, Serializable, ThreadName, TSLogTypes {

    /**
     * The galaxytuplespace to use for the request.
     */
    protected TS _galaxyTS = null;

    /**
     * The sequence number of the request. This is done since the requesting client waits
     * for a response from the particular request it send.
     */
    private Integer _seqNumber = null;
	/**
     * The request information associated with this dispatcher to service.
	 */
	private SuperTuple _requestTuple;
	/**
	 * The communicator object that was associated with the request
	 */
	private TSResponse _communicator;
	/**
	 * A number associated by the communicator to the client. This corresponding to an
     * individual connection of the particular client to this dispatcher.
	 */
	private int _commNum;
	/**
	 * A sequence number that corresponding to request from the associated client issue
     * commands to this dispatcher.
	 */
	private int _clientSeqNum;
    /**
     * The user name associated with this client and dispatcher that is used for error messages
     */
    private String _userName;
    /**
     * Flag set by TSServer that my be used to stop dead threads from waking up.
     */
    private boolean _aborted = false;
    /**
     * allows us to set time on command.
     */
    private long _startTime = 0;
    private static final boolean DISPATCH_DEBUG = false;
  // this object is used for error messages and tracing
    private static final String _className = "com.ibm.tspaces.server.TSDispatch";
    private static final TSLogger _log = TSLogger.getLogger();


	/**
     * This class initializes the dispatcher object. It contain various pieces of
     * information concerning the request that the thread associated with this object
     * will be processing.
     *
     * @param requestTuple_ request tuple associated with this request
     * @param commNum_ number associated with the client.
     * @param myNum_ sequence number of this request
     * @param galaxyTS_ tuple space associated with the initial request
     * @param communicator_ communicator object associated with this request
     * @param userName_ user name associated with this request
     */
    public TSDispatch(SuperTuple requestTuple_, int commNum_, int myNum_, TS galaxyTS_,
        TSResponse communicator_, String userName_) {

        _userName = userName_;
        _communicator = communicator_;
        _requestTuple = requestTuple_;
        _galaxyTS = galaxyTS_;
		_commNum = commNum_;
		_clientSeqNum = myNum_;
    }
	/**
     * Thread manager in conjunction with this object will wait until a request
     * needs to be processed. Once signaled, the request is processed and the response
     * is sent. After that point, the thread is placed back in control of the manager
     * again. The exceptions related to some of the information needed in the tuple are
     * captured here.
     */
    public void run() {

	  String methodName = "run()";
	  int transID = 0;
	  TransactionRecord transRec = null;
	  TransactionManager     transMgr = null;
      String status = "Exception";
      SuperTuple retValue = null;
      boolean aborted = false;
      Integer seqNumber = null;
      Tuple cmdTuple = null;
      String clientID = null;
      Integer flag = new Integer(1);
      String cmdString = null;
      byte[] reserveMemory = null; // Kept around in case the server gets
		  // an out of memory exception.

      long startTime = System.currentTimeMillis();

	  try {
          // The request tuple holds the sequence number, command tuple, client id and transaction
          // flag at fields 0 to 3; a wrong type or too few fields raises an exception, which the
          // generic Throwable handler below turns into an exception response.
          seqNumber = (Integer)_requestTuple.getField(0).getValue();
	      cmdTuple = (Tuple)_requestTuple.getField(1).getValue();
          clientID = (String)_requestTuple.getField(2).getValue();

		  // Unique clientID is the clientID and the commNum. This since
		  // the connection associated with the communicator may close
		  // thus losing the client associated with it.
		  clientID = clientID  + "." + _commNum;

          flag = (Integer)_requestTuple.getField(3).getValue();
          cmdString = (String)cmdTuple.getField(1).getValue();

          transMgr = TSServer.getTransMgr();

          // Flag 1 and flag 2 both start a new transaction here; only flag 1 is committed
          // automatically once the command finishes.
          if ((flag.intValue() == 2) ||
              (flag.intValue() == 1) ) {
            if (TSLogger.traceOn)
                _log.text(1056770L,_className, "run","TSDispatch: Begin transaction: " + clientID);
            transRec = transMgr.beginTrans(clientID);
            transID = transRec.getTransID();
          } else { // Note a Begin transaction command is the only command which does not need 
            // a transaction already going on for the clientID.
            transRec = transMgr.getTransRecord(clientID);
            // Every other flag value needs a transaction already open for this clientID, so a
            // missing record is either answered right here or rejected.
            if (transRec == null) {
              // A commit or abort for a transaction that has already ended is answered with OK and
              // transaction id 0, so repeating the request does no harm.
              if (cmdString.equals("CommitTrans") ||  cmdString.equals("AbortTrans")) {
                if (TSLogger.traceOn)
                  _log.text(270338L, _className, "run",
                    "TSDispatch: asked to commit transaction that is "
                    + " no longer active. ClientID(" + clientID + ")");
                    Integer intObj = new Integer(transID);
                    retValue = new Tuple();
                    retValue.add(new Field(intObj.getClass(), intObj));
                    status = "OK";
                    _communicator.sendResponse(status, seqNumber,retValue);
                    return;
              } else {
                if (TSLogger.traceOn)
                  _log.text(270338L, _className, "run",
                  "TSDispatch: Unknown transaction from client: " + clientID);
                _log.error(methodName,"TSDispatch: Unknown transaction from client(" + clientID + ")  asking for Command(" + cmdString + ")");
                // The client gets the exception as the response tuple and the command itself never
                // runs.
                Exception e = new TupleSpaceServerException("TSDispatchBadClientID", clientID);
                _log.exception(512L,_className, "TSDispatch",e);
                // Send the exception back to the client as the response.
                retValue = new Tuple(e);
                status = "Exception";
                _communicator.sendResponse(status, seqNumber,retValue);
                return;
              }
            } // End If trans rec is null, i.e., unknown transaction.
          }// End If not request begin

	    // There have been times that the server get an out of memory error
	    // before anyting on the server would catch the exception and throw
	    // it back to the client(s). Here we attempt to buffer something in
	    // memory to prevent that.
	    try {
	      // Trying to save about 32K for now.
	      reserveMemory =  new byte[32000];
	    } catch (OutOfMemoryError oome) {
		  reserveMemory = null; // This should cause some to be freed.
	      // Since we could even allocate this then the real out of memory situtation
	      // has happen and we can try to process it. I do not this would ever
	      //be called as we can not free the memory as it being used by the java
	      // runtime.
		  retValue = processOutOfMemory(oome);
		  // This is the only response to the command; it is not processed further.
		  status = "Exception";
		  _communicator.sendResponse(status, seqNumber,retValue);
		   System.out.println("Server is very low on Memory");
           _log.text(4100L,_className, "run","Server is very low on Memory");
		  return;
	    }

		if (cmdString.equals("AbortTrans")) {
          if (TSLogger.traceOn)
            _log.text(1056770L,_className, "run","TSDispatch: Abort transaction: " + clientID);

          // A result of -1 is only logged; the client still receives OK together with that id.
          transID = transMgr.abortTrans(transRec);
          if (transID == -1) {
            _log.error(methodName,"???? Abort command from client failed. Probably already aborted");
          }
          Integer intObj = new Integer(transID);
          retValue = new Tuple();
          retValue.add(new Field(intObj.getClass(), intObj));
          status = "OK";
		} else if (cmdString.equals("DistributedAbortTrans")) {

          _log.debug("*************************************************");
          _log.debug("** Processing Distributed ABORT in TSDispatch **");
          _log.debug("*************************************************");
          //get the server tuple from field index 2
          Tuple serverListTuple = (Tuple)cmdTuple.getField(2).getValue();
          // Field 2 of the command tuple carries the list of servers taking part, and it must be
          // loaded into the record before the distributed abort.
          transRec.processServerListTuple(serverListTuple);
          transID = transMgr.distributedAbortTrans(transRec);

          if (TSLogger.traceOn)
              _log.text(1056770L,_className, "run","TSDispatch: DISTRIBUTED Commit transaction: " + clientID);

          Integer intObj = new Integer(transID);
          retValue = new Tuple();
          retValue.add(new Field(intObj.getClass(), intObj));
          status = "OK";
        }  else if (cmdString.equals("CommitTrans")) {
          if (TSLogger.traceOn)
            _log.text(1056770L,_className, "run","TSDispatch: Commit transaction: " + clientID);

          transID = transMgr.commitTrans(transRec);

          Integer intObj = new Integer(transID);
          retValue = new Tuple();
          retValue.add(new Field(intObj.getClass(), intObj));
          status = "OK";
        } else if (cmdString.equals("DistributedCommitTrans")) {

          _log.debug("*************************************************");
          _log.debug("** Processing Distributed Commit in TSDispatch **");
          _log.debug("*************************************************");
          //get the server tuple from field index 2
          Tuple serverListTuple = (Tuple)cmdTuple.getField(2).getValue();
          transRec.processServerListTuple(serverListTuple);
          transID = transMgr.distributedCommitTrans(transRec);

          if (TSLogger.traceOn)
              _log.text(1056770L,_className, "run","TSDispatch: DISTRIBUTED Commit transaction: " + clientID);

          Integer intObj = new Integer(transID);
          retValue = new Tuple();
          retValue.add(new Field(intObj.getClass(), intObj));
          status = "OK";
        } else if (cmdString.equals("DistributedPrepareTrans")) {

          _log.debug("P***********************************************P");
          _log.debug("P* Processing Distributed PREPARE in TSDispatch *P");
          _log.debug("P***********************************************P");

          //prepare and vote
          if (transMgr.processPrepareTrans(transRec))
              _log.debug("Prepare Trans success -- send back OK vote.");
          else
              _log.debug("Prepare Trans FAILURE -- send back NO vote.");

          _log.debug("Please implement VOTE result send.");

          if (TSLogger.traceOn)
              _log.text(1056770L,_className, "run","TSDispatch: DISTRIBUTED Prepare transaction: " + clientID);

          Integer intObj = new Integer(transID);
          retValue = new Tuple();
          retValue.add(new Field(intObj.getClass(), intObj));
          status = "OK";
        } else {
  	      // Update the CmdData with our communicator object if a command to
  	      // construct a new server thread to continue this commandString.
  		  if (cmdString.equals("WaitToTake") || cmdString.equals("WaitToRead")) {
  		    SuperTuple myCmdTuple = (SuperTuple)cmdTuple.clone();
  		    IWTuple iwTuple = new IWTuple(myCmdTuple, clientID, _communicator,
  		      seqNumber, cmdString, flag);
  		    Field field = cmdTuple.getField(2);
  		    field.setValue(iwTuple);
  		  }

          // Process command now
    	  retValue = _galaxyTS.command("ProcessCommand", cmdTuple, clientID,
  	          _communicator, _userName);
          status = "OK"; // retValue
  		  // if the cmd is waitingToRead ("WaitToTake") or if it is
  		  // "WaitToRead" and a response is not available then
  		  // do not send back a response to the requester as it has
  		  // already been sent with the expectation that a response may be
  		  // returned later.
  		  if (retValue instanceof NoResponseTuple) {
  		     return;
  		  }
        }
	  } catch (TupleSpaceException e)  {
        _log.exception(512L,_className, "run",e);
		status = "Exception";
        try {
		  TupleSpaceServerException tsse = new TupleSpaceServerException(e);
          retValue = new Tuple(tsse);
	    } catch (TupleSpaceException tse) {
          _log.exception(8712L,_className, "run",tse);
        }
	  } catch (OutOfMemoryError e)  {
	    // Dropping the reserve buffer frees memory before the error response is built.
	    reserveMemory = null; // Causing it to be unrefrenced if no other place.
	    retValue = processOutOfMemory(e);
		  status = "Exception";
		  _communicator.sendResponse(status, seqNumber,retValue);
		  return;
      } catch (Throwable err) {
        // report throwable error to TSServer log only on Error object
        _log.text(12292L, _className, "run",
          "TSDispatch received an unexpected throwable object:");
        _log.exception(12800L,_className, "run",err);
        status = "Exception";
        try {
          TupleSpaceServerException e = new TupleSpaceServerException(err);
          retValue = new Tuple(e);
        } catch (TupleSpaceException tse) {
          _log.exception(8712L,_className, "run",tse);
        }
      }

      // Abort the transaction if the client went away, otherwise
      // auto-commit it if requested.
	  try {
	    // A connection was cut by the client so we need to abort this transaction.
	    if (_aborted) {
		  Vector clientids = _communicator.getTSpaceClients();
		  synchronized(clientids) {
		    if (clientids.contains(clientID)) {
              _log.debug( "E E E E E E E E E E E E E E E E E E E E E E E E E E");
              _log.debug("Transation " + clientID+ " was interupted. Abort it");
              _log.debug("E E E E E E E E E E E E E E E E E E E E E E E E E E");
              // Need to remove it from the list now
              transMgr.abortTrans(transRec);
              clientids.removeElement(clientID);
            }
          }
          return;
        }

        else {
          // If the flag was set to auto commit (1)
	      // then commit this transaction
          if (flag.intValue() == 1) {
            if (TSLogger.traceOn)
              _log.text(1056770L,_className, "run","TSDispatch: Commit transaction: " + clientID);
            transID = transMgr.commitTrans(transRec);
		    Vector clientids = _communicator.getTSpaceClients();
		    synchronized(clientids) {
	  	      clientids.removeElement(clientID);
            }
          }
        }
      } catch (Throwable err) {
        // report throwable error to TSServer log only on Error object
        _log.text(12292L, _className, "run",
          "TSDispatch received an unexpected throwable object:");
        _log.exception(12800L,_className, "run",err);
        status = "Exception";
        try {
          TupleSpaceServerException e = new TupleSpaceServerException(err);
          retValue = new Tuple(e);
        } catch (TupleSpaceException tse) {
          _log.exception(8712L,_className, "run",tse);
        }
      }
      // Send back a response
      if (TSLogger.traceOn)
        _log.text(532512L,_className, "run","TSDispatch: send response for " + clientID );
      // retValue stays null when building the exception tuple itself failed, and the response is
      // then sent without a body.
      if (retValue != null) {
        long now = System.currentTimeMillis();
        retValue.setProcessTime(now - startTime);
      }
	  // If the send fails, the transaction of a non-auto-commit data command is aborted, because
	  // the client never learned of its result; commit and abort commands are left as they are.
	  if (!_communicator.sendResponse(status, seqNumber, retValue)) {
        // If we could not send the response but the data commitment command was successfully accepted then
		// we need to abort this transaction.
      	if ( (flag.intValue() != 1) &&
      	     (!cmdString.equals("AbortTrans")) &&
      	     (!cmdString.equals("DistributedAbortTrans")) &&
      	     (!cmdString.equals("DistributedCommitTrans")) &&
      	     (!cmdString.equals("CommitTrans")) )  {
         if (TSLogger.traceOn)
            _log.text(270368L,_className, "run","response failed so abort transaction " + clientID );
          transID = transMgr.abortTrans(transRec);
     	  Vector clientids = _communicator.getTSpaceClients();
     	  synchronized(clientids) {
            clientids.removeElement(clientID);
          }
        }
      }
    }

	/**
	 * Runs the garbage collector twice with a one-second pause, then wraps the error for the
	 * client; returns null if even that wrapping runs out of memory.
	 */
	private SuperTuple processOutOfMemory(Throwable t) {
	  Tuple retValue = null;

	  System.gc(); // Attempt to free some memory by compact of heap.
	  try {
        Thread.sleep(1000); // let others run for a little.
      } catch (InterruptedException ie)  { } // No action done here.
	  System.gc(); // One more time since sleep may wake up other threads.

	  System.out.println("OutOfMemory ");
      _log.message(36872L, _className, "run","TS_CMD0001F");
      _log.text(12296L, _className, "run", "Server received out of memory error.");
      try {
		//make server exception
        TupleSpaceServerException ex = new TupleSpaceServerException(t);
		// make server exception field wrapper tuple
        retValue = new Tuple(ex);
      } catch (OutOfMemoryError ee) {
       System.out.println("Server received out of memory error trying to create exception to notify client of problem.");
      } catch (TupleSpaceException tse) {
        _log.exception(8712L,_className, "run",tse);
      }
	  return retValue;
	}

	/**
     * Overwrite so can identify thread in the pool
	 */
	public String getThreadName()  {
	  // For example, connection 3 and request 7 give "TSDispatch(3:7) ".
	  return  "TSDispatch(" + String.valueOf(_commNum) + ":" +
	    String.valueOf(_clientSeqNum) + ") ";
	}

  /**
   * Method that can be executed against thread to get its status
   */
  public String threadStatus() {
    return status ();
  }

   /**
    * Flag set by TSServer in case client goes away so thread can
    * abort but check this is interupted variable.
    */
  public void setAborted() {
    _aborted = true;
  }


  /**
   * Reads the request fields again in the same layout as run(); any failure is reported inside the
   * returned text and is never thrown to the caller.
   */
  public String status() {
  StringBuffer sb = new StringBuffer(200);
  sb.append (getThreadName() + ": ");
  sb.append("User="+_userName);
      Integer seqNumber = null;
      Tuple cmdTuple = null;
      String clientID = null;
      Integer flag;
      String cmdString = null;
	  try {
          seqNumber = (Integer)_requestTuple.getField(0).getValue();
	      cmdTuple = (Tuple)_requestTuple.getField(1).getValue();
          clientID = (String)_requestTuple.getField(2).getValue();

		  // Unique clientID is the clientID and the commNum. This since
		  // the connection associated with the communicator may close
		  // thus losing the client associated with it.
		  clientID = clientID  + "." + _commNum;

          flag = (Integer)_requestTuple.getField(3).getValue();
          cmdString = (String)cmdTuple.getField(1).getValue();

        String tsName = (String) cmdTuple.getField(0).getValue();
        SuperTuple ArgTuple = (SuperTuple) cmdTuple.getField(2).getValue();

	sb.append (" Req="+ seqNumber + ";" + tsName + ";" + cmdString + ";" +
		  ArgTuple + ";" + clientID + ";" + flag);
	  } catch (Exception e) {
		  if (TSLogger.traceOn) {
			  _log.exception(8712L,_className, "run",e);
          }
		  sb.append ("Exception while formating status info");
	  }
  sb.append("\n");
  return sb.toString();
  }

  /**
   * Overwrite so can identify thread in the pool
   */
  public String toString()  {
    StringBuffer sb = new StringBuffer(200);

    sb.append (getThreadName() + ": ");
    return sb.toString();
  }
}
