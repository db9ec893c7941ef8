package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.tsjdbc.TSJDBC;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A tuple space on the server: its name, its ConfigTuple, its owner, its database
 * (TSDBInterface) and the chain of factories that map its commands to handlers.
 * <p>
 * All spaces are kept by name here; the Galaxy space also holds one tuple
 * (name, owner, ConfigTuple, TS) for each of them (see TSHGalaxy.galaxyTemplate()).
 * A TS is a field value in those tuples, so it is Serializable; its database and
 * factories stay on the server.
 */
public class TS implements Serializable, TSLogTypes {

  static final String NO_CLIENT_ID = "ignore client id";
  static final String GALAXY = "Galaxy";

  private String _tsName;
  private ConfigTuple _config;
  private String _owner;
  private boolean _persistent;

  private transient TSDBInterface _tsdb = null;
  private transient TSFactory _factory = null;

  /** name -> TS */
  private static Hashtable _spaces = new Hashtable();

  private static final String _className = "com.ibm.tspaces.server.TS";
  private static final TSLogger _log = TSLogger.getLogger();

  private TS(String tsName, ConfigTuple config, String owner) {
    _tsName = tsName;
    _config = config;
    _owner = owner;
    // Spaces are persistent unless the ConfigTuple says otherwise.
    _persistent = config.getOptionBoolean(ConfigTuple.PERSISTENCE, true);
  }

  /**
   * Inside the server a TS read back from a tuple is the live space of that name.
   */
  private Object readResolve() {
    // The database and factory are transient, so a TS read back has neither. Returning the live
    // space of that name gives them back; a name with no live space keeps the bare copy.
    TS live = (TS) _spaces.get(_tsName);
    return (live != null) ? live : this;
  }

  // ---------------------------< finding and making spaces >--------------------------

  /**
   * @return the space of that name, or null
   */
  public static TS getTS(String tsName, String clientID) {
    return (TS) _spaces.get(tsName);
  }

  /**
   * @return the space of that name in the galaxy, or null
   */
  public static TS getTS(TS galaxy, String tsName, String clientID)
      throws TupleSpaceException {
    return getTS(tsName, clientID);
  }

  /**
   * @return all spaces
   */
  public static TS[] getSpaces(String clientID) {
    // Hashtable locks itself, so sizing and copying under the same lock see one consistent set.
    synchronized (_spaces) {
      TS[] spaces = new TS[_spaces.size()];
      _spaces.values().toArray(spaces);
      return spaces;
    }
  }

  /**
   * Forget all spaces (a new server starts).
   */
  static void clearSpaces() {
    _spaces.clear();
  }

  /**
   * Make a space, or return the one of that name that exists.
   *
   * @param tsName its name
   * @param config its ConfigTuple; null = defaults (MMDB, persistent)
   * @param owner the user that makes it, or null
   * @param restore true to load its checkpoint (and log) when it is persistent
   * @param accessTuple the access tuple of the client; not used here
   * @param clientID the transaction key of the caller
   */
  public static TS makeTS(String tsName, ConfigTuple config, String owner, boolean restore,
      SuperTuple accessTuple, String clientID) throws TupleSpaceException {
    // Whole creation runs under the class lock, so two callers with one name get one space.
    synchronized (TS.class) {
      TS ts = (TS) _spaces.get(tsName);
      if (ts != null) {
        return ts;
      }
      if (config == null) {
        config = new ConfigTuple();
      }
      ts = new TS(tsName, config, owner);
      Checkpointer cp = checkpointer();
      // Any type but "JDBCDB", or none, gives the in-memory database.
      if ("JDBCDB".equals(config.getOptionString(ConfigTuple.TSDBTYPE, "MMDB"))) {
        ts._tsdb = new TSJDBC(tsName, cp, config);
      } else {
        ts._tsdb = new TSMMDB(tsName, cp, config);
      }
      // The checkpoint and log are loaded only when asked and only for a persistent space.
      if (restore && ts._persistent) {
        ((TSDB) ts._tsdb).restore();
      }
      ts._factory = new TSFBasic();
      // Registered before its Galaxy tuple is written, so a TS read back from that tuple resolves
      // to this live space.
      _spaces.put(tsName, ts);

      // The Galaxy space lists itself too, as its first entry.
      TS galaxy = GALAXY.equals(tsName) ? ts : (TS) TSReference.getRef(GALAXY);
      if (galaxy != null) {
        Tuple entry = new Tuple(new Field(tsName), new Field(String.class, owner),
            new Field(ConfigTuple.class, config), new Field(TS.class, ts));
        galaxy.getTSDB().writeTuple(NO_CLIENT_ID, entry);
        // The Galaxy checkpoint is rewritten so the new persistent space is listed after a
        // restart. The Galaxy does not do this for itself.
        if (ts._persistent && galaxy != ts) {
          galaxy.checkpoint();
        }
      }
      if (TSLogger.traceOn) {
        _log.text(TS_LOW | TS_TS, _className, "makeTS", "Made space " + tsName + " " + config);
      }
      return ts;
    }
  }

  /**
   * As makeTS(tsName, config, owner, restore, accessTuple, clientID).
   */
  public static TS makeTS(TSServer server, String tsName, ConfigTuple config, String owner,
      boolean restore, SuperTuple accessTuple, String clientID) throws TupleSpaceException {
    return makeTS(tsName, config, owner, restore, accessTuple, clientID);
  }

  static Checkpointer checkpointer() {
    // Made lazily once and shared through TSReference. The lock stops two callers from making two.
    synchronized (TSReference.class) {
      Checkpointer cp = (Checkpointer) TSReference.getRef(Checkpointer.class);
      if (cp == null) {
        cp = new Checkpointer(TSServer.DEFAULT_CHECKPOINT_DIR);
        TSReference.setRef(cp);
      }
      return cp;
    }
  }

  /**
   * Drop the space: out of the galaxy, its checkpoint deleted.
   */
  public void destroyTS(String clientID, TSResponse communicator) throws TupleSpaceException {
    synchronized (TS.class) {
      // Taken out of the map first; later lookups by name find nothing.
      _spaces.remove(_tsName);
      TS galaxy = (TS) TSReference.getRef(GALAXY);
      if (galaxy != null && galaxy != this) {
        TSDBInterface gdb = galaxy.getTSDB();
        Tuple template = new Tuple(new Field(_tsName), new Field(String.class),
            new Field(ConfigTuple.class), new Field(TS.class));
        // Matches this space's Galaxy entry by name; the other fields match any value.
        TupleID[] ids = gdb.lockTuplesByQuery(NO_CLIENT_ID, template);
        if (ids != null && ids.length > 0) {
          gdb.deleteTuplesById(NO_CLIENT_ID, ids);
        }
        // Only a persistent space has a checkpoint, and only then does the Galaxy need a new one.
        if (_persistent) {
          checkpointer().deleteCheckpoint(_tsName);
          galaxy.checkpoint();
        }
      }
    }
  }

  /**
   * Write the checkpoint of a persistent space.
   */
  void checkpoint() throws TupleSpaceException {
    if (_persistent) {
      _tsdb.checkpoint();
    }
  }

  // ---------------------------< commands >--------------------------

  /**
   * Run a command: find its handler along the factory chain, check the user's access
   * to this space (AdminManager), and let the handler run it.
   *
   * @param cmdString the command
   * @param argTuple its arguments
   * @param clientID the transaction key; null = no transaction
   * @param communicator where later replies go; may be null
   * @param user the user
   * @return the reply value
   */
  public SuperTuple command(String cmdString, SuperTuple argTuple, String clientID,
      TSResponse communicator, String user) throws TupleSpaceException {
    if (clientID == null) {
      // Commands without a transaction run under the shared NO_CLIENT_ID key.
      clientID = NO_CLIENT_ID;
    }
    TSHandler handler = (_factory == null) ? null : _factory.getHandler(cmdString, argTuple);
    if (handler == null) {
      throw new TSHandlerException("TSHandlerCmdNotImplemented", cmdString, _tsName);
    }
    AccessAttribute[] attrs = handler.attributes(cmdString, argTuple);
    AdminManager am = AdminManager.getRef();
    // With no AdminManager every user may run every command.
    if (am != null && !am.checkAccess(this, attrs, user)) {
      throw new TSHandlerException("TSAccessDenied", user, cmdString, _tsName);
    }
    if (TSLogger.traceOn) {
      _log.text(TS_LOW | TS_CMD, _className, "command",
          _tsName + ": " + cmdString + " by " + user + " (" + clientID + ")");
    }
    return handler.command(this, cmdString, argTuple, clientID, communicator, user);
  }

  /**
   * Put a factory of that class in front of the present one, if that one lets it.
   */
  public void setFactory(String factoryClassName) throws TSFactoryException {
    TSFactory f;
    try {
      // Loaded and made outside the lock; a failure of any kind is reported as TSFAC0006.
      f = (TSFactory) Class.forName(factoryClassName).getDeclaredConstructor().newInstance();
    } catch (Throwable t) {
      throw new TSFactoryException("TSFAC0006", factoryClassName, t.toString());
    }
    synchronized (this) {
      if (_factory != null && !_factory.canAttach(f)) {
        throw new TSFactoryException("TSFAC0007", f.getName(), _factory.getName());
      }
      // The new factory goes in front and falls back to the old chain for commands it does not
      // handle.
      f.nextFactory = _factory;
      _factory = f;
    }
  }

  /**
   * Add a handler by class name to the first factory.
   */
  public SuperTuple addHandler(String handlerName, String handlerClassName)
      throws TSFactoryException {
    return _factory.addHandler(handlerName, handlerClassName, null, null, null, this);
  }

  // ---------------------------< accessors >--------------------------

  public TSDBInterface getTSDB() {
    return _tsdb;
  }

  public TSFactory getFactory() {
    return _factory;
  }

  public String getTSName() {
    return _tsName;
  }

  public boolean getPersistence() {
    return _persistent;
  }

  public int getNumberOfTuples() {
    return (_tsdb == null) ? 0 : _tsdb.getNumberOfTuples();
  }

  public String toString() {
    return "TS(" + _tsName + (_owner != null ? ", owner " + _owner : "")
        + (_persistent ? ", persistent" : "") + ")";
  }
}
