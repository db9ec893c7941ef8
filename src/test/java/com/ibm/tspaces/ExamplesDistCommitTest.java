/*
 * Starts a second tuple-space server in a child JVM on a free port. It joins spaces on that server
 * and on the shared fixture server in one Transaction, then checks that a commit lands on both and
 * an abort on neither. A second test runs the example program itself against the fixture server.
 */
package com.ibm.tspaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.server.ServerFixture;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.test.TSTestDistCommit1;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The rule TSTestDistCommit1 rests on: one Transaction over spaces on two servers
 * commits on both, or aborts on both.
 */
class ExamplesDistCommitTest {

  @Test
  void transactionOverTwoServersCommitsAndAbortsOnBoth() throws Exception {
    int port2;
    // Port 0 lets the system pick a free port; the socket is closed again so the child server can
    // bind that port through -p.
    try (ServerSocket s = new ServerSocket(0)) {
      port2 = s.getLocalPort();
    }
    File dir = Files.createTempDirectory("dist-test").toFile();
    File cfg = new File(dir, "server.cfg");
    try (FileWriter w = new FileWriter(cfg)) {
      // Gives the second server its own new checkpoint directory, so nothing from earlier runs is
      // restored into it.
      w.write("[Server]\nSimpleSocketPort = 0\nHTTPPort = 0\nCheckpointDirectory = "
          + new File(dir, "ckpt").getPath() + "\n");
    }
    // The child JVM needs the location holding TSServer plus this test's classpath.
    String cp = new File(TSServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        .getPath() + File.pathSeparator + System.getProperty("java.class.path");
    Process server2 = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", cp, "com.ibm.tspaces.server.TSServer", "-p", String.valueOf(port2), cfg.getPath())
        .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.out")).start();
    try {
      TupleSpace one = new TupleSpace("ExamplesDist1", "localhost", ServerFixture.port());
      TupleSpace two = null;
      // Makes up to 60 tries, 500 ms apart, about 30 seconds in all, and stops early if the child
      // process has exited.
      for (int i = 0; two == null && i < 60 && server2.isAlive(); i++) {
        try {
          two = new TupleSpace("ExamplesDist2", "localhost", port2);
        } catch (TupleSpaceCommunicationException notYet) {
          Thread.sleep(500);
        }
      }
      assertNotNull(two, "the second server did not start");
      // Only the fixture server's space can hold tuples left by earlier runs.
      one.deleteAll();

      Transaction trans = new Transaction();
      trans.addTupleSpace(one);
      trans.addTupleSpace(two);
      trans.beginTrans();
      one.write("dist", 10);
      two.write("dist", 10);
      trans.commitTrans();
      assertNotNull(one.read(new Tuple("dist", 10)));
      assertNotNull(two.read(new Tuple("dist", 10)));

      trans.beginTrans();
      one.write("dist", 11);
      two.write("dist", 11);
      trans.abortTrans();
      assertEquals(0, one.countN(new Tuple("dist", 11)) + two.countN(new Tuple("dist", 11)));
      // Each committed write left one ("dist", 10), so the two spaces hold 1 + 1 = 2 tuples and
      // none of the aborted ("dist", 11).
      assertEquals(2, one.countN(new Tuple()) + two.countN(new Tuple()));
    } finally {
      TupleSpace.cleanup();
      // Runs even when an assertion fails, so the child server never outlives the test.
      server2.destroyForcibly();
    }
  }

  @Test
  void exampleProgramPassesBothRunsOnOneServer() {
    new TSTestDistCommit1(new String[] {"-p", String.valueOf(ServerFixture.port())});
    assertTrue(TSTestDistCommit1.testInit());
    assertTrue(TSTestDistCommit1.testRun1());
    assertTrue(TSTestDistCommit1.testRun2());
    TSTestDistCommit1.testCleanup();
  }
}
