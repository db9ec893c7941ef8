package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;

/**
 *The purpose of this class is to define the different space operation handlers.
 * In addition it's main purpose is to attach handlers by space operation. In
 * an Galaxy space the operations are mapped to the TSHGalaxy handler.
 * This is use for initial TupleSpace creation.
 *
 * @see com.ibm.tspaces.TupleSpace
 * @see com.ibm.tspaces.Tuple
 * @see com.ibm.tspaces.Field

 */


public class TSFGalaxy extends TSFactory {
  /**
   * The command used to pass a client request on for processing.
   */
  public static final String PROCESSCMD = "ProcessCommand";
  /**
   * The handler that executes the operations of this factory.
   */
  private static TSHGalaxy handler = new TSHGalaxy();
  /**
   * This constructor will attach the Galaxy operations
   * to the associated handler.
   *
   */
  public TSFGalaxy() {
    // run() in TSDispatch sends every client request through this command name.
    handle(PROCESSCMD,handler);
    // the following are cmds for the Galaxy
    handle("TupleSpaceExists",handler);
    handle("TSCreate",handler);
    handle("Shutdown",handler);

    handle("Status",handler);
  }
/**
 * This factory accepts every command.
 *
 * @param   commandString The string representation of the operation commandString
 *
 * @param   argTuple The arguments supplied to the associated space operation.
 */
public final boolean handles(String commandString, SuperTuple argTuple) {
	return true;
}
/**
 * This returns the specific identifier associated with this factory.
 *
 * @return  String contain the factory identifier.
 */
public  String getName() {
  return "Galaxy";
}
 /**
  * Handlers can not be added to this factory.
  *
  * @param handlerName Name of the handler being added.
  * @param handlerClassName Class name of the handler being added.
  * @param handlerByteCode Byte code for the handler being added.
  * @param supportNames Names of the supporting classes.
  * @param supportByteCodes The bytecode for the classes described in supportNames.
  * @param theTS The reference to the tuple space this call is working on.
  *
  * @exception TSFactoryException always.
  */

  public Tuple addHandler(String handlerName, String handlerClassName,
    byte[] handlerByteCode, String[] supportNames,
    byte[][] supportByteCodes, TS theTS)  throws TSFactoryException {
      throw new TSFactoryException("NoAddHandler", getName());
  }
  /**
   * Other factories can never be attached to the galaxy factory.
   */
  public final boolean canAttach(TSFactory f) {
    return false;
  }


} // End TSFGalaxy class
