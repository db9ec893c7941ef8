package com.ibm.tspaces.server.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.ServerFixture;
import com.ibm.tspaces.server.TSFExtendable;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServerConsole;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The server console, the status space "TS_Status" and the StatisticsInfoHandler, on the
 * in-process test server.
 */
class ConsoleStatusTest {

  private static String host() {
    return "localhost:" + ServerFixture.port();
  }

  @Test
  void consoleCommandsChangeThePoolAndTheLogLevels() throws Exception {
    // Called only to make sure the shared server runs before TSReference is looked up; the port is
    // not used.
    ServerFixture.port();
    ThreadPool pool = (ThreadPool) TSReference.getRef(ThreadPool.class);
    // The lines run in order, and the asserts below give the state expected after them. Tmax 7
    // comes after noprompt and must have no effect.
    String input = "?\nTmax 50\nTmin 3\nTlife 45\nD2\nD2 off\nM3\nnoprompt\nTmax 7\n";
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Console output is captured in a buffer, and System.out is restored in finally even if run
    // throws, so later tests print normally.
    System.setOut(new PrintStream(printed, true));
    try {
      new TSServerConsole(new InputStreamReader(new ByteArrayInputStream(input.getBytes()))).run();
    } finally {
      System.setOut(out);
    }
    try {
      assertEquals(50, pool.getMaximumPoolSize()); // noprompt ended the console before Tmax 7
      assertTrue(pool.toStringDump().contains("(min 3, max 50, life 45s)"));
      assertTrue(TSLogger.traceOn);
      assertEquals(1, TSLogger._TRACELEVEL);
      assertEquals(3, TSLogger._MSGLEVEL);
      // The help text must be printed, and no lookup fell through to the "Missing Resource" text.
      assertTrue(printed.toString().contains("shutdown  shut the server down"));
      assertFalse(printed.toString().contains("Missing Resource"));
    } finally {
      // The logger and the pool are shared by the whole server, so they are set back to fixed
      // values for later tests even when an assert fails.
      TSLogger.getLogger().setTraceLevel(TSLogger._TRACE_MASK, 0);
      TSLogger.getLogger().setTraceLevel(TSLogger._MSG_MASK, 0);
      pool.setMaximumPoolSize(1000);
      pool.setMinimumPoolSize(2);
      pool.setThreadLife(60);
    }
  }

  @Test
  void statusSpaceHoldsTheStatusTuplesAndAnswersItsCommands() throws Exception {
    ServerFixture.port();
    StatusManager sm = (StatusManager) TSReference.getRef(StatusManager.class);
    sm.dispatch(100000); // every status object is due
    sm.dispatch(100000); // counts the commit of the first pass
    TupleSpace ts = new TupleSpace(StatusManager.STATUS, host());
    // Formals in fields 1 to 3 match the transaction status tuple whatever its numbers. Field 3
    // must then be at least 1.
    SuperTuple trans = ts.read(new Tuple("TRANSACTION STATUS", new Field(Integer.class),
        new Field(Float.class), new Field(Integer.class)));
    assertTrue(((Integer) trans.getField(3).getValue()).intValue() >= 1);
    // Field 2 is a Vector of space names, which must contain Galaxy.
    SuperTuple spaces = ts.read(new Tuple("TUPLESPACE STATUS", new Field(Integer.class),
        new Field(Vector.class), new Field(Vector.class)));
    assertTrue(((Vector) spaces.getField(2).getValue()).contains("Galaxy"));
    // with STATISTICS STATUS: three tuples
    assertEquals(3, ts.command("ScanAllTupleIds", new Tuple(StatusManager.STATUS)).numberOfFields());
    // ReadTupleSpaces answers one field per space, each a tuple whose field 0 is the name. The
    // loop ORs a match for Admin over all of them.
    SuperTuple all = ts.command("ReadTupleSpaces", new Tuple());
    boolean admin = false;
    for (int i = 0; i < all.numberOfFields(); i++)
      admin |= "Admin".equals(((SuperTuple) all.getField(i).getValue()).getField(0).getValue());
    assertTrue(admin);
    // Field 0 of the ReadRunningTasks reply, as text, must name the TSDispatch task.
    assertTrue(ts.command("ReadRunningTasks", new Tuple()).getField(0).getValue()
        .toString().contains("TSDispatch"));
  }

  @Test
  void statisticsHandlerAnswersTheMemoryStatusToTheAdministrator() throws Exception {
    // The space is opened as sysadmin. TSFExtendable is added as its factory before the handler is
    // registered for the READ_MEMORY_STATUS command.
    TupleSpace ts = new TupleSpace("statsHandler", "localhost", ServerFixture.port(), null, null,
        "sysadmin", "admin");
    ts.addFactory(TSFExtendable.class.getName());
    ts.addHandler(StatisticsInfoHandler.READ_MEMORY_STATUS, StatisticsInfoHandler.class.getName());
    // The reply's field 0 is the command name, and fields 2 and 3 are Longs read as total and used
    // memory. Used must be positive and at most the total.
    SuperTuple mem = ts.command(StatisticsInfoHandler.READ_MEMORY_STATUS, new Tuple());
    assertEquals("ReadMemoryStatus", mem.getField(0).getValue());
    long total = ((Long) mem.getField(2).getValue()).longValue();
    long used = ((Long) mem.getField(3).getValue()).longValue();
    assertTrue(used > 0 && used <= total);
  }
}
