/*
 * Checks the in-memory database through the client against the shared server: index queries over a
 * Range, the order a FIFO space returns tuples in, and how expired tuples are hidden from read,
 * take, count and lookup by id. Tuples built by seq carry a field named SEQ, which the index
 * queries select on. Each test uses its own space name. The two tests that count on exact contents
 * call deleteAll first.
 */
package com.ibm.tspaces.server.tsmmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.server.ServerFixture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The in-memory database through the TupleSpace client: index queries on a
 * Range, FIFO order, expired tuples hidden.
 */
class MmdbClientTest {

  /**
   * Field 0 is named SEQ and holds i; field 1 is the string "data".
   */
  private static Tuple seq(int i) throws Exception {
    return new Tuple(new Field("SEQ", Integer.valueOf(i)), "data");
  }

  private static IndexQuery seqRange(Integer lower, Integer upper) {
    // seqRange(20, null) is used below with no upper bound given.
    return new IndexQuery("SEQ", new Range(lower, upper));
  }

  @Test
  void indexQueryOnRangeExcludesBothBoundsAndWakesWaiter() throws Exception {
    TupleSpace ts = new TupleSpace("mmdbRange", "localhost", ServerFixture.port());
    ts.deleteAll();
    for (int i = 0; i < 10; i++)
      ts.write(seq(i));

    // The bounds 3 and 7 are both excluded, so of SEQ 0 to 9 only 4, 5 and 6 match, in that order.
    Tuple found = ts.scan(new Tuple(seqRange(3, 7)));
    assertEquals(3, found.numberOfFields());
    for (int i = 0; i < 3; i++) {
      SuperTuple t = (SuperTuple) found.getField(i).getValue();
      assertEquals(Integer.valueOf(4 + i), t.getField(0).getValue());
    }
    // No SEQ above 20 exists yet, so read gives null.
    assertNull(ts.read(seqRange(20, null)));

    ExecutorService ex = Executors.newSingleThreadExecutor();
    // The waiter blocks on SEQ above 20. After 300 ms a second client writes SEQ 25, which must
    // wake it within 10 seconds.
    Future<SuperTuple> wait = ex.submit(() -> ts.waitToTake(seqRange(20, null)));
    Thread.sleep(300);
    new TupleSpace("mmdbRange", "localhost", ServerFixture.port()).write(seq(25));
    assertEquals(Integer.valueOf(25), wait.get(10, TimeUnit.SECONDS).getField(0).getValue());
    ex.shutdown();
  }

  @Test
  void fifoSpaceGivesTheOldestTupleFirstEvenAfterAnAbortedTake() throws Exception {
    ConfigTuple ct = new ConfigTuple();
    ct.setOption("ResultOrderFIFO", Boolean.TRUE);
    TupleSpace ts = new TupleSpace("mmdbFifo", "localhost", ServerFixture.port(), ct);
    ts.deleteAll();
    for (int i = 0; i < 3; i++)
      ts.write(seq(i));
    // A formal SEQ Integer followed by a formal String matches every tuple written here.
    Tuple template = new Tuple(new Field("SEQ", Integer.class), new Field(String.class));

    // the aborted take stores the oldest tuple again, in a new slot
    Transaction tr = new Transaction();
    // The take inside the transaction returns SEQ 0, and abort puts it back. The three takes after
    // it must still give 0, 1 and 2.
    tr.addTupleSpace(ts);
    tr.beginTrans();
    assertEquals(Integer.valueOf(0), ts.take(template).getField(0).getValue());
    tr.abortTrans();

    for (int i = 0; i < 3; i++)
      assertEquals(Integer.valueOf(i), ts.take(template).getField(0).getValue());
  }

  @Test
  void expiredTupleIsNotReadTakenCountedOrFoundById() throws Exception {
    ConfigTuple ct = new ConfigTuple();
    ct.setOption("ResultOrderFIFO", Boolean.TRUE);
    TupleSpace[] spaces = {
      new TupleSpace("mmdbExpire", "localhost", ServerFixture.port()),
      new TupleSpace("mmdbExpireFifo", "localhost", ServerFixture.port(), ct)};
    // The same checks run on an ordinary space and on a FIFO space.
    for (TupleSpace ts : spaces) {
      Tuple t = new Tuple("expires", "soon");
      // The expiry is 300 ms, and the 600 ms sleep passes it with margin. After that, read, count,
      // take and lookup by id must all miss.
      t.setExpire(300);
      TupleID id = ts.write(t);
      assertNotNull(ts.read(t));
      Thread.sleep(600);
      assertNull(ts.read(t));
      assertEquals(0, ts.countN(t));
      assertNull(ts.take(t));
      assertNull(ts.readTupleById(id));
    }
  }

  @Test
  void tuplesWrittenInABurstExpireOnTime() throws Exception {
    TupleSpace ts = new TupleSpace("mmdbBurst", "localhost", ServerFixture.port());
    // 1000 tuples with a 500 ms expiry each go in one multiWrite. After 800 ms, a count over all
    // single-String tuples must be 0, so every one expired on time even though they were written
    // together.
    Tuple burst = new Tuple();
    for (int i = 0; i < 1000; i++) {
      Tuple t = new Tuple("burst" + i);
      t.setExpire(500);
      burst.add(new Field(t));
    }
    ts.multiWrite(burst);
    Thread.sleep(800);
    assertEquals(0, ts.countN(new Tuple(new Field(String.class))));
  }
}
