/*
 * Writes a tuple with awkward strings, numbers, named, formal, nested and null-valued fields, an
 * expiry and an ID into SimpleTuple text and parses it back, checking that each part survives. A
 * malformed string raises TupleSpaceException keyed INVALID_TUPLE.
 */
package com.ibm.tspaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * SimpleTuple's string form (the simple protocol's tuple text) read back.
 */
public class SimpleTupleStringTest
{
  @Test
  public void roundTrip() throws Exception
  {
    // The string holds a space and a ']', characters that also appear as structure in the text
    // form, as the bad input below shows.
    Tuple t = new Tuple("a b]c", new Integer(5), new Float(5.25f), Boolean.FALSE);
    t.add(new Field("index", "key"));
    t.add(new Field("formal", String.class));
    t.add(new Tuple("inner", new Long(7)));
    t.add(new Field("nested", new Tuple("inner")));
    t.add(new Field("none", Tuple.class, null));
    t.add(new Field("any", Tuple.class));
    t.setExpire(10000);
    t.setTupleID(new TupleID("42"));

    // The text names the tuple's class first, and toSuperTuple builds that class, so the result is
    // a plain Tuple again.
    SuperTuple back = SimpleTuple.toSuperTuple(new SimpleTuple(t).toString());

    assertSame(Tuple.class, back.getClass());
    assertEquals(t.toString(), back.toString());
    // Field positions count from 0, so after the four constructor values the "index" field is 4
    // and the formal String field is 5.
    assertEquals("index", back.getField(4).getName());
    assertTrue(back.getField(5).isFormal());
    assertEquals(t.getExpire(), back.getExpire());
    assertEquals(new TupleID("42"), back.getTupleID());
    assertTrue(back.matches(t));
  }

  @Test
  public void badStringGivesTupleSpaceException()
  {
    TupleSpaceException e = assertThrows(TupleSpaceException.class,
        () -> SimpleTuple.toSuperTuple("com.ibm.tspaces.Tuple [ NULL java.lang.Integer x ] 0"));
    assertEquals("INVALID_TUPLE", e.getKey());
  }
}
