/*
 * Reads operator commands line by line from the supplied reader, splits each line into a verb and
 * an optional operand, and dispatches on the verb to change trace and message levels, control
 * in-memory debug tracing, tune or dump the thread pool, report status, force garbage collection,
 * shut the server down or run the deadlock detector. The constructor fetches the server and the
 * Configuration from the TSReference registry, so both must be registered before a console is
 * built. run looks up the ThreadPool the same way. run loops until end of input, "exit" or
 * "noprompt"; a command that throws is logged and the loop goes on.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.server.tsmmdb.LockManager;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.server.util.TSNLS;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
  * TSConsole provides a 'command line' user interface to the 
  * server.  Use it to set trace levels, require exit or shutdown
  * and other operational commands.  
  *
  * This is the use of the stdin/stdout console.
  *
  * <p> When specifying nbr trace records (eg DM 10000), this is
  * the maximum number of trace records kept in memory.
  *
  */
public class TSServerConsole
    implements Serializable, Runnable, TSLogTypes {
    
    // ---------------------------------------------------
    //                 CLASS   DATA
    // ---------------------------------------------------
    protected InputStreamReader _in                 = null;
    private   static TSLogger   _traceLogger      = TSLogger.getLogger();
    /**
     * Trace records written by this console are tagged with this name, the TSServer class name.
     */
    private   static String     _className        = "com.ibm.tspaces.server.TSServer";
    
    private   TSServer          _tsserver = null;
    /**
     * Name of the in-memory trace file taken from the Server section of the configuration; it is
     * null when the key is absent and is passed unchanged to setupInMemoryDebug by the DM command.
     */
    String                      _memFile = null; 
    /**
     * Filled in at the start of run and may stay null; the Tmax, Tmin, Tlife and Tdump commands
     * check for null and then do nothing.
     */
    private ThreadPool          _threadPool = null;

    /**
     * constuctor for Command Console. 
     *
     * @param in_   connection for data entry
     * @return void 
     */  
    public TSServerConsole(InputStreamReader in_) {
        _in                 = in_;
        
        _tsserver = TSServer.getRef();
        
        // getRef returns null when no Configuration is registered under its class name, so the
        // getStringValue call below would fail; registration must happen before this constructor
        // runs.
        Configuration  config  =
        (Configuration) TSReference.getRef(Configuration.class);
        
        _memFile = config.getStringValue( 
            "Server", "InMemoryTraceFile", null); 
    }
    
    // ---------------------------------------------------
    //                  METHODS
    // ---------------------------------------------------
    /**
     * Listen for operator commands.
     * @return void. 
     */
    public void run()     {
        try            {
            // A pool that is not registered leaves this null rather than failing, so the console
            // still runs without thread-pool commands.
            _threadPool = (ThreadPool) TSReference.getRef(ThreadPool.class);
                
            BufferedReader in  = new BufferedReader(_in);
            String         cmd = null;
            String         prompt = "TSServer:>";
            
            // wait before showing the first prompt
            Thread.sleep(5000);  // five seconds  
            // Each pass handles one input line; only end of stream, exit, noprompt or a Throwable
            // escaping the inner catch leave the loop.
            while (true)              {
                try                    {
                    System.out.print(prompt);
                    
                    // readLine returns null at end of stream; the console stops listening, but the
                    // server itself is not told to exit.
                    if (null == (cmd = in.readLine()))  // end of input stream
                        break;
                    
                    String verb = "";
                    String operand = "";                    
                    
                    // Trimming makes a blank line an empty verb, which shows the help text. For
                    // "DM 5000" the verb is "DM" and the operand "5000"; any tokens after the
                    // second are ignored.
                    cmd = cmd.trim();
                    
                    if (cmd.length() > 0){
                        StringTokenizer st = new StringTokenizer(cmd);
                        verb = st.nextToken();
                        if (st.hasMoreTokens())  
                            operand = st.nextToken();
                    }
                    System.out.println(verb);
                    
                    if (TSLogger.traceOn)
                        _traceLogger.text(286720, _className, "run", verb+" - "+operand);
                    
                    // The help entry is case-sensitive: only an empty verb or a lone "?" prints
                    // it.
                    if (verb.length()==0 || verb.equals("?")) {
                        System.out.println(TSNLS.getMsg("TSUSE01800"));
                        System.out.println("  exit      "+TSNLS.getMsg("TSUSE01801"));
                        System.out.println("  noprompt  "+TSNLS.getMsg("TSUSE01802"));
                        System.out.println("  D         "+TSNLS.getMsg("TSUSE01803"));
                        System.out.println("  D2        "+TSNLS.getMsg("TSUSE01804"));
                        System.out.println("  D3        "+TSNLS.getMsg("TSUSE01805"));
                        System.out.println("  D? off    "+TSNLS.getMsg("TSUSE01806"));
                        System.out.println("  DM [nnn]  "+TSNLS.getMsg("TSUSE01807"));
                        System.out.println("  DM off    "+TSNLS.getMsg("TSUSE01808"));
                        System.out.println("  M         "+TSNLS.getMsg("TSUSE01809"));                        
                        System.out.println("  M2        "+TSNLS.getMsg("TSUSE01810"));                        
                        System.out.println("  M3        "+TSNLS.getMsg("TSUSE01811"));
                        System.out.println("  M? off    "+TSNLS.getMsg("TSUSE01812"));
                        
                        System.out.println("  Tmax      "+TSNLS.getMsg("TSUSE01813"));
                        System.out.println("  Tmin      "+TSNLS.getMsg("TSUSE01814"));
                        System.out.println("  Tlife     "+TSNLS.getMsg("TSUSE01815"));
                        System.out.println("  Tdump     "+TSNLS.getMsg("TSUSE01816"));    
                        System.out.println("  q         "+TSNLS.getMsg("TSUSE01819"));
                        System.out.println("  gc        "+TSNLS.getMsg("TSUSE01820"));
                        System.out.println("  shutdown  "+TSNLS.getMsg("TSUSE01821"));
                    }
                    else if (verb.equalsIgnoreCase("exit")) {
                        // exit asks the server to exit and then ends this loop; noprompt below
                        // only ends the loop and leaves the server running.
                        _tsserver.exit();
                        break;
                    }
                    else if (verb.equalsIgnoreCase("noprompt")) {
                        break;
                    }
                    else if (verb.equals("D")) {
                        // D, D2 and D3 are matched case-sensitively. Any operand other than "off"
                        // sets the trace level to the verb's number, while "off" drops it one
                        // step, so "D2 off" leaves level 1 and "D off" leaves 0. The M verbs do
                        // the same for the message mask.
                        if(operand.equalsIgnoreCase("off"))
                            _traceLogger.setTraceLevel(TSLogger._TRACE_MASK,0);
                        else _traceLogger.setTraceLevel(TSLogger._TRACE_MASK,1);
                    }
                    else if (verb.equals("D2")) {
                        if(operand.equalsIgnoreCase("off"))
                            _traceLogger.setTraceLevel(TSLogger._TRACE_MASK,1);
                        else _traceLogger.setTraceLevel(TSLogger._TRACE_MASK,2);
                    }
                    else if (verb.equals("D3")) {
                        if(operand.equalsIgnoreCase("off"))
                            _traceLogger.setTraceLevel(TSLogger._TRACE_MASK,2);
                        else _traceLogger.setTraceLevel(TSLogger._TRACE_MASK,3);
                    }
                    else if (verb.equals("M")) {
                        if(operand.equalsIgnoreCase("off"))
                            _traceLogger.setTraceLevel(TSLogger._MSG_MASK,0);
                        else _traceLogger.setTraceLevel(TSLogger._MSG_MASK,1);
                    }
                    else if (verb.equals("M2")) {
                        if(operand.equalsIgnoreCase("off"))
                            _traceLogger.setTraceLevel(TSLogger._MSG_MASK,1);
                        else _traceLogger.setTraceLevel(TSLogger._MSG_MASK,2);
                    }
                    else if (verb.equals("M3")) {
                        if(operand.equalsIgnoreCase("off"))
                            _traceLogger.setTraceLevel(TSLogger._MSG_MASK,2);
                        else _traceLogger.setTraceLevel(TSLogger._MSG_MASK,3);
                    }

                    else if (verb.equalsIgnoreCase("DM")) {
                        // DM is matched case-insensitively. With no operand the limit is 20000
                        // records; "DM 500" keeps 500. A non-numeric operand makes parseInt throw,
                        // and the per-command catch logs that failure.
                        if(operand.equalsIgnoreCase("off"))
                            _traceLogger.stopInMemoryDebug();
                        else {
                            int limit = 20000; // default to 20000 records
                            if(operand.length() > 0)
                                limit = Integer.parseInt(operand);
                            _traceLogger.setupInMemoryDebug(_memFile, limit);
                        } 
                    }
                    
                    else if (verb.equals("Tmax")) {
                        try {
                            // A missing or non-numeric operand throws NumberFormatException, a
                            // subclass of IllegalArgumentException, which is traced only when
                            // tracing is on. A negative value is skipped with no message.
                            int i = Integer.valueOf(operand).intValue();
                            if (i >= 0 && _threadPool != null) {
                                _threadPool.setMaximumPoolSize(i);
                            }
                        }
                        catch (IllegalArgumentException ie) {
                            if (TSLogger.traceOn)
                                _traceLogger.exception(287232, _className, "getInput", ie);
                        }
                    }

                    else if (verb.equals("Tmin")) {
                        try {
                            int i = Integer.valueOf(operand).intValue();
                            if (i >= 0 && _threadPool != null) {
                                _threadPool.setMinimumPoolSize(i);
                            }
                        }
                        catch (IllegalArgumentException ie) {
                            if (TSLogger.traceOn)
                                _traceLogger.exception(287232, _className, "getInput", ie);
                        }
                    }

                    else if (verb.equals("Tlife")) {
                        try {
                            int i = Integer.valueOf(operand).intValue();
                            if (i >= 0 && _threadPool != null) {
                                _threadPool.setThreadLife(i);
                            }
                        }
                        catch (IllegalArgumentException ie) {
                            if (TSLogger.traceOn)
                                _traceLogger.exception(287232, _className, "getInput", ie);
                        }
                    }

                    else if (verb.equals("Tdump")) {
                        if (_threadPool != null) {
                           // Prints the pool's overall state first, then a heading and the queued
                           // tasks, then a heading and the running tasks.
                           System.out.println(_threadPool.toStringDump());
                           System.out.println(TSNLS.getMsg("TSUSE037"));
                           System.out.println(_threadPool.toSVQueuedTasks());
                           System.out.println(TSNLS.getMsg("TSUSE038"));
                           System.out.println(_threadPool.toSVRunningTasks());
                        }
                    }
                    else if (verb.equals("q")) {
                        // The status report goes to the trace log, not to stdout.
                        _traceLogger.text(28672, _className, "getInput", _tsserver.status());    
                    }
                    // request a garbage collection
                    else if (verb.equalsIgnoreCase("gc")) {
                        _traceLogger.text(28672, _className, "getInput", checkGarbage());  
                    }
                    else if (verb.equals("shutdown")) {
                        // Matched case-sensitively. The value 20 is passed to TSServer.shutdown,
                        // whose meaning is set by that method.
                        _traceLogger.message(53248, _className, "getInput", "TS_MISC0025I");  
                        _tsserver.shutdown(20);
                    }
                    else if (verb.equals("dd")) {
                        // run the deadlock detector
                        LockManager lm = (LockManager)TSReference.getRef(LockManager.class);                          
                        // If no LockManager is registered, lm is null, and the resulting exception
                        // is logged by the per-command catch.
                        lm.deadlockDetector();
                    }

                    else{
                       // Any unrecognised verb logs a warning that carries the verb.
                       _traceLogger.message(53248, _className, "getInput", "TS_MISC0026W", verb);
                    }
                }                        catch(Exception e)      {
                    _traceLogger.text(28672, _className, "getInput", "Console cmd terminated");  
                    _traceLogger.exception(29184, _className, "getInput", e);
                }
            }
        }            catch(Throwable t)            {
            _traceLogger.text(28672, _className, "getInput", "Console cmd terminated");  
            _traceLogger.exception(29184, _className, "getInput", t);
        }
    }
    
    /**
     * run the garbage collector manually 
     *@return String has info on the amount of free memory
     */    
    public String  checkGarbage() {
        // Records the heap before and after a collection request and returns a text report; the
        // console's gc command writes that report to the trace log.
        StringBuffer sb = new StringBuffer(256);

        Runtime rt = Runtime.getRuntime();
        long startingTotalMemory = rt.totalMemory();
        long startingFreeMemory  = rt.freeMemory();

        // gc is only a request to the JVM; the two-second pause below gives the collector time to
        // run before the heap is measured again.
        rt.gc();

        // pause two seconds before measuring again
        TSServer.pause(2);

        long finalTotalMemory =  rt.totalMemory();
        long finalFreeMemory  =  rt.freeMemory();

        // Byte counts become whole kilobytes through integer division, so 10485760 bytes shows as
        // 10240K. Used memory is the final total minus the final free memory.
        sb.append("Perform Garbage Collection:\n"+
                  "BEFORE:  totalMem("+startingTotalMemory/1024L+"K) "+
                     "freeMem("+startingFreeMemory/1024L+ "K) \n"+
                  "AFTER:  totalMem("+finalTotalMemory/1024L+  "K) "+
                     "freeMem("+finalFreeMemory/1024L+  "K) "+
                     "Used memory("+(finalTotalMemory-finalFreeMemory)/1024L+  "K)\n") ;

        return sb.toString(); 

    }
}
