package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;

/**
 *The purpose of this class is to define the space adminstration
 * handlers by space operation. All administration operations are
 * mapped to the TSHAdmin handler.<p>
 *
 *
 * @see com.ibm.tspaces.TupleSpace
 * @see com.ibm.tspaces.Tuple
 * @see com.ibm.tspaces.Field
 *
 *
 */



public class TSFAdmin extends TSFactory {

  /**
   * One handler instance is shared by every TSFAdmin, because the field is static.
   */
  private static TSHAdmin handler = new TSHAdmin();

  /**
   * This constructor will attach the administration operations
   * to the associated handler.
   *
   */
  public TSFAdmin() {
    this.handle("GetCommandList", handler);
    this.handle("SetUpdateFlag", handler);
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
  return "Admin";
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
   * Other factories can never be attached to this one.
   */
  public final boolean canAttach(TSFactory f) {
    return false;
  }

} // End TSFAdmin class
