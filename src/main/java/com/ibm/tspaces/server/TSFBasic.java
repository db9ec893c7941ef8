package com.ibm.tspaces.server;

import com.ibm.tspaces.Tuple;

/**
 *The purpose of this class is to define the different space operation handlers.
 * In addition it's main purpose is to attach supported handlers by space operation.
 * It will also only allow those commands and handlers to be executed that are associated
 * with this tuple space. Basic TupleSpace does not allow new handlers to be added.<p>
 *
 *
 * @see com.ibm.tspaces.TupleSpace
 * @see com.ibm.tspaces.Tuple
 * @see com.ibm.tspaces.Field
 *
 *
 */


public class TSFBasic extends TSFactory {

  /**
   * This string is used to return the name of this factory. This
   * is used to associate this factory handlers with the TupleSpace object.
   */
  public static final String BASICTS = "BasicTS";
  /**
   * The handler that executes the operations of this factory.
   */
  private static TSHBasic handler;
  /**
   * This constructor will attach all basic operations used by a
   * BasicTS. this also included the associated handlers for those
   * operations. It will only process those operations as stated above.
   *
   */
  public TSFBasic() {
    // The static handler is replaced each time a TSFBasic is built, so every earlier instance then
    // refers to the newest handler as well.
    handler = new TSHBasic();
    handle("Write",handler);
    handle("Take",handler);
    handle("MultiTake",handler);
    handle("Read",handler);
    handle("MultiRead",handler);
    handle("WaitToTake",handler);
    handle("WaitToRead",handler);
    handle("Abort",handler);
    handle("Rhonda",handler);
    handle("Count",handler);
    handle("MultiWrite",handler);

    handle("DeleteTupleById",handler);
    handle("Update",handler);
    handle("MultiUpdate",handler);
    handle("ReadTupleById",handler);
    handle("TakeTupleById",handler);

    // "Update" is registered a second time here with the same handler.
    handle("Update",handler);

    handle("ADDHANDLER",handler);
    handle("ADDFACTORY",handler);

    handle("Delete",handler);
    handle("DeleteAll",handler);
    handle("ReadAll",handler);
    handle("TakeAll",handler);
    handle("CountAll",handler);
    handle("IndexCreate",handler);
    handle("IndexStatus",handler);
    handle("IndexDestroy",handler);

    handle("EventRegister",handler);
    handle("EventDeRegister",handler);

    // These transaction commands are also registered here, but run() handles BeginTrans,
    // AbortTrans and CommitTrans before the space is asked to run them.
    handle("BeginTrans", handler);
    handle("AbortTrans", handler);
    handle("CommitTrans", handler);

    handle("PurgeWait", handler);

    handle("CheckPoint", handler);

    handle("Set_TSClassPath", handler);

    handle("WriteClass", handler);
    handle("ReadClass", handler);
    handle("TakeClass", handler);

    handle("TSDestroy", handler);

    handle("Scan", handler);
    handle("ConsumingScan", handler);

    // two-phase commit commands
    handle("Server Prepare", handler);
    handle("Server Commit", handler);
    handle("Server Abort", handler);

  }

/**
 * This returns the specific identifier associated with this factory.
 *
 * @return  String contain the factory identifier.
 */
public  String getName() {
  return BASICTS;
}
 /**
  * Handlers can not be added to the Basic version of TupleSpace.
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
} // End TSFBasic class
