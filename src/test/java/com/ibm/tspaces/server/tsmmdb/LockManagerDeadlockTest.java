package com.ibm.tspaces.server.tsmmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.server.TransactionRecord;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Two transactions that lock crosswise: the one whose request closes the
 * cycle gets LMAbortedException, and the other one gets its lock once the
 * victim is aborted.
 */
class LockManagerDeadlockTest {

  @Test
  void crossingRequestIsVictimAndOtherProceedsAfterAbort() throws Exception {
    TransactionManager tm = new TransactionManager();
    TSReference.setRef(tm);
    LockManager lm = new LockManager();
    TSReference.setRef(lm);
    Object db = new Object(); // stands for the database the callers hold
    tm.beginTrans("t1");
    TransactionRecord t2 = tm.beginTrans("t2");
    synchronized (db) {
      assertTrue(lm.lock("t1", "space/1", "space", null, 2, db));
      assertTrue(lm.lock("t2", "space/2", "space", null, 2, db));
    }

    Thread t1Waits = new Thread(() -> {
      synchronized (db) {
        try {
          lm.lock("t1", "space/2", "space", null, 2, db);
        } catch (LMAbortedException e) {
          // the assertion below fails
        }
      }
    });
    t1Waits.start();
    for (int i = 0; i < 500 && t1Waits.getState() != Thread.State.TIMED_WAITING; i++)
      Thread.sleep(10);
    assertEquals(Thread.State.TIMED_WAITING, t1Waits.getState());

    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
      synchronized (db) {
        assertThrows(LMAbortedException.class,
          () -> lm.lock("t2", "space/1", "space", null, 2, db));
      }
    });
    assertTrue(tm.abortTrans(t2) > 0);
    t1Waits.join(5000);
    assertEquals(2, lm.getLockMode("t1", "space/2"));
    assertEquals(0, lm.getLockMode("t2", "space/1"));
  }
}
