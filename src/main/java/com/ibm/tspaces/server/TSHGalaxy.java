package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

/**
 * Handler of the Galaxy space (TSFGalaxy):
 * <ul>
 * <li>ProcessCommand: every client command comes here as (tsName, command, argTuple)
 *     and goes on to the space named; "BeginTrans" is answered here, the transaction
 *     was already begun by TSDispatch;
 * <li>TupleSpaceExists: (name) -> (Boolean);
 * <li>TSCreate: (name, ConfigTuple|null, Tuple access|null) -> (Boolean made now);
 *     opens the space, making it when absent;
 * <li>Shutdown: () -> (), then the server shuts down; for administrators only;
 * <li>Status: () -> (String status).
 * </ul>
 */
public class TSHGalaxy extends TSHandler implements TSLogTypes {

  private static final String _className = "com.ibm.tspaces.server.TSHGalaxy";
  private static final TSLogger _log = TSLogger.getLogger();

  /** seconds the server gives its clients when shut down by a client */
  private static final int SHUTDOWN_SECONDS = 5;

  /**
   * @return a template that matches every Galaxy tuple (name, owner, ConfigTuple, TS)
   */
  public static SuperTuple galaxyTemplate() {
    // The checked exception becomes a runtime one, so callers of the template need no try.
    try {
      return new Tuple(new Field(String.class), new Field(String.class),
          new Field(ConfigTuple.class), new Field(TS.class));
    } catch (TupleSpaceException tse) {
      throw new TSServerRuntimeException("TSFAC0004", tse);
    }
  }

  public SuperTuple command(TS ts, String cmdString, SuperTuple argTuple, String clientID,
      TSResponse communicator, String user) throws TSHandlerException {
    String tsName = null;
    try {
      if (cmdString.equals(TSFGalaxy.PROCESSCMD)) {
        tsName = (String) argTuple.getField(0).getValue();
        String cmd = (String) argTuple.getField(1).getValue();
        SuperTuple args = (SuperTuple) argTuple.getField(2).getValue();
        // BeginTrans is answered before the target lookup, so it succeeds even for a space name
        // that is not known.
        if (cmd.equals("BeginTrans")) {
          return new Tuple();
        }
        TS target = TS.getTS(ts, tsName, clientID);
        // Unknown target space: TSFAC0005 with its name.
        if (target == null) {
          throw new TSHandlerException("TSFAC0005", tsName);
        }
        return target.command(cmd, args, clientID, communicator, user);
      } else if (cmdString.equals("TupleSpaceExists")) {
        tsName = (String) argTuple.getField(0).getValue();
        return new Tuple(Boolean.valueOf(TS.getTS(tsName, clientID) != null));
      } else if (cmdString.equals("TSCreate")) {
        tsName = (String) argTuple.getField(0).getValue();
        ConfigTuple config = (ConfigTuple) argTuple.getField(1).getValue();
        SuperTuple access = (SuperTuple) argTuple.getField(2).getValue();
        boolean made = false;
        // Under the TS.class lock, the check and the create are one step among TSCreate calls. Two
        // clients creating the same name get true only once.
        synchronized (TS.class) {
          if (TS.getTS(tsName, clientID) == null) {
            TS.makeTS(TSServer.getRef(), tsName, config, user, false, access, clientID);
            made = true;
          }
        }
        return new Tuple(Boolean.valueOf(made));
      } else if (cmdString.equals("Shutdown")) {
        final TSServer server = TSServer.getRef();
        AdminManager am = AdminManager.getRef();
        AccessAttribute[] admin = {AccessAttribute._ADMIN_ATTRIBUTE};
        // When no AdminManager is registered, no access check is made.
        if (am != null && !am.checkAccess(server.admin(), admin, user)) {
          throw new TSHandlerException("TSAccessDenied", user, cmdString, ts.getTSName());
        }
        _log.text(TS_LOW | TS_MISC, _className, "command", "Shutdown requested by " + user);
        // shut down after the reply has gone out
        Thread t = new Thread(new Runnable() {
          public void run() {
            // The one-second pause is the margin for the empty reply to go out. On its own thread,
            // the up to SHUTDOWN_SECONDS wait and the checkpoints of shutdown do not hold up this
            // reply.
            TSServer.pause(1);
            server.shutdown(SHUTDOWN_SECONDS);
          }
        }, "TSServer shutdown");
        t.start();
        return new Tuple();
      } else if (cmdString.equals("Status")) {
        return new Tuple(TSServer.getRef().status());
      }
      throw new TSHandlerException("TSHandlerCmdNotImplemented", cmdString, ts.getTSName());
    } catch (TSHandlerException e) {
      throw e;
    } catch (TupleSpaceException e) {
      if (TSLogger.traceOn) {
        _log.exception(8712, _className, "command", e);
      }
      // Once the target name has been read, the message names that space rather than the one this
      // handler runs on.
      Object[] args = {cmdString, (tsName != null) ? tsName : ts.getTSName()};
      throw new TSHandlerException("TSHandlerCommandError", args, e);
    }
  }
}
