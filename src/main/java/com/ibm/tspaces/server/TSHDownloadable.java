/*
 * Abstract handler base whose subclasses must decide which commands they handle.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;

public abstract class TSHDownloadable extends TSHandler {

  public abstract boolean handles(String commandString, SuperTuple argTuple);
}
