/*
 * Four JUnit checks of the server's small utilities, each building its own object with no state
 * shared between them. The Deque is walked with iterators, XMLUtil turns parsed XML back into
 * text, Configuration reads an ini-style stream, and a full Queue is given a blocked put that
 * another thread interrupts.
 */
package com.ibm.tspaces.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** Small utility classes of the server: Deque, XMLUtil, Configuration, Queue. */
class ServerUtilTest {

  @Test
  void dequeWalkFromBeginToEndMeetsEveryCell() {
    Deque d = new Deque();
    // The same String inserted twice, plus a null cell, checks that the walk counts cells rather
    // than distinct values: four inserts must give four steps.
    String shared = "s";
    d.insert(shared);
    d.insert(null);
    d.insert(shared);
    d.insert("last");
    int n = 0;
    // The loop stops on equals with end(), so a walk that skipped or repeated a cell would give a
    // count other than 4.
    for (ForwardIterator it = d.begin(); !it.equals(d.end()); it.increment())
      n++;
    assertEquals(4, n);
  }

  @Test
  void nodeStringOfAnElementWithACommentChild() throws Exception {
    org.w3c.dom.Document doc = XMLUtil.createDocument("<a><!--c--><b x=\"1\">hi</b></a>");
    String s = XMLUtil.getNodeString(doc.getDocumentElement());
    // The comment child before b is expected to leave nothing in the tail, and a newline is
    // expected between the opening tag and its text.
    assertTrue(s.endsWith("<b x=\"1\">\nhi</b>"), s);
  }

  @Test
  void bareAttributeWithCapitalsIsFoundByItsName() throws Exception {
    // A key line with no value under a section header is expected to read back as the empty
    // string, looked up with its capitals as written.
    Configuration c = new Configuration(new DataInputStream(
        new ByteArrayInputStream("[Server]\nDebugMode\n".getBytes())));
    assertEquals("", c.getValue("Server", "DebugMode"));
  }

  @Test
  void interruptedPutOnAFullQueueKeepsTheInterrupt() throws Exception {
    // Capacity 1 and one put fill the queue, so the producer's put has to wait until it is
    // interrupted.
    Queue q = new Queue(1);
    q.put("a");
    AtomicBoolean interrupted = new AtomicBoolean();
    Thread producer = new Thread(() -> {
      q.put("b");
      interrupted.set(Thread.currentThread().isInterrupted());
    });
    producer.start();
    // The sleep gives the producer time to block in put before the interrupt; the test then
    // expects put to return with the thread's interrupt flag still set.
    Thread.sleep(200);
    producer.interrupt();
    producer.join(5000);
    assertTrue(interrupted.get());
  }
}
