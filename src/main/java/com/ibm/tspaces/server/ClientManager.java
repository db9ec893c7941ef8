package com.ibm.tspaces.server;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Knows the connected clients: the socket of each connection and its user.
 * TSSocketIOHandler registers a connection once it is set up and unregisters it at its end.
 */
public class ClientManager {

  /** Socket -> user name */
  private Hashtable _clients = new Hashtable();

  public void register(Socket socket, String user) {
    if (socket != null) {
      // Hashtable takes no null values, so a missing user is stored as "".
      _clients.put(socket, (user == null) ? "" : user);
    }
  }

  public void unregister(Socket socket) {
    if (socket != null) {
      _clients.remove(socket);
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("Clients=" + _clients.size() + "\n");
    Enumeration e = _clients.keys();
    while (e.hasMoreElements()) {
      Socket s = (Socket) e.nextElement();
      // The user is "" for a connection registered without one.
      sb.append("  " + _clients.get(s) + " from " + s.getInetAddress() + ":" + s.getPort() + "\n");
    }
    return sb.toString();
  }
}
