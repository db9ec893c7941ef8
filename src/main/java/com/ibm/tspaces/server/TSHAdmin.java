/*
 * Handles administrative commands, and every one of them requires the "Admin" access attribute.
 * command dispatches either to a listing of every command known to a named space's factory chain
 * or to a bump of the update count held by AdminManager. A TupleSpaceException raised by either is
 * logged when tracing and rethrown wrapped as TSFAC0003.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TSHAdmin extends TSHandler implements TSLogTypes {

  public static final String GET_COMMAND_LIST = "GetCommandList";
  public static final String SET_UPDATE_FLAG = "SetUpdateFlag";

  private TsAclDBase _aclDB = null;
  private Hashtable _userTable = null;

  private static final String _className = "com.ibm.tspaces.server.TSHAdmin";
  private static final TSLogger _log = TSLogger.getLogger();

  /**
   * The command string and arguments are ignored, so every command this handler accepts demands
   * exactly the one "Admin" attribute.
   */
  public AccessAttribute[] attributes(String commandString, SuperTuple argTuple) {
    AccessAttribute[] ret = new AccessAttribute[1];
    ret[0] = new AccessAttribute("Admin");
    return ret;
  }

  /**
   * Synchronized, so concurrent admin requests on one instance run one at a time. Any command name
   * other than the two constants is rejected with TSFAC0002.
   */
  public synchronized SuperTuple command(
      TS ts,
      String cmdString,
      SuperTuple argTuple,
      String clientID,
      TSResponse communicator,
      String user)
      throws TSHandlerException {

    Tuple retValue = new Tuple();
    try {
      if (cmdString.equals(GET_COMMAND_LIST)) {
        retValue = getCommandList(argTuple, clientID);
      } else if (cmdString.equals(SET_UPDATE_FLAG)) {
        retValue = setUpdateFlag();
      } else throw new TSHandlerException("TSFAC0002", cmdString);
    } catch (TupleSpaceException e) {
      if (TSLogger.traceOn) {
        _log.exception(270856, _className, "command", e);
      }
      throw new TSHandlerException("TSFAC0003", e);
    }

    if (TSLogger.traceOn) {
      _log.text(532488, _className, "command", "TSHAdmin: retValue = " + retValue);
    }
    return retValue;
  }

  /**
   * The space name comes from the argument tuple's first field and stays an empty string when the
   * tuple has no fields.
   */
  private Tuple getCommandList(SuperTuple argTuple, String clientID) throws TSHandlerException {
    String tsname = "";
    try {
      if (argTuple.numberOfFields() > 0) tsname = (String) argTuple.getField(0).getValue();
    } catch (TupleSpaceException tse) {
      throw new TSHandlerException("TSFAC0004", tse);
    }

    Tuple result = null;
    TS userTS = null;
    try {
      userTS = TS.getTS(TSServer.getRef().galaxy(), tsname, clientID);
    } catch (TupleSpaceException e) {
      if (TSLogger.traceOn) {
        _log.exception(8712, _className, "getCommandList", e);
      }
    }
    // A lookup that threw and a lookup that returned null both end in TSFAC0005 carrying the
    // requested name.
    if (userTS == null) {
      throw new TSHandlerException("TSFAC0005", tsname);
    }

    Vector cmds = new Vector(20);

    TSFactory factory = userTS.getFactory();
    Enumeration commands = factory.getCommands();
    // collect the commands of every factory in the chain
    while (commands != null) {
      while (commands.hasMoreElements()) {
        cmds.addElement(commands.nextElement());
      }
      // Follows nextFactory until it is null, keeping duplicates and order. For example, factory A
      // listing Read and Write, chained to B listing Scan, yields Read, Write, Scan.
      factory = factory.nextFactory;
      if (factory != null) {
        commands = factory.getCommands();
      } else {
        commands = null;
      }
    }

    // Each collected element is cast to String, so a factory must enumerate command names as
    // Strings.
    String[] cmdArray = new String[cmds.size()];
    int i = 0;
    commands = cmds.elements();
    while (commands.hasMoreElements()) {
      cmdArray[i++] = (String) commands.nextElement();
    }

    try {
      result = new Tuple(cmdArray);
    } catch (TupleSpaceException tse) {
      throw new TSHandlerException("TSFAC0004", tse);
    }

    return result;
  }

  /**
   * Returns an empty tuple; the only effect is incrementing AdminManager's update count.
   */
  private Tuple setUpdateFlag() throws TSHandlerException {

    Tuple result = new Tuple();
    AdminManager.getRef().incrementUpdateCount();
    return result;
  }
}
