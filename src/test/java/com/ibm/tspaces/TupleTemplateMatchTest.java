package com.ibm.tspaces;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The template rule every server query rests on: template.matches(candidate)
 * through SuperTuple and Field.
 */
public class TupleTemplateMatchTest
{
  @Test
  public void formalAndActualFields() throws Exception
  {
    Tuple stored = new Tuple("key", new Integer(5), "text");

    // actual values must be equal, formal Fields match by type
    assertTrue(new Tuple("key", new Integer(5), "text").matches(stored));
    // Formal fields match any value of their type.
    assertTrue(new Tuple("key", new Field(Integer.class), new Field(String.class)).matches(stored));
    assertFalse(new Tuple("other", new Field(Integer.class), new Field(String.class)).matches(stored));
    assertFalse(new Tuple("key", new Integer(6), new Field(String.class)).matches(stored));
    // A formal String field does not match the Integer in that place.
    assertFalse(new Tuple("key", new Field(String.class), new Field(String.class)).matches(stored));

    // the number of fields must agree; the empty template matches every tuple
    assertFalse(new Tuple("key", new Field(Integer.class)).matches(stored));
    assertTrue(new Tuple().matches(stored));

    // a nested tuple is matched as a template in its turn
    Tuple outer = new Tuple("outer", new Tuple("inner", new Integer(1)));
    assertTrue(new Tuple("outer", new Tuple("inner", new Field(Integer.class))).matches(outer));
    assertFalse(new Tuple("outer", new Tuple("inner", new Field(String.class))).matches(outer));
    // A nested template does not match a String in that place.
    assertFalse(new Tuple("outer", new Tuple("inner", new Integer(1))).matches(new Tuple("outer", "text")));
  }

  @Test
  public void fieldEqualsAndFieldPS() throws Exception
  {
    // equals needs the same name and value, as hashCode does
    assertFalse(new Field("n", String.class).equals(new Field("n", "x")));
    // Without a name, an equal value still gives an unequal field.
    assertFalse(new Field("x").equals(new Field("n", "x")));

    // two actual FieldPS fields match by type and value
    assertTrue(new FieldPS("a").matches(new FieldPS("a")));
    assertFalse(new FieldPS("a").matches(new FieldPS("b")));
    // A FieldPS made from a class and then given "a" acts as the actual value "a".
    FieldPS set = new FieldPS(String.class);
    set.setValue("a");
    assertFalse(set.matches(new FieldPS("b")));
  }

  @Test
  public void subclassTemplates() throws Exception
  {
    ClassTuple classTuple = new ClassTuple("Name", "space", new byte[] {1});
    Tuple plain = new Tuple("Name", "space", new Field(byte[].class, new byte[] {1}));

    // the template's class must be the candidate's class or a superclass of it
    assertTrue(new ClassTuple("Name").matches(classTuple));
    assertTrue(new SubclassableTuple("Name", new Field(String.class), new Field(byte[].class))
               .matches(classTuple));
    // A ClassTuple template rejects a plain Tuple, even when the fields would match.
    assertFalse(new ClassTuple("Name").matches(plain));
    // A plain Tuple template rejects the ClassTuple, while a SubclassableTuple template accepts
    // it.
    assertFalse(new Tuple("Name", new Field(String.class), new Field(byte[].class)).matches(classTuple));
    assertTrue(new Tuple("Name", new Field(String.class), new Field(byte[].class)).matches(plain));
  }
}
