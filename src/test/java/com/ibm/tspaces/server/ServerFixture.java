package com.ibm.tspaces.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One TSServer per test JVM, started in-process the first time a test asks for its port:
 * cold start, checkpoints in a temporary folder, any free port, no SimpleTuple port and
 * no console on stdin.
 */
public final class ServerFixture {

  private static TSServer _server = null;

  private ServerFixture() {
  }

  /**
   * @return the port of the test server, started on the first call
   */
  public static synchronized int port() {
    // The method is synchronized, so only the first call starts a server and later calls reuse it.
    if (_server == null) {
      try {
        File dir = Files.createTempDirectory("server-test").toFile();
        File cfg = new File(dir, "server.cfg");
        try (FileWriter w = new FileWriter(cfg)) {
          w.write("[Server]\n");
          // Port 0 lets the system pick a free port, and getPort reports the one chosen.
          w.write("Port = 0\n");
          w.write("SimpleSocketPort = 0\n");
          w.write("HTTPPort = 0\n");
          w.write("CheckpointDirectory = " + new File(dir, "ckpt").getPath() + "\n");
        }
        TSServer server = new TSServer();
        server.setConfigFile(cfg.getPath());
        server.setRecoveryMode(2);
        // No console, so the server does not read stdin.
        server._startConsole = false;
        Thread t = new Thread(server, "TSServer");
        // A daemon thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // Waits at most 30 s; a server thread that has died fails at once.
        long end = System.currentTimeMillis() + 30000;
        while (!server.started()) {
          if (!t.isAlive() || System.currentTimeMillis() > end) {
            throw new IllegalStateException("the test TSServer did not start");
          }
          Thread.sleep(50);
        }
        _server = server;
      } catch (IOException | InterruptedException e) {
        throw new IllegalStateException("the test TSServer did not start", e);
      }
    }
    return _server.getPort();
  }
}
