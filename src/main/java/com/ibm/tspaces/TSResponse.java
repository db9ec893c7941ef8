package com.ibm.tspaces;

import java.util.Vector;

/**
 * The way back to a client: implemented by the server's connection
 * handlers.
 */
public interface TSResponse
{
  /**
  * Send a reply to the client.
  *
  * @param status "OK" or an error status
  * @param seq    the sequence number of the command
  * @param value  the reply tuple
  * @return true if it was sent
  */
  public boolean sendResponse(String status, Integer seq, SuperTuple value);

  /**
  * Return the clients (TupleSpace servers) taking part in the
  * transaction of this connection.
  */
  public Vector getTSpaceClients();
}
