/*
 * Drives the TupleSpace client against the shared in-process server from ServerFixture. It covers
 * opening and destroying spaces, single and bulk writes, reads, takes and deletes, access by
 * TupleID, subclass templates, blocking takes, transactions with abort, commit and deadlock, event
 * callbacks, and reconnecting after cleanup. Each test uses its own space name, and most empty
 * that space first through emptySpace, so tests on the one server don't see each other's tuples.
 */
package com.ibm.tspaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.server.ServerFixture;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the TupleSpace client against an in-process server.
 */
class TupleSpaceTest {

  /**
   * ServerFixture starts the server on its first call and returns the same port after that, so
   * every test here talks to one server.
   */
  static int port;

  /** A tuple class of its own, for the SubclassableTuple templates. */
  public static class Job extends SubclassableTuple {
    public Job() {
    }

    public Job(Serializable name, Serializable value) throws TupleSpaceException {
      super(name, value);
    }
  }

  @BeforeAll
  static void startServer() {
    port = ServerFixture.port();
  }

  /**
   * The constructor alone makes the space exist, as connectOpenCreateExistsDestroy shows.
   * deleteAll then drops anything an earlier test left there.
   */
  private static TupleSpace emptySpace(String name) throws TupleSpaceException {
    TupleSpace ts = new TupleSpace(name, "localhost", port);
    ts.deleteAll();
    return ts;
  }

  /**
   * Matches only two-field tuples whose first field equals key and whose second is any Integer.
   */
  private static Tuple keyTemplate(String key) throws TupleSpaceException {
    return new Tuple(key, new Field(Integer.class));
  }

  @Test
  void connectOpenCreateExistsDestroy() throws Exception {
    String server = "localhost:" + port;
    TupleSpace anonymous = new TupleSpace("ClientOpen", "localhost", port);
    // Opening by the constructor is enough to create the space on the server.
    assertTrue(TupleSpace.exists("ClientOpen", server));
    TupleSpace user = new TupleSpace("ClientOpen", "localhost", port, null, null, "sysadmin", "admin");
    user.write(new Tuple("from user"));
    assertEquals(1, anonymous.countN(new Tuple("from user")));

    // Unlike the constructor, createSpace refuses a name that already exists.
    assertThrows(TupleSpaceException.class,
        () -> TupleSpace.createSpace("ClientOpen", "localhost", port, null, null, null, null));
    TupleSpace made = TupleSpace.createSpace("ClientMade", "localhost", port, null, null, null, null);
    assertTrue(TupleSpace.exists("ClientMade", server));
    made.destroy();
    assertFalse(TupleSpace.exists("ClientMade", server));
    // Destroying through any handle removes the space for every client.
    anonymous.destroy();
    assertFalse(TupleSpace.exists("ClientOpen", server));
  }

  @Test
  void writeReadTake() throws Exception {
    TupleSpace ts = emptySpace("ClientRW");
    TupleID id = ts.write(new Tuple("k", 1));
    assertNotNull(id);
    Tuple read = ts.read(keyTemplate("k"));
    // Field 1 is the value after the key, since fields count from 0.
    assertEquals(1, read.getField(1).getValue());
    assertEquals(id, read.getTupleID());
    // read returns null at once when nothing matches, rather than waiting.
    assertNull(ts.read(keyTemplate("other")));
    assertEquals(read, ts.take(keyTemplate("k")));
    // The take removed the tuple, so a second take finds nothing.
    assertNull(ts.take(keyTemplate("k")));
  }

  @Test
  void scanMultiCountDelete() throws Exception {
    TupleSpace ts = emptySpace("ClientBulk");
    // The tuples to write travel as fields of one carrier tuple, and one TupleID comes back per
    // tuple written, here 4.
    Tuple ids = ts.multiWrite(new Tuple(new Tuple("b", 1), new Tuple("b", 2), new Tuple("b", 3),
        new Tuple("c", 4)));
    assertEquals(4, ids.numberOfFields());
    // scan, multiRead and multiTake return their matches as the fields of one Tuple, so
    // numberOfFields is the count: 3 for key "b", leaving the "c" tuple.
    assertEquals(3, ts.scan(keyTemplate("b")).numberOfFields());
    assertEquals(3, ts.multiRead(keyTemplate("b")).numberOfFields());
    // The empty template matches every tuple, so countN(new Tuple()) counts the whole space.
    assertEquals(4, ts.countN(new Tuple()));
    assertEquals(3, ts.multiTake(keyTemplate("b")).numberOfFields());
    assertEquals(0, ts.countN(keyTemplate("b")));
    // Given plain values, write builds the tuple itself, so keyTemplate("d") matches both tuples.
    ts.write("d", 5);
    ts.write("d", 6);
    assertEquals(2, ts.delete(keyTemplate("d")));
    ts.write("e");
    // Left are "c" from multiWrite and "e", since the "b" tuples were taken and the "d" tuples
    // deleted, so deleteAll reports 2.
    assertEquals(2, ts.deleteAll());
    assertEquals(0, ts.countN(new Tuple()));
  }

  @Test
  void byId() throws Exception {
    TupleSpace ts = emptySpace("ClientById");
    TupleID a = ts.write(new Tuple("id", 1));
    TupleID b = ts.write(new Tuple("id", 2));
    TupleID c = ts.write(new Tuple("id", 3));
    // readTupleById leaves the tuple in place and takeTupleById removes it, hence the null read of
    // b afterward.
    assertEquals(1, ts.readTupleById(a).getField(1).getValue());
    assertEquals(2, ts.takeTupleById(b).getField(1).getValue());
    assertNull(ts.readTupleById(b));
    ts.deleteTupleById(c);
    // Only a is left, after b was taken and c deleted.
    assertEquals(1, ts.countN(new Tuple()));
  }

  @Test
  void subclassableTemplates() throws Exception {
    TupleSpace ts = emptySpace("ClientSubclass");
    ts.write(new Job("job", 1));
    ts.write(new Tuple("job", 2));
    // A Job template matches only tuples of class Job or a subclass, so scan finds the Job and not
    // the plain Tuple with the same fields.
    Job template = new Job("job", new Field(Integer.class));
    Tuple found = ts.scan(template);
    assertEquals(1, found.numberOfFields());
    // Each result field holds a matched tuple as its value, and it comes back still a Job.
    SuperTuple read = (SuperTuple) found.getField(0).getValue();
    assertTrue(read instanceof Job);
    assertEquals(1, read.getField(1).getValue());
    // A plain Tuple template does not match the Job, so read can only return the plain tuple with
    // 2.
    assertEquals(2, ts.read(keyTemplate("job")).getField(1).getValue());
    assertEquals(1, ts.countN(template));
    assertTrue(ts.multiTake(template).getField(0).getValue() instanceof Job);
    assertEquals(0, ts.countN(template));
  }

  @Test
  void waitToTakeBlocksUntilAnotherClientWrites() throws Exception {
    TupleSpace reader = emptySpace("ClientWait");
    // A second client with its own connection, as the next line asserts, so the write comes from
    // elsewhere than the waiting reader.
    TupleSpace writer = new TupleSpace("ClientWait", "localhost", port, null, null, "writer", "pw");
    assertNotSame(reader.getTSCmd(), writer.getTSCmd());
    Tuple template = new Tuple("w", new Field(String.class));

    BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    Thread taker = new Thread(() -> {
      try {
        // waitToTake blocks until a match exists. Its result or exception goes into the queue so
        // the test thread can wait with a timeout.
        got.add(reader.waitToTake(template));
      } catch (TupleSpaceException e) {
        got.add(e);
      }
    });
    taker.start();
    // No result within half a second shows that the taker is still blocked on the empty space.
    assertNull(got.poll(500, TimeUnit.MILLISECONDS));
    // the parked wait does not hold up other commands on its connection
    assertEquals(0, reader.countN(template));
    writer.write("w", "first");
    // The write wakes the taker, which removes the tuple, so the writer then counts 0.
    assertEquals("first", ((Tuple) got.poll(10, TimeUnit.SECONDS)).getField(1).getValue());
    assertEquals(0, writer.countN(template));
  }

  @Test
  void transactionAbortUndoesAndCommitKeeps() throws Exception {
    TupleSpace a = emptySpace("ClientTransA");
    TupleSpace b = emptySpace("ClientTransB");
    Transaction trans = new Transaction();
    // b joins after beginTrans, and its write is still undone by abortTrans along with a's.
    trans.addTupleSpace(a);
    trans.beginTrans();
    a.write("t", 1);
    trans.addTupleSpace(b);
    b.write("t", 2);
    trans.abortTrans();
    assertEquals(0, a.countN(new Tuple()) + b.countN(new Tuple()));
    // The same Transaction object is begun again after the abort.
    trans.beginTrans();
    a.write("t", 3);
    b.write("t", 4);
    trans.commitTrans();
    assertEquals(1, a.countN(new Tuple()));
    assertEquals(1, b.countN(new Tuple()));
  }

  /** take in a transaction; the deadlock victim aborts its transaction, as callers do */
  private static String takeInTransaction(TupleSpace ts, Transaction trans, String key) {
    try {
      // String.valueOf turns a null result into "null" as well, so every outcome becomes a string
      // for the queue.
      return String.valueOf(ts.take(new Tuple(key)));
    } catch (TransactionDeadlockException e) {
      try {
        trans.abortTrans();
      } catch (TupleSpaceException ignored) {
      }
      return "deadlock";
    } catch (TupleSpaceException e) {
      return e.toString();
    }
  }

  @Test
  void crossedTakesOfTwoTransactionsGiveOneDeadlockException() throws Exception {
    TupleSpace s0 = emptySpace("ClientDeadlock");
    TupleSpace s1 = new TupleSpace("ClientDeadlock", "localhost", port);
    Transaction t0 = new Transaction();
    t0.addTupleSpace(s0);
    t0.beginTrans();
    Transaction t1 = new Transaction();
    t1.addTupleSpace(s1);
    t1.beginTrans();
    // Each tuple is written under a different transaction. Each thread then takes the tuple
    // written under the other transaction, which crosses the two waits.
    s0.write("w0");
    s1.write("w1");
    BlockingQueue<String> results = new LinkedBlockingQueue<>();
    new Thread(() -> results.add(takeInTransaction(s0, t0, "w1"))).start();
    new Thread(() -> results.add(takeInTransaction(s1, t1, "w0"))).start();
    // The polls bound the wait to 30 s each. A null from a poll counts as no deadlock in the sum
    // below.
    String first = results.poll(30, TimeUnit.SECONDS);
    String second = results.poll(30, TimeUnit.SECONDS);
    // Both transactions are aborted here whatever the threads did, so nothing written under them
    // stays behind.
    t0.abortTrans();
    t1.abortTrans();
    // Exactly one of the two takes must report the deadlock.
    assertEquals(1, ("deadlock".equals(first) ? 1 : 0) + ("deadlock".equals(second) ? 1 : 0),
        first + " / " + second);
  }

  @Test
  void eventsAndDeRegister() throws Exception {
    TupleSpace ts = emptySpace("ClientEvents");
    BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    // The callback gets the event name, space name, sequence number, tuple and an exception flag,
    // and keeps the event, number and tuple.
    Callback cb = (event, tsName, seq, tuple, isException) -> {
      calls.add(new Object[] {event, seq, tuple});
      return false;
    };
    // eventRegister returns the number that comes back as seq in the callback and that
    // eventDeRegister takes.
    int write = ts.eventRegister("Write", new Tuple("ev", new Field(String.class)), cb);
    int delete = ts.eventRegister("Delete", new Tuple(), cb);

    // "other" has one field and fails the two-field template, so only the next write fires the
    // Write callback.
    ts.write("other");
    ts.write("ev", "one");
    Object[] call = calls.poll(10, TimeUnit.SECONDS);
    assertEquals("Write", call[0]);
    assertEquals(write, call[1]);
    assertEquals("one", ((SuperTuple) call[2]).getField(1).getValue());
    // The take fires the Delete registration, whose empty template matches any tuple.
    ts.take(new Tuple("ev", new Field(String.class)));
    call = calls.poll(10, TimeUnit.SECONDS);
    assertEquals("Delete", call[0]);
    assertEquals(delete, call[1]);

    ts.eventDeRegister(write);
    ts.write("ev", "two");
    ts.take(new Tuple("ev", new Field(String.class)));
    // With the Write registration gone, the only event for "two" is the Delete from its take.
    assertEquals("Delete", calls.poll(10, TimeUnit.SECONDS)[0]);

    ts.eventDeRegister(0);
    ts.write("ev", "three");
    ts.take(new Tuple("ev", new Field(String.class)));
    assertNull(calls.poll(1, TimeUnit.SECONDS));
  }

  @Test
  void cleanupClosesAndTheSpaceConnectsAgain() throws Exception {
    TupleSpace ts = emptySpace("ClientCleanup");
    ts.write("kept");
    TSCmd before = ts.getTSCmd();
    // cleanup closes the connection to that server and port. The same TupleSpace opens a new TSCmd
    // on its next call, and the tuple written before is still on the server.
    TupleSpace.cleanup(ts.getServerID(), ts.getPort());
    assertFalse(before.isOpen());
    assertEquals(1, ts.countN(new Tuple()));
    assertNotSame(before, ts.getTSCmd());
  }
}
