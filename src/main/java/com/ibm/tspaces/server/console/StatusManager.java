package com.ibm.tspaces.server.console;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDBInterface;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.server.TransactionRecord;
import com.ibm.tspaces.server.util.Configuration;

import java.util.Date;
import java.util.Vector;

/**
   Statistics Master. It maintains Objects which contain statistics that are
   put into the tuple space as a Tuple.
   It loops through the Status Objects at specific periodic intervals
   and calls Update() on each Status Object which causes the Status Object 
   to update the data; a returned tuple is written to the tuple space.
   
   A TransactionRecord is created for each dispatch pass.
 */  
public class StatusManager 
   extends java.lang.Thread 
   implements TSLogTypes {

   /**
    * Timers never run below this many milliseconds, which bounds how often dispatch loops.
    */
   private final int _iMinTimeSlice = 32; // minimum timer value in ms
   private final String FACTORYNAME = "com.ibm.tspaces.server.TSFExtendable";
   public static final String STATUS = "TS_Status";
	private String _tupleSpaceName;
   private Vector _statusObjects;
   private Vector _statusTimers;
  	private TSServer _server;
  	private TS _statusTS;
  	private TSDBInterface _statusDB;
	private boolean _runningFlag;
	protected Status _memoryStatus = null;
   protected Status _tsStatus = null;
   protected Status _tpStatus = null;
	protected Status _statisticsStatus = null;
	protected Status _transactionStatus = null;
	protected int _transactionCount;
	protected int _transactionTotal;
	protected float _transactionRate;
	protected long _transactionTime = new Date().getTime();

   
   private static TSLogger _traceLogger = TSLogger.getLogger();
   private static String _className = "com.ibm.tspaces.server.console.StatusManager";
   
   private boolean _stop = false;


  /**
     Constructor
     @param		tupleSpaceName_		Name of the status tuple space.
     @param		server_			The server.
     @param		runningFlag_		Whether to start running; if false the configuration decides.
  */
  public StatusManager(String tupleSpaceName_, 
								TSServer server_, boolean runningFlag_) 
  {
    super("Status Manager - " + tupleSpaceName_);
    
    _tupleSpaceName = tupleSpaceName_;
   	_server = server_;
	  _runningFlag = runningFlag_;
	 
	 // When not started explicitly, the Server/Status configuration value decides, defaulting to
	 // off.
	 if (!_runningFlag) {
		Configuration config = (Configuration)TSReference.getRef(Configuration.class);
		_runningFlag = config.getBooleanValue("Server","Status",false);
	 }
	  
	// The status space must exist before any status object writes into it.
	setup();


	_statusObjects = new Vector();
   _statusTimers = new Vector();
	_transactionStatus = new TransactionStatus("TRANSACTION STATUS", 10000, this);
	try {
		registerStatusObject(_transactionStatus);
	} catch (Exception e) {
    if (TSLogger.traceOn) {
		  _traceLogger.exception(287232L,_className,"<init>",e);
    }
	}
  }
  
  private void setup() {
    String noClientID = "ignore client id";
    
    boolean isNew = false;
    //Get the configuration info for the TS displayed in the status info.
    ConfigTuple ct = new ConfigTuple();
    // The status space is in memory only and not ordered FIFO.
    ct.setOption("Persistence",Boolean.FALSE);
    ct.setOption("TSDBTYPE","MMDB");
    ct.setOption("ResultOrderFIFO",Boolean.FALSE);

    try {
      _statusTS = TS.getTS(_tupleSpaceName, noClientID);
      if (_statusTS == null) {
        isNew = true;
        _statusTS = TS.makeTS(_tupleSpaceName,ct,null,false,null,noClientID);
      }
      _statusDB = _statusTS.getTSDB();
      
      // Handlers are added only when this call creates the space, so an existing space keeps its
      // own set.
      if (isNew) {
          _statusTS.setFactory(FACTORYNAME);
          String className = "com.ibm.tspaces.server.console.TupleSpaceInfoHandler";
          _statusTS.addHandler("ReadTupleSpaces", className);
          _statusTS.addHandler("ScanAllTupleIds",className);
          _statusTS.addHandler("ReadRegisteredEvents", className);
          _statusTS.addHandler("ReadWaits", className);
          className = "com.ibm.tspaces.server.console.ThreadPoolInfoHandler";
          _statusTS.addHandler("ReadQueueTasks",className);
          _statusTS.addHandler("ReadRunningTasks",className);
          className = "com.ibm.tspaces.server.console.StatisticsInfoHandler";
          _statusTS.addHandler("ReadMemoryStatus", className);
          _statusTS.addHandler("StatisticsStatus", className);
      }
    } catch (Exception e) {
		_traceLogger.exception(20992L, _className,
       		"Exception setting up Status Mgr", e);
    }
  }

  public void suspendManager() {
	 _runningFlag = false;
  }

  public void resumeManager() {
    _runningFlag = true;
    // Wakes the thread from its 60 second idle sleep so dispatching resumes at once.
    interrupt();
  }

  public void run(){
    int iSleepTime = 1;
    
    for (;;) {
		// While suspended, checks every minute for a stop request or a resume.
		if (!_runningFlag) {
			if (_stop) {
			 return;
			}
			try {
			 sleep(60000);
			} catch( InterruptedException e) {}
			continue;
		}
		while(_runningFlag) {
			if (_stop) {
			 return;
			}
			iSleepTime = dispatch(iSleepTime);

			try {
			 sleep(iSleepTime);
			} catch( InterruptedException e) {
		  
			}
		}
	}
  } 
  
  /**
       Register statusObjects of this status manager.
       @param so                     status object.
     */
  public synchronized void registerStatusObject(Status  so)
  {
     _statusObjects.addElement(so);
     // A new object's timer starts at 0, so it is updated on the next dispatch.
     _statusTimers.addElement(new Integer(0));
     Debug.out("Status Object "+ so._name +" added to Status Manager.");
  }
  
/**
       UnRegister statusObjects of this status manager.
       @param soToRemove                      status object.
     */
  public synchronized void unregisterStatusObject(Status soToRemove)
  {
     
    for(int a=0; a < _statusObjects.size(); a++) {      
      Status so = (Status)_statusObjects.elementAt(a);
      if (so == soToRemove) {
         _statusObjects.removeElementAt(a);
         // Timers are kept in step with the objects by index, so both are removed together.
         _statusTimers.removeElementAt(a);
         Debug.out("Status Object "+ so._name +" removed from Status Manager.");
         break;
      }
    }        
  }
  
/**
       UnRegister statusObjects of this status manager.
       @param name                      status object's name.
     */
  public synchronized void unregisterStatusObject(String name)
  {
      
    for(int a=0; a < _statusObjects.size(); a++) {      
      Status so = (Status)_statusObjects.elementAt(a);
      if (so._name.equals(name)) {
         // Reentrant call: this thread already holds the monitor, so the nested synchronized
         // method proceeds.
         unregisterStatusObject(so);
         break;
      }
    }        
  }
  
  /**
       Called by the run method to update the status tuple.
     */
  public synchronized int dispatch(final int iSleepTime){
    final String clientID = "Status Mgr";
    TransactionManager transMgr = TSServer.getTransMgr();
	  TransactionRecord transRec = transMgr.beginTrans(clientID);
    int iMin = Integer.MAX_VALUE;
    int timersSize =_statusTimers.size();	
    _traceLogger.debug("Status:Dispatch -- Starting For loop: Status timers size("+timersSize+")");	
    for(int a=0; a < timersSize; a++){      
      Integer iTemp = (Integer)_statusTimers.elementAt(a);
      int i = iTemp.intValue();
      // Counts down each timer by the time just slept; an object is due once under the minimum
      // slice.
      i -= iSleepTime;
      if (i < _iMinTimeSlice) {
        Status so = (Status)_statusObjects.elementAt(a);
        try {
             // get the data and get back a tuple
		     _traceLogger.debug("Status:Dispatch -- Processing Status Object("+so+")");
             SuperTuple tuple = so.update();
              if (tuple != null) {
                // If there's an old tid for this tuple, delete it
                if (so._tid != null) {
		           _traceLogger.debug("Status:Dispatch -- Deleting tuple: clientID("+clientID+") tid("+so._tid+")");
                   TupleID[] tid = new TupleID[1];
                   tid[0] = so._tid;
                   _statusDB.deleteTuplesById(clientID,tid);
                }
              
                // write the new tuple and keep its tid
           
                so._tid = _statusDB.writeTuple(clientID,tuple);
            }
        } catch (
           Exception e) {
									 // One failing status object is logged without stopping the
									 // others.
									 Debug.out(getClass().getName() + ": run()", e);
        }
        
        // Reschedules from the overshoot, e.g. a timer at 10 with interval 10000 becomes 10010.
        i += so._interval;
         if (i<_iMinTimeSlice) {
             i = _iMinTimeSlice;
         }
      }
               
     _statusTimers.setElementAt(new Integer(i), a);
     if (i < iMin) {
         iMin = i;
      }
    }

	// All deletes and writes of this pass share one transaction, committed after every object
	// runs.
	transMgr.commitTrans(transRec);


      
    if (iMin == Integer.MAX_VALUE) {
		iMin = 1000;
	}
	
    return iMin;
  }
  
  public void incrementTransaction() {
	_transactionCount++;
  }
 
  public void calculateTransactionRate(int frequency){
  		int count = _transactionCount;
  		_transactionCount = 0;
		_transactionTotal += count;
		long now = new Date().getTime();
		float interval = (now - _transactionTime)/1000f;
		_transactionTime = now;
		float rate = 0.0f;
		if (interval>0) {
			rate = count/interval;
		}
	
		Debug.out(0,"Rate="+rate+" count="+count+" interval="+interval+" total="+_transactionTotal);
		_transactionRate = rate;
  }
  
  public float getTransactionRate(){
		return(_transactionRate);
  }
  
 
  public int getTransactionTotal(){
		return(_transactionTotal);
  }
  
  public void shutdown() {
    // Sets the flag and interrupts so a sleeping thread sees it promptly and run() returns.
    _stop = true;
    interrupt();
  }
  

}
