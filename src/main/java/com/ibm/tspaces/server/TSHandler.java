package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;

/**
 * A handler runs the commands a factory maps to it (see TSFactory.handle).
 * Subclasses have a public no-arg constructor, as they are also made by class name
 * (TSFactory.addHandler).
 */
public abstract class TSHandler {

  /**
   * Does this handler take the command with these arguments?  Default: yes.
   */
  public boolean handles(String commandString, SuperTuple argTuple) {
    // Returning false makes TSFactory.getHandler go on to the next factory of the chain.
    return true;
  }

  /**
   * The access attributes a user needs for the command, checked by TS.command against
   * the ACL of the space. Null or empty means no check.
   */
  public AccessAttribute[] attributes(String commandString, SuperTuple argTuple)
      throws TSHandlerException {
    // Handlers that restrict commands override this. The default asks for nothing, so no access
    // check is made.
    return null;
  }

  /**
   * Run the command on the space ts.
   *
   * @param ts the space
   * @param commandString the command
   * @param argTuple its arguments
   * @param clientID the transaction key
   * @param communicator where later replies (waits, events) go; may be null
   * @param user the user that sent it
   * @return the reply value
   */
  public abstract SuperTuple command(TS ts, String commandString, SuperTuple argTuple,
      String clientID, TSResponse communicator, String user) throws TSHandlerException;
}
