/*
 * Runs the server as a separate JVM process from a generated config file, then talks to it through
 * the TupleSpace client to check admin-only shutdown and warm restart. config writes the file.
 * start picks a port, launches the process and polls until the port accepts a connection. stop
 * kills the process after each test. The fields hold the process and its port between these calls,
 * and _port is kept across a restart so the second start reuses it. JdbcSpaceTest drives these
 * public methods on its own instance.
 */
package com.ibm.tspaces.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The server started as a user starts it: java com.ibm.tspaces.server.TSServer -p port configFile.
 */
public class TSServerMainTest {

  /**
   * The child JVM; it stays null until start has run, so stop skips it then.
   */
  private Process _server;
  /**
   * Zero means no port has been chosen yet; start fills it once and never changes it afterwards.
   */
  private int _port;

  @AfterEach
  public void stop() throws InterruptedException {
    // Runs even when start never ran, in which case _port is still 0.
    TupleSpace.cleanup("localhost", _port);
    if (_server != null) {
      _server.destroyForcibly().waitFor();
    }
  }

  /**
   * Each call makes a new temp directory holding server.cfg, with the checkpoint directory ckpt
   * inside it. checkAccess is written out as true or false under AccessControl. The port the
   * clients use is passed with -p in start.
   */
  public File config(boolean checkAccess) throws IOException {
    File dir = Files.createTempDirectory("server-main").toFile();
    File cfg = new File(dir, "server.cfg");
    try (FileWriter w = new FileWriter(cfg)) {
      w.write("[Server]\nSimpleSocketPort = 0\nHTTPPort = 0\nCheckpointDirectory = "
          + new File(dir, "ckpt").getPath() + "\n[AccessControl]\nCheckAccess = " + checkAccess + "\n");
    }
    return cfg;
  }

  /**
   * The file-system path of the jar or class directory that the class was loaded from, used to
   * build the child's class path.
   */
  private static String location(Class c) throws Exception {
    return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  /** start the server and wait until it accepts connections */
  public void start(File cfg) throws Exception {
    // Binding port 0 lets the OS choose a free port, which is read and then released so the server
    // can bind it.
    if (_port == 0) {
      try (ServerSocket s = new ServerSocket(0)) {
        _port = s.getLocalPort();
      }
    }
    // Puts the locations of TSServer and TraceLogger ahead of the test class path.
    String cp = location(TSServer.class) + File.pathSeparator
        + location(com.ibm.logging.TraceLogger.class) + File.pathSeparator
        + System.getProperty("java.class.path");
    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
        "com.ibm.tspaces.server.TSServer", "-p", String.valueOf(_port), cfg.getPath());
    // Standard output and errors go together into server.out next to the config, so a failed start
    // can be read afterwards.
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File(cfg.getParentFile(), "server.out"));
    _server = pb.start();
    // Polls every 100 ms for up to 30 seconds; a successful connect means the server listens. Each
    // failed attempt first checks that the process is still alive, so a crash fails the test at
    // once.
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      try (Socket s = new Socket("localhost", _port)) {
        return;
      } catch (IOException notYet) {
        assertTrue(_server.isAlive(), "the server ended");
        assertTrue(System.currentTimeMillis() < end, "the server did not start");
        Thread.sleep(100);
      }
    }
  }

  public String host() {
    return "localhost:" + _port;
  }

  @Test
  void servesClientAndShutsDownForAdminOnly() throws Exception {
    start(config(true));
    TupleSpace ts = new TupleSpace("mainTest", host());
    ts.write(new Tuple("hello", 1));
    assertEquals(new Tuple("hello", 1), ts.read(new Tuple("hello", 1)));

    // With CheckAccess true, the user anonymous with an empty password must be refused, and the
    // process must keep running.
    assertThrows(TupleSpaceException.class,
        () -> TupleSpace.shutdown("localhost", _port, "anonymous", ""));
    assertTrue(_server.isAlive());

    // Only this sysadmin shutdown ends the process, which must then exit with 0.
    TupleSpace.shutdown("localhost", _port, "sysadmin", "admin");
    assertTrue(_server.waitFor(30, TimeUnit.SECONDS), "the server did not stop");
    assertEquals(0, _server.exitValue());
  }

  @Test
  void warmStartBringsBackPersistentSpacesOnly() throws Exception {
    File cfg = config(false);
    start(cfg);
    new TupleSpace("kept", host()).write(new Tuple("kept", 1));
    // Persistence false marks "dropped" as transient, so a warm start from the same checkpoint
    // directory must not bring it back.
    ConfigTuple transientConfig = new ConfigTuple();
    transientConfig.setOption("Persistence", Boolean.FALSE);
    new TupleSpace("dropped", host(), transientConfig).write(new Tuple("dropped", 2));
    // The wait makes sure the old process has exited before the second start reuses the same port.
    TupleSpace.shutdown("localhost", _port, "sysadmin", "admin");
    assertTrue(_server.waitFor(30, TimeUnit.SECONDS), "the server did not stop");
    TupleSpace.cleanup("localhost", _port);

    start(cfg);
    assertTrue(TupleSpace.exists("kept", host()));
    assertFalse(TupleSpace.exists("dropped", host()));
    assertNotNull(new TupleSpace("kept", host()).read(new Tuple("kept", 1)));
  }
}
