/*
 * Runs JDBCDB-type spaces through the TupleSpace client and checks the resulting MariaDB tables
 * directly over JDBC. Each space is made through config, which first drops the table of that name
 * so every test starts empty. Without a reachable MariaDB, the test is skipped outside CI and
 * fails in CI. The tests cover the row layout, checkpoint dumps, queries with updates and deletes,
 * refused writes, a blocked taker, Long and byte[] columns, and a restart of a separate server
 * process driven through TSServerMainTest.
 */
package com.ibm.tspaces.server.tsjdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.ServerFixture;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServerMainTest;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * A space of type JDBCDB on MariaDB (.ci/mariadb.sh starts it), through the
 * TupleSpace client; the driver and URL are given in the space's ConfigTuple.
 */
class JdbcSpaceTest {

  /**
   * Passed to the server as the JdbcDriver option of each space.
   */
  static final String DRIVER = "org.mariadb.jdbc.Driver";
  /** standard SQL string literals (the ones TSJDBC writes): a backslash is a plain character */
  static final String URL = "jdbc:mariadb://localhost:3306/jdbcspace_test?user=jdbcspace&password=jdbcspace"
      + "&sessionVariables=sql_mode='STRICT_TRANS_TABLES,NO_BACKSLASH_ESCAPES'";

  /** A new JDBCDB space of (String, Integer, Float, Double) on the test server */
  private static TupleSpace space(String name) throws Exception {
    // Every space built here has the structure (String, Integer, Float, Double), with all four
    // fields formal.
    return new TupleSpace(name, "localhost", ServerFixture.port(), config(name, template(new Field(String.class))));
  }

  /** The options of a new JDBCDB space of that structure, its table dropped first */
  private static ConfigTuple config(String name, Tuple structure) throws Exception {
    // The table is dropped before the space is made, so it starts with no rows. The name is quoted
    // with backticks and comes only from test constants.
    try (Connection con = DriverManager.getConnection(URL); Statement s = con.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS `" + name + "`");
    } catch (SQLException e) {
      // CI must have MariaDB; elsewhere the test is skipped without it
      if (System.getenv("CI") != null)
        throw e;
      Assumptions.assumeTrue(false, "MariaDB not reachable: " + e.getMessage());
    }
    ConfigTuple ct = new ConfigTuple();
    // TSDBTYPE selects JDBCDB, and TUPLESTRUCTURE gives the field types. The table checks below
    // expect columns Field0 to Field3, one per field, plus TUPLEID.
    ct.setOption("TSDBTYPE", "JDBCDB");
    ct.setOption("TUPLESTRUCTURE", structure);
    ct.setOption("JdbcDriver", DRIVER);
    ct.setOption("JdbcUrl", URL);
    return ct;
  }

  /** the number of rows in the table of the space */
  private static int rows(String name) throws SQLException {
    // Counts rows straight from the database rather than through the space, so it shows what the
    // table really holds.
    try (Connection con = DriverManager.getConnection(URL); Statement s = con.createStatement();
        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM `" + name + "`")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** (first, Integer, Float, Double) with formal number fields */
  private static Tuple template(Serializable first) throws Exception {
    return new Tuple(first, new Field(Integer.class), new Field(Float.class), new Field(Double.class));
  }

  @Test
  void writesAndReadsTuplesThroughItsTable() throws Exception {
    TupleSpace ts = space("jdbcRows");
    // The string holds a backslash and an apostrophe, and the row must keep both exactly as
    // written.
    TupleID id = ts.write(new Tuple("C:\\one's", 1, 2.5f, 3.25d));
    assertNotNull(id);
    ts.write(new Tuple("two", 2, 4.5f, 6.75d));

    SuperTuple t = ts.read(template("two"));
    assertEquals(new Tuple("two", 2, 4.5f, 6.75d), t);
    // A template that matches no row gives null, not an exception.
    assertNull(ts.read(template("three")));

    try (Connection con = DriverManager.getConnection(URL); Statement s = con.createStatement();
        ResultSet rs = s.executeQuery(
            "SELECT TUPLEID, Field0, Field1, Field2, Field3 FROM `jdbcRows` ORDER BY Field1")) {
      assertTrue(rs.next());
      assertEquals(id.getID(), rs.getString(1));
      assertEquals("C:\\one's", rs.getString(2));
      assertEquals(1, rs.getInt(3));
      assertEquals(2.5f, rs.getFloat(4));
      assertEquals(3.25d, rs.getDouble(5));
      assertTrue(rs.next());
      assertEquals("two", rs.getString(2));
      assertFalse(rs.next());
    }
  }

  @Test
  void checkpointDumpsTheTuplesOfTheTable() throws Exception {
    TupleSpace ts = space("jdbcCkpt");
    TupleID id = ts.write(new Tuple("kept", 7, 1.5f, 2.5d));
    ts.checkpoint();

    Checkpointer cp = (Checkpointer) TSReference.getRef(Checkpointer.class);
    // The dump that the Checkpointer opens for the space holds each tuple followed by a null end
    // marker. Here it is one tuple, with its TupleID kept.
    try (ObjectInputStream in = cp.openInput("jdbcCkpt")) {
      SuperTuple t = (SuperTuple) in.readObject();
      assertEquals(new Tuple("kept", 7, 1.5f, 2.5d), t);
      assertEquals(id, t.getTupleID());
      assertNull(in.readObject());
    }

    // a failed select fails the checkpoint
    try (Connection con = DriverManager.getConnection(URL); Statement s = con.createStatement()) {
      // The table is dropped under the live space, so the next checkpoint's select has nothing to
      // read.
      s.executeUpdate("DROP TABLE `jdbcCkpt`");
    }
    assertThrows(TupleSpaceException.class, () -> ts.checkpoint());
  }

  @Test
  void scansCountsTakesUpdatesAndDeletesItsRows() throws Exception {
    TupleSpace ts = space("jdbcOps");
    TupleID one = ts.write(new Tuple("one", 1, 1f, 1d));
    ts.write(new Tuple("two", 2, 2f, 2d));
    ts.write(new Tuple("two", 3, 3f, 3d));
    ts.write(new Tuple("three", 4, 4f, 4d));
    // A formal String in field 0 matches all four rows.
    assertEquals(4, ts.countN(template(new Field(String.class))));
    assertEquals(2, ts.scan(template("two")).numberOfFields());
    assertEquals(new Tuple("one", 1, 1f, 1d), ts.readTupleById(one));

    // take removes one of the two "two" rows. One such tuple is left, and 3 rows in all.
    assertEquals("two", ts.take(template("two")).getField(0).getValue());
    assertEquals(1, ts.countN(template("two")));
    assertEquals(3, rows("jdbcOps"));

    // The command tuple holds the template first and the replacement second. Reply field 0 is the
    // TupleID of the changed tuple. The id is unchanged and the count stays at 3, so the row was
    // changed in place rather than added.
    SuperTuple updated = ts.command("Update", new Tuple(template("one"), new Tuple("uno", 5, 5f, 5d)));
    assertEquals(one, updated.getField(0).getValue());
    assertEquals(new Tuple("uno", 5, 5f, 5d), ts.readTupleById(one));
    assertEquals(3, rows("jdbcOps"));

    // delete returns how many it removed: here the one "two" left. deleteAll then removes "uno"
    // and "three", emptying the table.
    assertEquals(1, ts.delete(template("two")));
    assertEquals(2, ts.deleteAll());
    assertEquals(0, rows("jdbcOps"));
  }

  @Test
  void aWriteTheTableRefusesFailsAndLeavesNoRow() throws Exception {
    TupleSpace ts = space("jdbcRefused");
    // NaN is no SQL number: the insert fails
    assertThrows(TupleSpaceException.class, () -> ts.write(new Tuple("nan", 1, Float.NaN, 1d)));
    // The failed insert leaves the table empty.
    assertEquals(0, rows("jdbcRefused"));

    // An int[] field is stored as an object column.
    Tuple structure = new Tuple(new Field(String.class), new Field(int[].class));
    TupleSpace objects = new TupleSpace("jdbcBlob", "localhost", ServerFixture.port(), config("jdbcBlob", structure));
    objects.write(new Tuple("small", new int[] {1}));
    // an object column holds 65535 bytes: the update after the insert fails
    assertThrows(TupleSpaceException.class, () -> objects.write(new Tuple("big", new int[20000])));
    // 20000 ints are 80000 bytes of data alone, more than 65535, so only the small row remains.
    assertEquals(1, rows("jdbcBlob"));
  }

  @Test
  void waitingTakerWakesOnAWrite() throws Exception {
    TupleSpace ts = space("jdbcWait");
    Tuple w = template("w");
    BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    // The taker runs on its own thread and puts either the tuple or the exception into the queue,
    // so the main thread sees both outcomes.
    Thread taker = new Thread(() -> {
      try {
        got.add(ts.waitToTake(w));
      } catch (TupleSpaceException e) {
        got.add(e);
      }
    });
    taker.start();
    // Nothing arriving within 500 ms shows that the taker blocks until the write.
    assertNull(got.poll(500, TimeUnit.MILLISECONDS));
    ts.write(new Tuple("w", 1, 1f, 1d));
    assertEquals(new Tuple("w", 1, 1f, 1d), got.poll(10, TimeUnit.SECONDS));
    // The take removed the row, so the table is empty again.
    assertEquals(0, rows("jdbcWait"));
  }

  @Test
  void storesLongAndByteArrayFields() throws Exception {
    // -5000000000 lies beyond the int range, so the Long field needs a 64-bit column.
    Tuple structure = new Tuple(new Field(String.class), new Field(Long.class), new Field(byte[].class));
    TupleSpace ts = new TupleSpace("jdbcLong", "localhost", ServerFixture.port(), config("jdbcLong", structure));
    ts.write(new Tuple("big", -5000000000L, new byte[] {1, 2, 3}));
    SuperTuple t = ts.read(new Tuple("big", new Field(Long.class), new Field(byte[].class)));
    assertEquals(-5000000000L, t.getField(1).getValue());
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) t.getField(2).getValue());
  }

  @Test
  void restartKeepsTheRowsOnce() throws Exception {
    // A new TSServerMainTest instance gives a separate server process with its own checkpoint
    // directory. The finally stops it even when an assert fails.
    TSServerMainTest server = new TSServerMainTest();
    File cfg = server.config(false);
    try {
      server.start(cfg);
      TupleSpace ts = new TupleSpace("jdbcRestart", server.host(),
          config("jdbcRestart", template(new Field(String.class))));
      ts.write(new Tuple("checkpointed", 1, 1f, 1d));
      ts.checkpoint();
      ts.write(new Tuple("logged", 2, 2f, 2d));
      // killed: the first tuple comes back through the checkpoint, the second through the log
      server.stop();
      server.start(cfg);

      // A client made without a config after the restart opens the existing space.
      ts = new TupleSpace("jdbcRestart", server.host());
      // Two rows, not more: bringing the space back from checkpoint and log must not insert the
      // rows again.
      assertEquals(2, rows("jdbcRestart"));
      assertEquals(2, ts.countN(template(new Field(String.class))));
      // A write after the restart must still succeed and add a third row.
      assertNotNull(ts.write(new Tuple("new", 3, 3f, 3d)));
      assertEquals(3, rows("jdbcRestart"));
    } finally {
      server.stop();
    }
  }
}
