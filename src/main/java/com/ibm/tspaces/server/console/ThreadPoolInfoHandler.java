/*
 * Answers two admin-only status commands by asking the server's thread pool for a text listing and
 * wrapping it in a one-field Tuple; any other command name is refused.
 */
package com.ibm.tspaces.server.console;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.AccessAttribute;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSHandler;
import com.ibm.tspaces.server.TSHandlerException;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

/**
 * Status commands about the server's thread pool, added to the status space by
 * StatusManager: ReadQueueTasks -> (String queued tasks), ReadRunningTasks ->
 * (String running tasks), one task a line.
 */
public class ThreadPoolInfoHandler extends TSHandler {

   /**
    * Every command here needs the admin attribute, whatever the command name or arguments.
    */
   public AccessAttribute[] attributes(String cmdString, SuperTuple argTuple)
      throws TSHandlerException {
      AccessAttribute[] admin = {AccessAttribute._ADMIN_ATTRIBUTE};
      return admin;
   }

   public SuperTuple command(TS ts, String cmdString, SuperTuple argTuple, String clientID_,
                             TSResponse communicator_, String user_) throws TSHandlerException {
      ThreadPool pool = TSServer.getRef().getThreadPool();
      try {
         if (cmdString.equals("ReadQueueTasks")) {
            return new Tuple(pool.toSVQueuedTasks());
         } else if (cmdString.equals("ReadRunningTasks")) {
            return new Tuple(pool.toSVRunningTasks());
         }
      } catch (TupleSpaceException e) {
         // A failure while building the result Tuple is wrapped with code STAT002.
         throw new TSHandlerException("STAT002", e);
      }
      // Reached only when the name matches neither command, e.g. "ReadPool", which gives STAT001
      // carrying that name.
      throw new TSHandlerException("STAT001", cmdString);
   }
}
