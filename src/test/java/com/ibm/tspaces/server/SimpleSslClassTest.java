/*
 * Starts extra listeners beside the shared test server, a SimpleTuple listener and an SSL
 * listener, each on a free port with its own settings, and runs clients through them. It checks
 * error replies, refusal at the connection limit, a bad command closing the connection and the
 * name seen in the TLS handshake. It also checks the class space commands that TSClassLoader loads
 * from.
 */
package com.ibm.tspaces.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.ClassTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SimpleTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.tsrunner.TSClassLoader;
import com.ibm.tspaces.util.jsse.JsseUtil;
import com.ibm.tspaces.util.jsse.KeystoreDesc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The SimpleTuple listener, the SSL listener (each started as TSServer starts it, on a
 * free port, beside the test server) and the class spaces.
 */
class SimpleSslClassTest {

  /** A class the class space test stores as byte code. */
  public static class Gadget implements java.io.Serializable {
  }

  /**
   * Binding port 0 makes the system pick a free port. The socket closes at once so the listener
   * can bind that port.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * Start a listener of the test server with these [Server] settings, and wait past
   * one accept timeout (1 s), after which the listener must still accept.
   */
  private static void listen(boolean ssl, String settings) throws Exception {
    // The listener needs the running server from TSServer.getRef and its galaxy, so the shared
    // server is started first.
    ServerFixture.port();
    File cfg = File.createTempFile("listener", ".cfg");
    cfg.deleteOnExit();
    Files.writeString(cfg.toPath(), "[Server]\n" + settings);
    Configuration config = new Configuration(cfg.getPath());
    TSServer server = TSServer.getRef();
    ThreadGroup hg = new ThreadGroup("test handlers");
    // The listener uses the running server, its galaxy and a thread group for its handlers. Its
    // port and key store come from this separate configuration.
    Runnable listener = ssl ? new TSServerSSL(server, config, server.galaxy(), hg)
        : new TSServerSimple(server, config, server.galaxy(), hg);
    Thread t = new Thread(listener, "test listener");
    t.setDaemon(true);
    t.start();
    // 1.5 s is past one 1 s accept timeout, which the listener must survive rather than end on.
    Thread.sleep(1500);
    assertTrue(t.isAlive(), "the listener ended");
  }

  /** Open a space with the TSCmd class given, then go back to the default one. */
  private static TupleSpace open(String impl, String space, int port) throws TupleSpaceException {
    // setTSCmdImpl affects the TupleSpaces opened after it, so finally restores the socket default
    // even if opening fails.
    TupleSpace.setTSCmdImpl(impl);
    try {
      return new TupleSpace(space, "localhost:" + port);
    } finally {
      TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSocketImpl");
    }
  }

  /** With the limit at one, held by the caller's open client, the listener closes a new connection at once. */
  private static void refusedAtTheLimit(int port) throws Exception {
    TSServer server = TSServer.getRef();
    // The limit is a field of the shared server. It is restored in finally so later connections
    // are not refused.
    int max = server._maxActiveConnections;
    server._maxActiveConnections = 1;
    try (Socket s = new Socket("localhost", port)) {
      s.setSoTimeout(5000);
      // read gives -1 at end of stream: the listener closed the connection without sending
      // anything.
      assertEquals(-1, s.getInputStream().read());
    } finally {
      server._maxActiveConnections = max;
    }
  }

  private static int simplePort = 0;

  /** @return the port of the SimpleTuple listener, started on the first call */
  private static synchronized int simplePort() throws Exception {
    // 0 means not started yet. The method is synchronized so two tests cannot start two listeners.
    if (simplePort == 0) {
      int port = freePort();
      listen(false, "SimpleSocketPort = " + port + "\n");
      simplePort = port;
    }
    return simplePort;
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void simpleTupleClientWritesReadsTakesAndGetsExceptions() throws Exception {
    // TSCmdSimpleSocketImpl speaks the SimpleTuple text protocol, so it must go to the simple
    // port.
    TupleSpace ts = open("com.ibm.tspaces.TSCmdSimpleSocketImpl", "simpleSpace", simplePort());

    Tuple t = new Tuple("simple", Integer.valueOf(5), Float.valueOf(5.2f));
    ts.write(t);
    Tuple template = new Tuple("simple", new Field(Integer.class), new Field(Float.class));
    assertEquals(t, ts.read(template));
    assertEquals(t, ts.take(template));
    assertNull(ts.read(template));

    TupleSpaceException e = assertThrows(TupleSpaceException.class,
        () -> ts.command("NoSuchCommand", new Tuple()));
    // The server's refusal reaches the client as a TupleSpaceException keyed ServerException, with
    // the server's text after "Exception in the server ; ".
    assertEquals("ServerException", e.getKey());
    assertEquals("Exception in the server ; Command NoSuchCommand is not implemented for space "
        + "simpleSpace", e.getMessage());
    // ts is still open and holds the one connection the limit allows.
    refusedAtTheLimit(simplePort());
  }

  @Test
  void simpleHandlerClosesTheConnectionAfterABadCommand() throws Exception {
    try (Socket s = new Socket("localhost", simplePort())) {
      s.setSoTimeout(10000);
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      DataInputStream in = new DataInputStream(s.getInputStream());
      // Each frame is a 4-byte length, big-endian as DataOutputStream writes it, followed by the
      // SimpleTuple text. The second tuple, holding only an Integer, draws the error reply.
      for (Tuple t : new Tuple[] {new Tuple("anonymous", "", "3.0"), new Tuple(Integer.valueOf(1))}) {
        byte[] bytes = new SimpleTuple(t).toString().getBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
      }
      out.flush();
      byte[] reply = new byte[in.readInt()];
      in.readFully(reply);
      // Field 2 of the reply holds the error tuple, whose field 0 names the error.
      SuperTuple error = (SuperTuple) SimpleTuple.toSuperTuple(new String(reply)).getField(2).getValue();
      assertEquals("ClientCommError", error.getField(0).getValue());
      // After the client shuts down its output it expects end of stream, because the server closed
      // its side after the error.
      s.shutdownOutput();
      assertEquals(-1, in.read());
    }
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void tlsClientUsesTheSslPort() throws Exception {
    File ks = File.createTempFile("keystore", ".p12");
    // Only the name is kept, and keytool creates the key store there.
    ks.delete();
    ks.deleteOnExit();
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
        "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
        ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
        .redirectErrorStream(true).start();
    // Reading the merged output to its end keeps the process from blocking on a full pipe before
    // waitFor.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    int port = freePort();
    // The same key store gives the listener its key and, below, gives the client its trust.
    listen(true, "SSLPort = " + port + "\nkeyStore = " + ks.getPath()
        + "\nkeyStorePassword = changeit\n");

    // Set while the TLS client opens, so the self-signed certificate is trusted. The properties
    // are cleared right after.
    System.setProperty("javax.net.ssl.trustStore", ks.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    TupleSpace ts;
    try {
      ts = open("com.ibm.tspaces.TSCmdSSLSocketImpl", "tlsSpace", port);
    } finally {
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
    }
    Tuple t = new Tuple("tls", Integer.valueOf(1));
    ts.write(t);
    assertEquals(t, ts.take(new Tuple("tls", new Field(Integer.class))));

    // a client with no key store of its own sees the server's name; no trust store is also valid
    try (SSLSocket s = (SSLSocket) JsseUtil.initSslContext(null, null, new KeystoreDesc(ks,
        "changeit", "PKCS12", null)).getSocketFactory().createSocket("localhost", port)) {
      // The handshake succeeds against the self-signed key, and getPeerDN returns the name given
      // to keytool with -dname.
      s.startHandshake();
      assertEquals("CN=localhost", JsseUtil.getPeerDN(s));
    }
    assertNotNull(JsseUtil.initSslContext(null, null, null));
    // ts still holds a connection through the SSL port.
    refusedAtTheLimit(port);
  }

  @Test
  void classSpaceKeepsTheByteCodeForTheClassLoader() throws Exception {
    TupleSpace ts = new TupleSpace("classes", "localhost", ServerFixture.port());
    String name = Gadget.class.getName();
    byte[] bytes;
    try (InputStream in = Gadget.class.getResourceAsStream("SimpleSslClassTest$Gadget.class")) {
      bytes = in.readAllBytes();
    }
    // WriteClass stores the byte code under the class name and "gadgets", and ReadClass with the
    // same pair returns it.
    ts.command("WriteClass", new ClassTuple(name, "gadgets", bytes));
    ClassTuple read = (ClassTuple) ts.command("ReadClass", new ClassTuple(name, "gadgets"));
    assertArrayEquals(bytes, read.getBytes());

    // a loader whose parent does not have the class defines it from the class space
    TSClassLoader loader = new TSClassLoader(ClassLoader.getPlatformClassLoader());
    Class c = loader.loadClass(name, true, "gadgets");
    assertSame(loader, c.getClassLoader());
    // Defined anew by this loader, it is a different Class from the one the test itself loaded.
    assertNotSame(Gadget.class, c);
    // Under another second name, "others", the class is not found.
    assertThrows(ClassNotFoundException.class, () -> new TSClassLoader(
        ClassLoader.getPlatformClassLoader()).loadClass(name, true, "others"));

    ts.command("TakeClass", new ClassTuple(name, "gadgets"));
    // After TakeClass the entry is gone, so ReadClass returns null and a new loader cannot find
    // the class.
    assertNull(ts.command("ReadClass", new ClassTuple(name, "gadgets")));
    assertThrows(ClassNotFoundException.class, () -> new TSClassLoader(
        ClassLoader.getPlatformClassLoader()).loadClass(name, true, "gadgets"));
  }
}
