package com.ibm.tspaces;

import com.ibm.tspaces.query.Query;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * A TupleSpace object is the client's handle of one space on one server.
 * Making one connects to the server (or shares the connection that user
 * already has to it), logs in and opens the space, creating it when it is
 * absent.  The operations send one command each and wait for the answer;
 * the read and take forms return null when no tuple matches, the waitTo
 * forms block until a matching tuple is written.
 * <p>
 * A command runs as a transaction of its own, unless the space was added to
 * a {@link Transaction} that has begun: it is then part of that transaction.
 *
 * @see com.ibm.tspaces.Tuple
 * @see com.ibm.tspaces.Transaction
 */
public class TupleSpace
{
  /** true: send the plain password at login instead of its SHA-1 key */
  static boolean _appletEnvironment = false;
  /** true: debug output of the client classes */
  static boolean _tsDebug = false;

  /**
   * The client protocol version sent at login, as returned by getVersion.
   */
  private static final String VERSION = "3.0";
  /**
   * Used instead of a space name for server-level commands: create, exists and shutdown.
   */
  private static final String GALAXY = "Galaxy";
  private static final String DEFAULT_USER = "anonymous";
  private static final String DEFAULT_PASSWORD = "";

  /**
   * Read each time a connection is made, so setTSCmdImpl only affects connections made after the
   * call.
   */
  private static String _tsCmdImpl = "com.ibm.tspaces.TSCmdSocketImpl";
  /**
   * Passed unchecked to TSCmd.getTSCmd.
   */
  private static int    _connectionTries = 3;

  private String     _tsName = null;
  private ServerInfo _serverInfo = null;
  private String     _user = null;
  private String     _password = null;
  /**
   * Cached connection. getCmd replaces it whenever it is missing or closed.
   */
  private TSCmd      _tsCmd = null;
  /** the transaction the space was added to, or null */
  Transaction        _transaction = null;

  //--------------------------------------------------------------------------
  // Static configuration
  //--------------------------------------------------------------------------

  /**
   * Send the plain password at login (no MessageDigest is needed).
   */
  public static void appletEnvironment(boolean applet_)
  {
    // Static: it applies to every space in this JVM.
    _appletEnvironment = applet_;
  }

  /**
   * Switch the debug output of the client classes on or off.
   */
  public static void setDebug(boolean debug_)
  {
    _tsDebug = debug_;
  }

  /**
   * @return the client protocol version sent at login
   */
  public static String getVersion()
  {
    return VERSION;
  }

  /**
   * Set how many times a connection is tried before giving up (default 3).
   */
  public static void setConnectionTries(int tries_)
  {
    _connectionTries = tries_;
  }

  /**
   * Set the TSCmd class used for the connections made from now on
   * (default com.ibm.tspaces.TSCmdSocketImpl).
   */
  public static void setTSCmdImpl(String className_)
  {
    _tsCmdImpl = className_;
  }

  //--------------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------------

  /**
   * Open (or create) the space on host, which may be "host:port".
   */
  public TupleSpace(String name_, String host_) throws TupleSpaceException
  {
    // ServerInfo.DEFAULT_PORT is used here; a port written as "host:port" in host_ can give
    // another.
    this(name_, host_, ServerInfo.DEFAULT_PORT, null, null, null, null);
  }

  public TupleSpace(String name_, String host_, int port_) throws TupleSpaceException
  {
    this(name_, host_, port_, null, null, null, null);
  }

  /**
   * Open the space, creating it with the configuration when it is absent.
   */
  public TupleSpace(String name_, String host_, ConfigTuple config_) throws TupleSpaceException
  {
    this(name_, host_, ServerInfo.DEFAULT_PORT, config_, null, null, null);
  }

  public TupleSpace(String name_, String host_, int port_, ConfigTuple config_)
    throws TupleSpaceException
  {
    this(name_, host_, port_, config_, null, null, null);
  }

  public TupleSpace(String name_, String host_, String user_, String password_)
    throws TupleSpaceException
  {
    this(name_, host_, ServerInfo.DEFAULT_PORT, null, null, user_, password_);
  }

  public TupleSpace(String name_, String host_, ConfigTuple config_, String user_, String password_)
    throws TupleSpaceException
  {
    this(name_, host_, ServerInfo.DEFAULT_PORT, config_, null, user_, password_);
  }

  public TupleSpace(String name_, String host_, int port_, ConfigTuple config_, String user_,
                    String password_) throws TupleSpaceException
  {
    this(name_, host_, port_, config_, null, user_, password_);
  }

  /**
   * Connect as user to the server, and open the space, creating it when
   * it is absent.
   *
   * @param name_ the space
   * @param host_ the host, or "host:port"; null = localhost
   * @param port_ the port; 0 or less = 8200
   * @param config_ the configuration of a new space, or null
   * @param access_ the access control tuple of a new space, or null
   * @param user_ the user, null = anonymous
   * @param password_ the password
   */
  public TupleSpace(String name_, String host_, int port_, ConfigTuple config_, Tuple access_,
                    String user_, String password_) throws TupleSpaceException
  {
    // Connect first, because create sends its command over that connection.
    connect(name_, host_, port_, user_, password_);
    create(config_, access_);
  }

  /**
   * A TupleSpace object for a space that was just created.
   */
  private TupleSpace()
  {
  }

  private void connect(String name_, String host_, int port_, String user_, String password_)
    throws TupleSpaceException
  {
    _tsName = name_;
    // A null host means ServerInfo.DEFAULT_HOST.
    _serverInfo = new ServerInfo(host_ == null ? ServerInfo.DEFAULT_HOST : host_, port_);
    _user = (user_ == null) ? DEFAULT_USER : user_;
    _password = (password_ == null) ? DEFAULT_PASSWORD : password_;
    // Connects at once, so a bad host or a failed login shows up in the constructor.
    getCmd();
  }

  /**
   * Open the space, creating it when absent.
   *
   * @return true if the space was created now
   */
  private boolean create(ConfigTuple config_, Tuple access_) throws TupleSpaceException
  {
    // The argument always has three fields in this order: name, configuration, access. The last
    // two are wrapped in Fields of their declared class.
    Tuple arg = new Tuple(_tsName, new Field(ConfigTuple.class, config_), new Field(Tuple.class, access_));
    // Sent to GALAXY with no client id, so the creation never joins the space's transaction.
    SuperTuple result = getCmd().command(GALAXY, "TSCreate", arg, null, 1);
    // Field 0 of the reply is a Boolean: true if the space was created by this call, false if it
    // already existed.
    return ((Boolean)result.getField(0).getValue()).booleanValue();
  }

  /**
   * Create a space.
   *
   * @return the new space
   * @exception TupleSpaceException if the space exists already
   */
  public static TupleSpace createSpace(String name_, String host_, int port_, ConfigTuple config_,
                                       Tuple access_, String user_, String password_)
    throws TupleSpaceException
  {
    // The private constructor connects nothing, so the steps can be run here one at a time.
    TupleSpace ts = new TupleSpace();
    ts.connect(name_, host_, port_, user_, password_);
    // A false result means the space already existed. The exception is thrown even though the
    // server has opened it.
    if (!ts.create(config_, access_))
      throw new TupleSpaceException("TupleSpaceExists", name_, ts.getServerID());
    return ts;
  }

  /**
   * @param host_ the host, or "host:port"
   * @return true if the server has the space
   */
  public static boolean exists(String name_, String host_) throws TupleSpaceException
  {
    // Always logs in as the default user with the default password, whatever user opened other
    // spaces.
    TSCmd cmd = TSCmd.getTSCmd(_tsCmdImpl, new ServerInfo(host_), DEFAULT_USER, DEFAULT_PASSWORD,
                               _connectionTries);
    SuperTuple result = cmd.command(GALAXY, "TupleSpaceExists", new Tuple(name_), null, 1);
    return ((Boolean)result.getField(0).getValue()).booleanValue();
  }

  /**
   * Shut the server down; user must be an administrator.
   */
  public static void shutdown(String host_, int port_, String user_, String password_)
    throws TupleSpaceException
  {
    TSCmd cmd = TSCmd.getTSCmd(_tsCmdImpl, new ServerInfo(host_, port_),
                               (user_ == null) ? DEFAULT_USER : user_,
                               (password_ == null) ? DEFAULT_PASSWORD : password_, _connectionTries);
    // The server checks that the user is an administrator; the client only sends the command.
    cmd.command(GALAXY, "Shutdown", new Tuple(), null, 1);
  }

  /**
   * Close every connection and stop their callback threads.
   */
  public static void cleanup()
  {
    // Host null with port 0 selects every connection.
    closeAll(TSCmd.getConnections(null, 0));
  }

  /**
   * Close the connections to one server.
   *
   * @param host_ the host, or the server id "host:port"
   * @param port_ the port
   */
  public static void cleanup(String host_, int port_)
  {
    closeAll(TSCmd.getConnections(host_, port_));
  }

  private static void closeAll(java.util.Vector cmds_)
  {
    Enumeration e = cmds_.elements();
    while (e.hasMoreElements())
      ((TSCmd)e.nextElement()).close();
  }

  //--------------------------------------------------------------------------
  // Identity
  //--------------------------------------------------------------------------

  public String getName()
  {
    return _tsName;
  }

  public int getPort()
  {
    // The port of the server, taken from the ServerInfo built at connect.
    return _serverInfo.getHostPort();
  }

  /**
   * @return "host:port"
   */
  public String getServerID()
  {
    return _serverInfo.getServerID();
  }

  /**
   * @return the connection of this space, connecting again if it was closed
   */
  public TSCmd getTSCmd() throws TupleSpaceException
  {
    return getCmd();
  }

  public String toString()
  {
    return "TupleSpace(" + _tsName + "@" + getServerID() + ")";
  }

  //--------------------------------------------------------------------------
  // Write
  //--------------------------------------------------------------------------

  /**
   * Write a tuple.
   *
   * @return the id the server gave to the tuple
   */
  public TupleID write(Tuple tuple_) throws TupleSpaceException
  {
    // The cast chooses the SuperTuple overload. Without it this method would call itself forever.
    return write((SuperTuple)tuple_);
  }

  public TupleID write(SuperTuple tuple_) throws TupleSpaceException
  {
    SuperTuple result = command("Write", tuple_);
    // Field 0 of the reply holds the TupleID the server gave the tuple.
    return (TupleID)result.getField(0).getValue();
  }

  /**
   * Write the tuple of one field made from obj_.
   */
  public TupleID write(Serializable obj_) throws TupleSpaceException
  {
    return write(new Tuple(obj_));
  }

  /**
   * Write the tuple of two fields made from obj1_ and obj2_.
   */
  public TupleID write(Serializable obj1_, Serializable obj2_) throws TupleSpaceException
  {
    return write(new Tuple(obj1_, obj2_));
  }

  /**
   * Write every tuple held in a field of tuples_.
   *
   * @return a Tuple of the TupleIDs
   */
  public Tuple multiWrite(Tuple tuples_) throws TupleSpaceException
  {
    // The reply is cast to Tuple, so a reply of any other SuperTuple type gives a
    // ClassCastException.
    return (Tuple)command("MultiWrite", tuples_);
  }

  //--------------------------------------------------------------------------
  // Read and take
  //--------------------------------------------------------------------------

  /**
   * @return a tuple matching the template, or null
   */
  public Tuple read(Tuple template_) throws TupleSpaceException
  {
    // A null reply, meaning no match, passes through the cast as null.
    return (Tuple)command("Read", template_);
  }

  public SuperTuple read(Query query_) throws TupleSpaceException
  {
    // The query travels as the single field of a tuple. The reply is not cast because it may be
    // any SuperTuple.
    return command("Read", new Tuple(query_));
  }

  /**
   * Remove a tuple matching the template.
   *
   * @return the tuple, or null
   */
  public Tuple take(Tuple template_) throws TupleSpaceException
  {
    return (Tuple)command("Take", template_);
  }

  public SuperTuple take(Query query_) throws TupleSpaceException
  {
    return command("Take", new Tuple(query_));
  }

  /**
   * Take a tuple matching the template, waiting until one is written.
   */
  public Tuple waitToTake(Tuple template_) throws TupleSpaceException
  {
    return (Tuple)command("WaitToTake", template_);
  }

  public SuperTuple waitToTake(Query query_) throws TupleSpaceException
  {
    return command("WaitToTake", new Tuple(query_));
  }

  /**
   * @return the tuple of the id, or null
   */
  public SuperTuple readTupleById(TupleID id_) throws TupleSpaceException
  {
    return command("ReadTupleById", idTuple(id_));
  }

  /**
   * Remove the tuple of the id.
   *
   * @return the tuple, or null
   */
  public SuperTuple takeTupleById(TupleID id_) throws TupleSpaceException
  {
    return command("TakeTupleById", idTuple(id_));
  }

  /**
   * Delete the tuple of the id.
   */
  public void deleteTupleById(TupleID id_) throws TupleSpaceException
  {
    command("DeleteTupleById", idTuple(id_));
  }

  /**
   * The server takes the id of a ...ById command from the argument tuple.
   */
  private static Tuple idTuple(TupleID id_)
  {
    Tuple t = new Tuple();
    // An empty tuple that carries only the id.
    t.setTupleID(id_);
    return t;
  }

  //--------------------------------------------------------------------------
  // Scan, count and delete
  //--------------------------------------------------------------------------

  /**
   * @return a Tuple whose fields hold the tuples matching the template
   */
  public Tuple scan(SuperTuple template_) throws TupleSpaceException
  {
    return (Tuple)command("Scan", template_);
  }

  /**
   * @return a Tuple whose fields hold the tuples matching the template
   */
  public Tuple multiRead(SuperTuple template_) throws TupleSpaceException
  {
    return (Tuple)command("MultiRead", template_);
  }

  /**
   * Remove the tuples matching the template.
   *
   * @return a Tuple whose fields hold the tuples removed
   */
  public Tuple multiTake(SuperTuple template_) throws TupleSpaceException
  {
    return (Tuple)command("MultiTake", template_);
  }

  /**
   * @return the number of tuples matching the template (an empty one matches all)
   */
  public int countN(SuperTuple template_) throws TupleSpaceException
  {
    // Field 0 of the reply is an Integer. Count, Delete and DeleteAll all reply this way.
    return intResult(command("Count", template_));
  }

  /**
   * Delete the tuples matching the template.
   *
   * @return the number deleted
   */
  public int delete(SuperTuple template_) throws TupleSpaceException
  {
    return intResult(command("Delete", template_));
  }

  /**
   * Delete every tuple of the space.
   *
   * @return the number deleted
   */
  public int deleteAll() throws TupleSpaceException
  {
    // The empty template sent with DeleteAll.
    return intResult(command("DeleteAll", new Tuple()));
  }

  private static int intResult(SuperTuple result_) throws TupleSpaceException
  {
    return ((Integer)result_.getField(0).getValue()).intValue();
  }

  //--------------------------------------------------------------------------
  // Events
  //--------------------------------------------------------------------------

  /**
   * Call cb_ on the reader thread for every eventName_ ("Write", "Delete"
   * or "Expire") of a tuple that matches the template.  The callback must
   * not call the space itself; use the 4 argument form for that.
   *
   * @return the sequence number of the registration; it is passed to the
   *   callback and to eventDeRegister
   */
  public int eventRegister(String eventName_, SuperTuple template_, Callback cb_)
    throws TupleSpaceException
  {
    return eventRegister(eventName_, template_, cb_, false);
  }

  /**
   * @param newThread_ true: call cb_ on a thread of its own
   */
  public int eventRegister(String eventName_, SuperTuple template_, Callback cb_,
                           boolean newThread_) throws TupleSpaceException
  {
    TSCmd cmd = getCmd();
    // The callback is registered on the connection before the server is told. An event sent as
    // soon as the server accepts then finds its callback.
    int seq = cmd.addEvent(cb_, eventName_, template_, _tsName, newThread_);
    // The sequence number goes to the server, which uses it to tie later events to this
    // registration.
    Tuple arg = new Tuple(Integer.valueOf(seq), eventName_, new Field(SuperTuple.class, template_));
    try
    {
      // Uses cmd and not getCmd(), so the server registration and the callback stay on the same
      // connection even if a reconnect happens in between.
      command(cmd, "EventRegister", arg);
    }
    catch (TupleSpaceException tse)
    {
      // Undo the local registration so that a failed registration leaves no callback behind.
      cmd.removeEvent(seq);
      throw tse;
    }
    return seq;
  }

  /**
   * Drop an event registration; 0 drops all registrations of the connection.
   */
  public void eventDeRegister(int seq_) throws TupleSpaceException
  {
    TSCmd cmd = getCmd();
    // The server is told first. If that throws, the local callback stays registered.
    command(cmd, "EventDeRegister", new Tuple(Integer.valueOf(seq_)));
    cmd.removeEvent(seq_);
  }

  //--------------------------------------------------------------------------
  // Index
  //--------------------------------------------------------------------------

  /**
   * Create an index over the fields named name_ (or a special index:
   * "TimeStamp Index", "Structure Index").
   */
  public Tuple indexCreate(String name_, Class keyClass_, ConfigTuple config_, boolean rebuild_)
    throws TupleSpaceException
  {
    Tuple arg = new Tuple(name_, keyClass_, new Field(ConfigTuple.class, config_),
                          Boolean.valueOf(rebuild_));
    return (Tuple)command("IndexCreate", arg);
  }

  /**
   * @return (name, information) of the index
   */
  public Tuple indexStatus(String name_) throws TupleSpaceException
  {
    return (Tuple)command("IndexStatus", new Tuple(name_));
  }

  //--------------------------------------------------------------------------
  // Administration
  //--------------------------------------------------------------------------

  /**
   * Checkpoint a persistent space.
   */
  public void checkpoint() throws TupleSpaceException
  {
    command("CheckPoint", new Tuple());
  }

  /**
   * Delete the space and its tuples.
   */
  public void destroy() throws TupleSpaceException
  {
    command("TSDestroy", new Tuple());
  }

  /**
   * Send any command of the space's handlers.
   */
  public SuperTuple command(String cmd_, SuperTuple arg_) throws TupleSpaceException
  {
    return command(getCmd(), cmd_, arg_);
  }

  public Tuple addFactory(String className_) throws TupleSpaceException
  {
    return (Tuple)command("ADDFACTORY", new Tuple(className_));
  }

  public Tuple addHandler(String name_, String className_) throws TupleSpaceException
  {
    return (Tuple)command("ADDHANDLER", new Tuple(name_, className_));
  }

  //--------------------------------------------------------------------------
  // Command sending
  //--------------------------------------------------------------------------

  /**
   * @return the connection, connecting again if it was closed
   */
  private synchronized TSCmd getCmd() throws TupleSpaceException
  {
    // Synchronized so that two threads finding the connection closed do not both reconnect.
    if (_tsCmd == null || !_tsCmd.isOpen())
      _tsCmd = TSCmd.getTSCmd(_tsCmdImpl, _serverInfo, _user, _password, _connectionTries);
    return _tsCmd;
  }

  private SuperTuple command(TSCmd cmd_, String cmdName_, SuperTuple arg_) throws TupleSpaceException
  {
    String clientID = null;
    int flag = 1;
    // The field is read once, so a concurrent addTupleSpace cannot change the transaction between
    // the check and its use.
    Transaction trans = _transaction;
    // A transaction that has not begun, or has already ended, leaves the command running alone.
    if (trans != null && trans.isActive())
    {
      clientID = trans.getClientID();
      // Flag 0 with the transaction's id inside a transaction, flag 1 otherwise. Transaction.begin
      // uses 2.
      flag = 0;
    }
    try
    {
      return cmd_.command(_tsName, cmdName_, arg_, clientID, flag);
    }
    catch (TupleSpaceException tse)
    {
      // The deadlock abort is rethrown as TransactionDeadlockException, with the original as the
      // previous exception, so callers can catch it separately and retry.
      if (isDeadlock(tse))
        throw new TransactionDeadlockException("LMAborted", tse);
      throw tse;
    }
  }

  /**
   * True when the exception, or one it carries, is the lock manager's
   * deadlock abort.
   */
  private static boolean isDeadlock(Throwable e_)
  {
    // Walks the chain until it reaches null.
    for (Throwable e = e_; e != null; )
    {
      // Matched by class name, so no class of that name has to be loaded on the client.
      if (e.getClass().getName().endsWith(".LMAbortedException"))
        return true;
      if (e instanceof TSBaseException)
      {
        if ("LMAborted".equals(((TSBaseException)e).getKey()))
          return true;
        // A TSBaseException chains through _prevExc; any other Throwable chains through getCause.
        e = ((TSBaseException)e)._prevExc;
      }
      else
        e = e.getCause();
    }
    return false;
  }
}
