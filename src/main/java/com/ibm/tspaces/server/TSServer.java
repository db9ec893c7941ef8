package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.console.MemoryStatus;
import com.ibm.tspaces.server.console.StatisticsStatus;
import com.ibm.tspaces.server.console.StatusManager;
import com.ibm.tspaces.server.console.TupleSpaceStatus;
import com.ibm.tspaces.server.tsmmdb.LockManager;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The tuple space server.
 * <p>
 * <code>java com.ibm.tspaces.server.TSServer [-p port] [configFile]</code>
 * <p>
 * It reads the configuration file (sections [Server] and [AccessControl]), sets up the
 * thread pool, the transaction, lock and expiry managers and the
 * checkpointer, makes the spaces "Galaxy" and "Admin", brings back the persistent spaces
 * (recovery mode 0, a warm start) or drops their checkpoints (mode 2, a cold start), and
 * starts the console on standard input, the status manager and the listeners:
 * its own port (default 8200) for Java clients, the SimpleTuple port
 * ([Server] SimpleSocketPort, default 8204, 0 = none) and an SSL port when [Server] SSLPort is set.
 * Each connection is served by a TSSocketIOHandler thread.
 * <p>
 * [Server] keys read here: Port, MaxActiveConnections (0 = no limit), MaxIdleTime (minutes,
 * 0 = none), CheckpointDirectory (default ./checkpoint), ExpireInterval (seconds, default 30).
 */
public class TSServer implements Runnable, TSLogTypes {

  /**
   * The HTTP port defaults to the port actually bound + 1, so 8201 with this default.
   */
  public static final int DEFAULT_PORT = 8200;
  static final String DEFAULT_CHECKPOINT_DIR = "./checkpoint";
  /**
   * Must equal the "no transaction" id of TransactionManager. The server's own calls use it to run
   * outside any transaction.
   */
  static final String NO_CLIENT_ID = "ignore client id";

  /** The listeners end when this is set. */
  static volatile boolean _exit = false;

  /** Set once a shutdown began: no new connections. */
  volatile boolean _shutdown = false;
  /** at most this many connections at once; 0 or less = no limit */
  int _maxActiveConnections = 0;
  /** minutes a connection may be idle; 0 = no limit */
  int _maxIdleTime = 0;

  /** false to run without the console on stdin (tests) */
  boolean _startConsole = true;

  /**
   * Set by run. getRef returns null before a server runs, and the last server run in this JVM
   * afterwards.
   */
  private static TSServer _ref = null;

  private int _port = DEFAULT_PORT;
  private boolean _portGiven = false;
  private String _configFile = null;
  private Configuration _config = null;
  private int _recoveryMode = 0;
  private volatile boolean _started = false;
  private int _connectCounter = 0;

  private ThreadGroup _handlerGroup = null;
  private ServerSocket _serverSocket = null;
  private TS _galaxyTS = null;
  private TS _adminTS = null;
  private ThreadPool _threadPool = null;
  private TransactionManager _transMgr = null;
  private Checkpointer _checkpointer = null;
  private ExpireManager _expireManager = null;
  private ClientManager _clientManager = null;
  private ClassManager _classManager = null;
  private StatusManager _statusManager = null;
  private com.ibm.tspaces.server.http.HTTPServer _httpServer = null;

  private static final String _className = "com.ibm.tspaces.server.TSServer";
  private static final TSLogger _log = TSLogger.getLogger();

  public TSServer() {
  }

  public static void main(String[] args) {
    TSServer server = new TSServer();
    for (int i = 0; i < args.length; i++) {
      // A "-p" with no value after it falls through to the "-" check and prints the usage. So does
      // a second file name.
      if (args[i].equals("-p") && i + 1 < args.length) {
        try {
          server._port = Integer.parseInt(args[++i]);
          server._portGiven = true;
        } catch (NumberFormatException nfe) {
          usage();
          return;
        }
      } else if (args[i].startsWith("-") || server._configFile != null) {
        usage();
        return;
      } else {
        server.setConfigFile(args[i]);
      }
    }
    server.run();
    // Exit code 1 when the server never started, 0 after a normal end.
    System.exit(server._started ? 0 : 1);
  }

  private static void usage() {
    System.out.println("Usage: java com.ibm.tspaces.server.TSServer [-p port] [configFile]");
  }

  // ---------------------------< set up >--------------------------

  /**
   * 0 = warm start: bring back the persistent spaces from their checkpoints (default);
   * 2 = cold start: drop all checkpoints.
   */
  public void setRecoveryMode(int mode) {
    _recoveryMode = mode;
  }

  public void setConfigFile(String configFile) {
    _configFile = configFile;
  }

  /**
   * @return true once the server accepts connections
   */
  public boolean started() {
    return _started;
  }

  /**
   * @return the port the server listens on
   */
  public int getPort() {
    // Once the socket is bound, this reports the real port, which differs from _port when _port is
    // 0.
    return (_serverSocket != null) ? _serverSocket.getLocalPort() : _port;
  }

  /**
   * Start the server and serve until it is shut down or exited.
   */
  public void run() {
    // Resetting the flags lets the same object run again after an exit or shutdown. _exit is
    // static, so it is shared by every server in the JVM.
    _exit = false;
    _shutdown = false;
    _started = false;
    // Set first, so getRef already returns this server while services and spaces are made.
    _ref = this;
    try {
      readConfig();
      // The socket is bound before anything else is made, so a port in use fails the start before
      // any checkpoint is read or dropped.
      _serverSocket = new ServerSocket(_port);
      // Accept waits at most 1 s, so the loop sees _exit within about a second.
      _serverSocket.setSoTimeout(1000);
      makeServices();
      makeSpaces();
      startServices();
    } catch (Throwable t) {
      _log.exception(20992L, _className, "run", t);
      _log.text(20480L, _className, "run", "The server could not start: " + t);
      stopServices();
      return;
    }
    _log.message(53248L, _className, "run", "TS_MISC0034I", new Integer(getPort()));
    _started = true;
    acceptLoop();
    stopServices();
  }

  private void readConfig() throws ConfigException {
    if (_configFile != null) {
      _config = new Configuration(_configFile);
    } else {
      _config = new Configuration();
    }
    TSReference.setRef(_config);
    // A port given with -p wins over [Server] Port.
    if (!_portGiven) {
      _port = _config.getIntValue("Server", "Port", DEFAULT_PORT);
    }
    _maxActiveConnections = _config.getIntValue("Server", "MaxActiveConnections", 0);
    _maxIdleTime = _config.getIntValue("Server", "MaxIdleTime", 0);
  }

  private void makeServices() throws ConfigException {
    _threadPool = new ThreadPool();
    TSReference.setRef(_threadPool);
    _transMgr = new TransactionManager();
    TSReference.setRef(_transMgr);
    TSReference.setRef(new LockManager());
    _checkpointer = new Checkpointer(_config.getStringValue("Server", "CheckpointDirectory",
        DEFAULT_CHECKPOINT_DIR));
    TSReference.setRef(_checkpointer);
    _expireManager = new ExpireManager(_config.getIntValue("Server", "ExpireInterval", 30));
    TSReference.setRef(_expireManager);
    _clientManager = new ClientManager();
    TSReference.setRef(_clientManager);
    _classManager = new ClassManager();
    _handlerGroup = new ThreadGroup("TSHandlers");
  }

  /**
   * Make Galaxy and Admin, then bring back the other persistent spaces (warm start)
   * or drop the checkpoints (cold start).
   */
  private void makeSpaces() throws TupleSpaceException {
    // Clearing first lets a second run in the same JVM begin with no spaces.
    TS.clearSpaces();
    ConfigTuple sysConfig = new ConfigTuple();
    sysConfig.setOption(ConfigTuple.PERSISTENCE, Boolean.TRUE);
    sysConfig.setOption(ConfigTuple.TSDBTYPE, "MMDB");

    // Only mode 0 is warm. Any other value drops the checkpoints as mode 2 does.
    boolean warm = (_recoveryMode == 0);
    Vector oldSpaces = new Vector();
    if (warm) {
      readOldGalaxy(sysConfig, oldSpaces);
    } else {
      _checkpointer.deleteAll();
    }

    _galaxyTS = TS.makeTS(this, TS.GALAXY, sysConfig, null, false, null, NO_CLIENT_ID);
    _galaxyTS.setFactory(TSFGalaxy.class.getName());
    TSReference.setRef(TS.GALAXY, _galaxyTS);

    _adminTS = TS.makeTS(this, "Admin", sysConfig, null, warm, null, NO_CLIENT_ID);
    _adminTS.setFactory(TSFAdmin.class.getName());
    AdminManager.init(this, _config);

    for (int i = 0; i < oldSpaces.size(); i++) {
      SuperTuple entry = (SuperTuple) oldSpaces.elementAt(i);
      String name = (String) entry.getField(0).getValue();
      String owner = (String) entry.getField(1).getValue();
      ConfigTuple config = (ConfigTuple) entry.getField(2).getValue();
      // Galaxy and Admin are already made and are skipped. A space whose config turns persistence
      // off is not brought back. A null config counts as persistent.
      if (TS.getTS(name, NO_CLIENT_ID) == null
          && (config == null || config.getOptionBoolean(ConfigTuple.PERSISTENCE, true))) {
        // A space that fails to come back is logged, and the others still come back.
        try {
          TS.makeTS(this, name, config, owner, true, null, NO_CLIENT_ID);
        } catch (TupleSpaceException tse) {
          _log.exception(20992L, _className, "makeSpaces", tse);
        }
      }
    }
    // The Galaxy checkpoint now lists the spaces of this run. After a cold start, the dropped
    // spaces are not in it.
    _galaxyTS.checkpoint();
  }

  /**
   * Read the Galaxy tuples of the last checkpoint into spaces.
   */
  private void readOldGalaxy(ConfigTuple sysConfig, Vector spaces) throws TupleSpaceException {
    TSDB old = new TSMMDB(TS.GALAXY, _checkpointer, sysConfig);
    old.restore();
    SuperTuple all = old.scanTuple(NO_CLIENT_ID, TSHGalaxy.galaxyTemplate());
    // scanTuple gives null when nothing matches. Each field of the result holds one Galaxy tuple.
    if (all != null) {
      Enumeration e = all.fields();
      while (e.hasMoreElements()) {
        spaces.addElement(((Field) e.nextElement()).getValue());
      }
    }
  }

  private void startServices() throws TupleSpaceException {
    _expireManager.start();

    if (_startConsole) {
      Thread console = new Thread(new TSServerConsole(new InputStreamReader(System.in)),
          "TSServerConsole");
      // Daemon, so a console blocked on stdin does not keep the JVM alive.
      console.setDaemon(true);
      console.start();
    }

    _statusManager = new StatusManager(StatusManager.STATUS, this, false);
    TSReference.setRef(_statusManager);
    _statusManager.registerStatusObject(new MemoryStatus("MEMORY STATUS", 10000));
    _statusManager.registerStatusObject(new TupleSpaceStatus("TUPLESPACE STATUS", 10000, this));
    _statusManager.registerStatusObject(new StatisticsStatus("STATISTICS STATUS", 10000, this));
    _statusManager.setDaemon(true);
    _statusManager.start();

    // the HTTP file store: GET http://host:HTTPPort/filestore/<file> sends a cached file,
    // .../<file>/delete removes it. [Server] HTTPPort (default: the server port + 1, so 8201;
    // 0 = any free port), [FileStore] CachePath (default: the folder "filestore" in the
    // checkpoint directory).
    int httpPort = _config.getIntValue("Server", "HTTPPort", getPort() + 1);
    // Port 0: a free port is found by binding port 0 briefly. If that fails, httpPort stays 0.
    if (httpPort == 0) {
      try (ServerSocket free = new ServerSocket(0)) {
        httpPort = free.getLocalPort();
      } catch (IOException ioe) {
        _log.exception(20992L, _className, "startServices", ioe);
      }
    }
    // The default is the folder filestore in the checkpoint directory, e.g.
    // ./checkpoint/filestore.
    String cachePath = _config.getStringValue("FileStore", "CachePath", new java.io.File(
        _config.getStringValue("Server", "CheckpointDirectory", DEFAULT_CHECKPOINT_DIR),
        "filestore").getPath());
    TSFileStore fileStore = new TSFileStore(this, cachePath, _config);
    com.ibm.tspaces.server.http.URIReqProcessorFactory factory =
        new com.ibm.tspaces.server.http.URIReqProcessorFactory();
    factory.register("/filestore/", fileStore);
    com.ibm.tspaces.server.http.HTTPServer httpServer =
        new com.ibm.tspaces.server.http.HTTPServer(httpPort, factory);
    _httpServer = httpServer;
    fileStore.setHost(httpServer.getHostName());
    fileStore.setPort(httpPort);
    Thread fileStoreThread = new Thread(fileStore, "TSFileStore");
    fileStoreThread.setDaemon(true);
    fileStoreThread.start();
    httpServer.setDaemon(true);
    httpServer.start();

    Thread simple = new Thread(_handlerGroup,
        new TSServerSimple(this, _config, _galaxyTS, _handlerGroup), "TSServerSimple");
    // The listener threads are daemons in _handlerGroup, like the connection threads.
    simple.setDaemon(true);
    simple.start();

    // The SSL listener runs only for SSLPort > 0. A config error there is logged, and the server
    // runs without it.
    if (_config.getIntValue("Server", "SSLPort", 0) > 0) {
      try {
        Thread ssl = new Thread(_handlerGroup,
            new TSServerSSL(this, _config, _galaxyTS, _handlerGroup), "TSServerSSL");
        ssl.setDaemon(true);
        ssl.start();
      } catch (ConfigException ce) {
        _log.exception(20992L, _className, "startServices", ce);
      }
    }
  }

  private void acceptLoop() {
    // The loop ends when _exit is set or accept fails with anything but its timeout.
    while (!_exit) {
      Socket incoming;
      try {
        incoming = _serverSocket.accept();
      } catch (InterruptedIOException timeout) {
        // The 1 s accept timeout ran out with no connection: look at _exit again.
        continue;
      } catch (IOException ioe) {
        // When exit or shutdown closed the socket, the accept error is expected and is not logged.
        if (!_exit && !_shutdown) {
          _log.message(53256L, _className, "run", "TS_MISC0016F", ioe.getMessage());
        }
        break;
      }
      try {
        // During shutdown, connections are still accepted but closed at once.
        if (_shutdown) {
          _log.message(53248L, _className, "run", "TS_MISC0014I");
          incoming.close();
          continue;
        }
        // Active connections are the entries of TSIOHandler._handlerList. At the limit, the new
        // socket is closed.
        if (_maxActiveConnections > 0 && getHandlerCount() >= _maxActiveConnections) {
          _log.message(53248L, _className, "run", "TS_MISC0031I");
          incoming.close();
          continue;
        }
        int n = initSocket(incoming);
        TSSocketIOHandler handler = new TSSocketIOHandler(incoming, n, _galaxyTS, _handlerGroup);
        Thread t = new Thread(_handlerGroup, handler, "SocketIOHandler" + n);
        t.setDaemon(true);
        t.start();
      } catch (IOException ioe) {
        // only this connection is dropped; the loop goes on
        _log.exception(20992L, _className, "run", ioe);
        try {
          incoming.close();
        } catch (IOException closing) {
          _log.exception(20992L, _className, "run", closing);
        }
      }
    }
  }

  private void stopServices() {
    // _exit is set before the close, so a listener woken by the close ends without logging an
    // error.
    _exit = true;
    closeServerSocket();
    if (_expireManager != null) {
      _expireManager.stop();
    }
    if (_statusManager != null) {
      _statusManager.shutdown();
    }
    if (_httpServer != null) {
      _httpServer.shutDown();
    }
  }

  /**
   * Synchronized, so exit, shutdown and stopServices on different threads do not close the socket
   * at the same time. Closing an already closed ServerSocket does nothing.
   */
  private synchronized void closeServerSocket() {
    if (_serverSocket != null) {
      try {
        _serverSocket.close();
      } catch (IOException ioe) {
        _log.exception(20992L, _className, "closeServerSocket", ioe);
      }
    }
  }

  // ---------------------------< connections >--------------------------

  /**
   * Prepare an accepted socket: idle timeout and no delay; count and log it.
   *
   * @return the number of the connection
   */
  int initSocket(Socket s) throws IOException {
    if (_maxIdleTime > 0) {
      // Minutes to ms, e.g. 10 → 600000. The int product holds up to 35791 minutes.
      s.setSoTimeout(_maxIdleTime * 60 * 1000);
    }
    // Small replies go out at once instead of waiting to be coalesced.
    s.setTcpNoDelay(true);
    int n = incrementConnectCounter();
    if (TSLogger.messageOn) {
      _log.message(294912L, _className, "run", "TS_MISC0015I", new Integer(n),
          String.valueOf(s.getInetAddress()));
    }
    return n;
  }

  /**
   * Synchronized, so two accepted connections never get the same number.
   */
  synchronized int incrementConnectCounter() {
    return ++_connectCounter;
  }

  /**
   * @return the number of active connections
   */
  int getHandlerCount() {
    // Reads the handler list under the TSIOHandler class lock.
    synchronized (TSIOHandler.class) {
      return TSIOHandler._handlerList.size();
    }
  }

  // ---------------------------< stopping >--------------------------

  /**
   * Stop at once: the listeners end, nothing is checkpointed.
   */
  public void exit() {
    _log.text(TS_LOW | TS_MISC, _className, "exit", "Server exit");
    _exit = true;
    closeServerSocket();
  }

  /**
   * Shut down in order: refuse new work, close the connections (waiting for them up to
   * the given seconds), checkpoint the persistent spaces, then end the listeners.
   */
  public void shutdown(int seconds) {
    synchronized (this) {
      // Only the first call shuts down. Later or concurrent calls return at once.
      if (_shutdown) {
        return;
      }
      _shutdown = true;
    }
    _log.text(TS_LOW | TS_MISC, _className, "shutdown", "Server shutdown");
    TSIOHandler.shutdownAll();
    // The wait lasts at most the given seconds, polled every 100 ms, e.g. 5 → up to 5000 ms. An
    // interrupt ends the wait early, but the checkpoints still follow.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (getHandlerCount() > 0 && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException ie) {
        break;
      }
    }
    // Spaces are checkpointed after the connections have had time to end. A failing space is
    // logged, and the rest are still checkpointed.
    TS[] spaces = TS.getSpaces(NO_CLIENT_ID);
    for (int i = 0; i < spaces.length; i++) {
      try {
        spaces[i].checkpoint();
      } catch (Exception e) {
        _log.exception(20992L, _className, "shutdown", e);
      }
    }
    // The listeners end only after the checkpoints, so the server refuses connections until then
    // rather than being gone.
    _exit = true;
    closeServerSocket();
  }

  /**
   * @return the state of the server and its connections
   */
  public String status() {
    StringBuffer sb = new StringBuffer(512);
    sb.append("TSServer port=" + getPort() + " started=" + _started + " shutdown=" + _shutdown
        + " connections=" + getHandlerCount() + " (total " + _connectCounter + ")"
        + " spaces=" + TS.getSpaces(NO_CLIENT_ID).length + "\n");
    if (_threadPool != null) {
      sb.append(_threadPool.toStringDump() + "\n");
    }
    if (_clientManager != null) {
      sb.append(_clientManager.toString());
    }
    sb.append(TSIOHandler.statusAll());
    return sb.toString();
  }

  /**
   * Sleep for some seconds.
   */
  public static void pause(int seconds) {
    try {
      // An interrupt ends the sleep early and is swallowed.
      Thread.sleep(seconds * 1000L);
    } catch (InterruptedException ie) {
    }
  }

  /**
   * @return false when less than 2 MB of heap are left
   */
  public static boolean memoryAvailable() {
    Runtime rt = Runtime.getRuntime();
    // Heap not yet claimed plus free in the claimed part, e.g. max 256 MB, total 200 MB, free 10
    // MB → 66 MB.
    long left = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
    return left > 2L * 1024 * 1024;
  }

  // ---------------------------< accessors >--------------------------

  public static TSServer getRef() {
    return _ref;
  }

  /**
   * @return the transaction manager (made when none is registered)
   */
  public static TransactionManager getTransMgr() {
    // Under the TSReference class lock, two callers of getTransMgr cannot each make and register a
    // manager.
    synchronized (TSReference.class) {
      TransactionManager tm = (TransactionManager) TSReference.getRef(TransactionManager.class);
      if (tm == null) {
        tm = new TransactionManager();
        TSReference.setRef(tm);
      }
      return tm;
    }
  }

  /**
   * @return the thread pool (made when none is registered)
   */
  public ThreadPool getThreadPool() {
    // Same lock as getTransMgr: one pool is made even with concurrent callers.
    synchronized (TSReference.class) {
      ThreadPool tp = (ThreadPool) TSReference.getRef(ThreadPool.class);
      if (tp == null) {
        tp = new ThreadPool();
        TSReference.setRef(tp);
      }
      return tp;
    }
  }

  public TS galaxy() {
    return _galaxyTS;
  }

  public TS admin() {
    return _adminTS;
  }

  public synchronized ClassManager getClassManager() {
    // makeServices also sets it. This call makes one only when asked before that.
    if (_classManager == null) {
      _classManager = new ClassManager();
    }
    return _classManager;
  }
}
