package com.ibm.tspaces.server.tsjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.ServerFixture;
import com.ibm.tspaces.server.TSReference;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * A space of type JDBCDB on MariaDB (.ci/mariadb.sh starts it), through the
 * TupleSpace client; the driver and URL are given in the space's ConfigTuple.
 */
class JdbcSpaceTest {

  static final String DRIVER = "org.mariadb.jdbc.Driver";
  /** standard SQL string literals (the ones TSJDBC writes): a backslash is a plain character */
  static final String URL = "jdbc:mariadb://localhost:3306/jdbcspace_test?user=jdbcspace&password=jdbcspace"
      + "&sessionVariables=sql_mode='STRICT_TRANS_TABLES,NO_BACKSLASH_ESCAPES'";

  /** A new JDBCDB space of (String, Integer, Float, Double), its table dropped first */
  private static TupleSpace space(String name) throws Exception {
    try (Connection con = DriverManager.getConnection(URL); Statement s = con.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS `" + name + "`");
    } catch (SQLException e) {
      // CI must have MariaDB; elsewhere the test is skipped without it
      if (System.getenv("CI") != null)
        throw e;
      Assumptions.assumeTrue(false, "MariaDB not reachable: " + e.getMessage());
    }
    ConfigTuple ct = new ConfigTuple();
    ct.setOption("TSDBTYPE", "JDBCDB");
    ct.setOption("TUPLESTRUCTURE", template(new Field(String.class)));
    ct.setOption("JdbcDriver", DRIVER);
    ct.setOption("JdbcUrl", URL);
    return new TupleSpace(name, "localhost", ServerFixture.port(), ct);
  }

  /** (first, Integer, Float, Double) with formal number fields */
  private static Tuple template(Serializable first) throws Exception {
    return new Tuple(first, new Field(Integer.class), new Field(Float.class), new Field(Double.class));
  }

  @Test
  void writesAndReadsTuplesThroughItsTable() throws Exception {
    TupleSpace ts = space("jdbcRows");
    TupleID id = ts.write(new Tuple("C:\\one's", 1, 2.5f, 3.25d));
    assertNotNull(id);
    ts.write(new Tuple("two", 2, 4.5f, 6.75d));

    SuperTuple t = ts.read(template("two"));
    assertEquals(new Tuple("two", 2, 4.5f, 6.75d), t);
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
    try (ObjectInputStream in = cp.openInput("jdbcCkpt")) {
      SuperTuple t = (SuperTuple) in.readObject();
      assertEquals(new Tuple("kept", 7, 1.5f, 2.5d), t);
      assertEquals(id, t.getTupleID());
      assertNull(in.readObject());
    }
  }
}
