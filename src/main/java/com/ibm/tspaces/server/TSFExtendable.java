package com.ibm.tspaces.server;

/**
 *The purpose of this class is to define the different space operation handlers.
 * In addition it's main purpose is to attach handlers by space operation. In
 * an Extendable space all operations that are not defined by handlers
 * are mapped to the TSHExendable handler.<p>
 *
 *
 * @see com.ibm.tspaces.TupleSpace
 * @see com.ibm.tspaces.Tuple
 * @see com.ibm.tspaces.Field
 *
 *
 */



public class TSFExtendable extends TSFactory {

  /**
   * This string is used to return the name of this factory. This
   * is used to associate this factory handlers with the TS object.
   */
  public static final String ExtendableF = "Extendable Factory";

/**
 * This returns the specific identifier associated with this factory.
 *
 * @return  String contain the factory identifier.
 */
public  String getName() {
  // This factory registers no handlers of its own and inherits all other behaviour from TSFactory.
  return ExtendableF;
}

} // End TSFExtendable class
