/*
 * Checks two ways of running work on ThreadPool. The first test queues twenty tasks on a SubPool,
 * counts how many run at once and records the order they finish in. The second blocks a task in a
 * long sleep, aborts it through the pool once it has started, and waits for the notifier to report
 * its status. Latches join the test thread to the pool threads, each with a ten-second bound.
 */
package com.ibm.tspaces.server.util.threadp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

  @Test
  void subPoolOfOneRunsTasksOneAtATimeInOrder() throws Exception {
    ThreadPool pool = new ThreadPool();
    // SubPool is an inner class, so it is built through pool.new; with the argument 1L the test
    // expects at most one of its tasks running at a time.
    ThreadPool.SubPool sub = pool.new SubPool(1L);
    List<Integer> order = Collections.synchronizedList(new ArrayList<>());
    AtomicInteger active = new AtomicInteger();
    AtomicInteger maxActive = new AtomicInteger();
    CountDownLatch done = new CountDownLatch(20);
    for (int i = 0; i < 20; i++) {
      final int n = i;
      sub.asyncExecute(() -> {
        // maxActive keeps the highest number of tasks seen running together; more than one would
        // break the assertion below.
        maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
        try {
          // The short sleep widens the window in which a second task could overlap this one.
          Thread.sleep(2);
        } catch (InterruptedException e) {
        }
        order.add(n);
        active.decrementAndGet();
        done.countDown();
      });
    }
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals(1, maxActive.get());
    for (int i = 0; i < 20; i++) {
      assertEquals(i, order.get(i));
    }
  }

  @Test
  void abortInterruptsTheRunningTaskAndNotifiesFailure() throws Exception {
    ThreadPool pool = new ThreadPool();
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch notified = new CountDownLatch(1);
    // A one-cell array lets the lambda write the status; it starts true, so only a false passed to
    // the notifier satisfies the last assertion.
    boolean[] status = {true};
    Runnable task = () -> {
      started.countDown();
      try {
        Thread.sleep(30000);
      } catch (InterruptedException e) {
        // The interrupt from the abort becomes an exception out of run, which the test expects the
        // pool to report as ok being false.
        throw new IllegalStateException("interrupted");
      }
    };
    pool.executeAndNotify(task, (obj, ok) -> {
      status[0] = ok;
      notified.countDown();
    });
    // Waiting for started makes sure the task is already running, not still queued, when it is
    // aborted.
    assertTrue(started.await(10, TimeUnit.SECONDS));
    pool.abortAndInterruptTask(task);
    assertTrue(notified.await(10, TimeUnit.SECONDS));
    assertEquals(false, status[0]);
  }
}
