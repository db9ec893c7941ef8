package com.ibm.tspaces;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The command layer under TupleSpace: one TSCmd object is one connection
 * to a server, logged in as one user.  It sends the commands as transport
 * tuples (seq, (tsName, cmd, argTuple), clientID, flag) and its reader
 * thread (a CallbackThread running runCallback) routes each reply to the
 * waiter registered under the reply's sequence number.
 * <p>
 * The connections are kept in a table keyed by "host:port:user", so every
 * TupleSpace of one user on one server shares one connection.  The class
 * that implements the protocol is chosen with TupleSpace.setTSCmdImpl.
 *
 * @see com.ibm.tspaces.TSCmdSocketImpl
 * @see com.ibm.tspaces.CallbackThread
 */
public abstract class TSCmd
{
  /** Socket receive buffer size for new connections, 0 = system default */
  static int _receiveBufferSize = 0;
  /** Socket send buffer size for new connections, 0 = system default */
  static int _sendBufferSize = 0;

  /** The open connections: "host:port:user" -> ServerConnection */
  static Hashtable _connections = new Hashtable();

  /**
   * Set the socket receive buffer size of the connections made from now on.
   */
  public static void setReceiveBufferSize(int size_)
  {
    _receiveBufferSize = size_;
  }

  /**
   * Set the socket send buffer size of the connections made from now on.
   */
  public static void setSendBufferSize(int size_)
  {
    _sendBufferSize = size_;
  }

  /**
   * Return the connection of user to the server, connecting and logging in
   * when there is none yet.
   *
   * @param implClass_ the TSCmd class that makes new connections
   * @param server_ the server
   * @param user_ the user
   * @param password_ the password
   * @param tries_ the number of connect attempts
   */
  static TSCmd getTSCmd(String implClass_, ServerInfo server_, String user_, String password_,
                        int tries_) throws TupleSpaceException
  {
    // There is one connection per server ID and user. The same user on another server gets a
    // separate connection.
    String key = server_.getServerID() + ":" + user_;
    synchronized (_connections)
    {
      ServerConnection sc = (ServerConnection)_connections.get(key);
      // isOpen is false while a connection is closing, so a closing or broken connection is
      // replaced here, never reused.
      if (sc != null && sc._tsCmdImpl.isOpen())
        return sc._tsCmdImpl;
      TSCmd cmd;
      try
      {
        // The cast is inside the try. A class that is not a TSCmd, or one without a no-argument
        // constructor, fails with key TSCmdImpl.
        cmd = (TSCmd)Class.forName(implClass_).getDeclaredConstructor().newInstance();
      }
      catch (Exception e)
      {
        throw new TupleSpaceCommunicationException("TSCmdImpl", e);
      }
      // open runs while the table lock is held, connect retries and pauses included. Meanwhile
      // every other getTSCmd, getConnections and removeConnection call waits. open enters the new
      // connection in the table itself, and Hashtable's lock is the same re-entrant monitor.
      cmd.open(server_, user_, password_, key, tries_);
      // The return value of open is not needed, because open has already put the connection in the
      // table.
      return cmd;
    }
  }

  /**
   * Return the open connections of the server (all when host_ is null).
   *
   * @param host_ the host or "host:port"
   * @param port_ the port
   */
  static Vector getConnections(String host_, int port_)
  {
    Vector v = new Vector();
    synchronized (_connections)
    {
      Enumeration e = _connections.elements();
      while (e.hasMoreElements())
      {
        ServerConnection sc = (ServerConnection)e.nextElement();
        // A null host selects every connection, whatever the port.
        if (host_ == null || sc._tsCmdImpl.getServerInfo().serverMatch(host_, port_))
          v.addElement(sc._tsCmdImpl);
      }
    }
    return v;
  }

  /**
   * Take the connection out of the table, so that the next TupleSpace
   * command makes a new one.
   */
  static void removeConnection(String key_, TSCmd cmd_)
  {
    synchronized (_connections)
    {
      ServerConnection sc = (ServerConnection)_connections.get(key_);
      // The entry is removed only if it still holds this object. A replacement opened after this
      // connection broke must stay in the table.
      if (sc != null && sc._tsCmdImpl == cmd_)
        _connections.remove(key_);
    }
  }

  /**
   * Connect to the server, log in, and enter the connection in the
   * connection table under key_.
   */
  abstract ServerConnection open(ServerInfo server_, String user_, String password_,
                                 String key_, int tries_) throws TupleSpaceException;

  /**
   * The reader loop run by the CallbackThread: read each reply and hand it
   * to cbt.doTheCallback, until the connection ends.
   */
  abstract void runCallback(CallbackThread cbt, boolean stop);

  /**
   * Send one command and wait for its reply.
   *
   * @param tsName_ the space
   * @param cmd_ the command
   * @param argTuple_ the argument tuple
   * @param clientID_ the transaction's client id, or null for a command
   *   of its own (flag 1)
   * @param flag_ 1 = own transaction, 2 = begin the transaction of clientID_,
   *   0 = inside the transaction of clientID_
   * @return the reply value
   * @exception TupleSpaceException the exception the server answered, or a
   *   failure of the connection
   */
  public abstract SuperTuple command(String tsName_, String cmd_, SuperTuple argTuple_,
                                     String clientID_, int flag_) throws TupleSpaceException;

  /**
   * Register a callback for the events of a new event sequence number.
   *
   * @return the event sequence number
   */
  abstract int addEvent(Callback cb_, String eventName_, SuperTuple template_, String tsName_,
                        boolean newThread_);

  /**
   * Drop the callback of an event sequence number, 0 = all events of this connection.
   */
  abstract void removeEvent(int seq_);

  /**
   * @return the server of this connection
   */
  abstract ServerInfo getServerInfo();

  /**
   * @return false once the connection is closed or broken
   */
  abstract boolean isOpen();

  /**
   * Close the connection: wait for the commands in flight, send Close and
   * stop the reader.
   */
  abstract void close();
}
