/*
 * Serves console commands on the status tuple space and answers ReadMemoryStatus with a fresh
 * memory snapshot. handles() accepts every command and attributes() picks the access each one
 * needs. command() dispatches on the command string and wraps tuple errors in handler exceptions.
 * A main method registers this class as a handler on a remote space and sends one ReadMemoryStatus
 * command to try it.
 */
package com.ibm.tspaces.server.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.AccessAttribute;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSHandler;
import com.ibm.tspaces.server.TSHandlerException;
import com.ibm.tspaces.server.TSServer;

import java.util.Date;

public class StatisticsInfoHandler extends TSHandler{
   
   private Runtime _runtime;
   private TSServer _tsServer;
   private static final String FACTORYNAME = "com.ibm.tspaces.server.TSFExtendable";
   public static final String READ_MEMORY_STATUS = "ReadMemoryStatus";
   public static final String STATISTICS_STATUS = "StatisticsStatus";
   private StatusManager _statusManager = null;
   
   public StatisticsInfoHandler() {
      _runtime = Runtime.getRuntime();
      Debug.out("StatisticsInfoHandler()");
      _tsServer = TSServer.getRef();
   }
   /**
    * From TSHandler
    */   
    public final boolean handles (String commandString, SuperTuple argTuple) {
      // Claims every command; command() later rejects unknown ones with STAT001.
      return true;
    }
   
   public AccessAttribute[] attributes(String cmdString,SuperTuple argTuple) 
      throws TSHandlerException 
    {
      
      AccessAttribute[] admin = new AccessAttribute[1];
      admin[0] = AccessAttribute._ADMIN_ATTRIBUTE;
      AccessAttribute[] read = new AccessAttribute[1];
      read[0] = AccessAttribute._READ_ATTRIBUTE;
      
      // Reading memory needs only read access; any other command string, known or not, requires
      // admin.
      if (cmdString.equals(READ_MEMORY_STATUS)) {
         return read;
      } else {
         return admin;
      }  
    }
   
   public SuperTuple command (TS ts, String cmdString,SuperTuple argTuple,String clientID_, TSResponse communicator_, String user_) 
      throws TSHandlerException 
    {
      // Starts as an empty tuple, so the StatisticsStatus command, whose branch does nothing,
      // returns it empty.
      SuperTuple retValue = new Tuple();
      
      try {
         if (cmdString.equals(READ_MEMORY_STATUS)) {
            retValue = getMemoryStatus();
         } else if (cmdString.equals(STATISTICS_STATUS)) {
           
         } else {
           // unknown command
           throw new TSHandlerException("STAT001",cmdString);
         }
        
      } catch (TupleSpaceException e) {
         // Tuple errors raised while building the reply surface as STAT002, with the cause kept.
         throw new TSHandlerException("STAT002", e);
      } 
      return retValue;
    }
    
    /**
     * Builds a four-field reply: a TYPE field holding the command name, the current date, the
     * allocated heap, and the used heap (allocated minus free).
     */
    private SuperTuple  getMemoryStatus() throws TupleSpaceException {
       SuperTuple tuple = new Tuple();
       Field type = new Field("TYPE",READ_MEMORY_STATUS);
       Field time = new Field(new Date());
       long totalMem = _runtime.totalMemory();
       long usedMem = totalMem-_runtime.freeMemory();
       Field total = new Field(totalMem);
       Field used = new Field(usedMem);
       tuple.add(type);
       tuple.add(time);
       tuple.add(total);
       tuple.add(used);
       return tuple;
    }
    
   public static void main(String argv[]) {
      String Host="localhost";
      String TSName="STATUS";
      String MyUserid="sysadmin";
      String MyPassword="admin";
      
      // Arguments are positional: host, space name, user, password. Each one replaces its default,
      // and every argument past the fourth only prints a warning.
      for (int i=0; i<argv.length; i++) {
         switch (i) {
            case 0: Host = argv[i];break;
            case 1: TSName = argv[i];break;
            case 2: MyUserid = argv[i];break;
            case 3: MyPassword = argv[i];break;
            default: System.out.println("Too many parameters");break;
         }
      }
      
      Debug.setDebugOn(true);
      TupleSpace.setDebug(true);
      
      TupleSpace ts=null;
      try {
         ts = new TupleSpace(TSName, Host,TSServer.DEFAULT_PORT, null, null,MyUserid,MyPassword);
         try {
            // A factory failure is only logged, so the handler is still registered.
            ts.addFactory(FACTORYNAME);
         } catch (Exception tshe) {
            Debug.out(0,tshe.getMessage());
         }
         StatisticsInfoHandler dh = new StatisticsInfoHandler();
         // Only the class name of dh is passed, not the object itself.
         ts.addHandler(READ_MEMORY_STATUS, dh.getClass().getName());
      } catch (Exception e) {
         Debug.out(e);
      }
      // Runs even when the setup above failed; any exception from the command, including one
      // caused by a null ts, is logged.
      try {
         Tuple argtuple = new Tuple();
         SuperTuple retTuple = ts.command(READ_MEMORY_STATUS,argtuple);
         Debug.out("READ_MEMORY_STATUS command: " + retTuple);
      } catch (Exception e) {
         Debug.out(e);
      }
      
   }
}
