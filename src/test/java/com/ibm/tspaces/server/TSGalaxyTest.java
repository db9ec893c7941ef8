/*
 * Checks, against the shared in-process server that ServerFixture provides, that the Galaxy
 * space's multiRead lists each space while it lives and that the Galaxy refuses an added factory.
 * The helper listed scans every entry of that listing and matches a space by its first field.
 */
package com.ibm.tspaces.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Enumeration;

import org.junit.jupiter.api.Test;

/**
 * The Galaxy space lists the spaces (as ReadGalaxy reads it) and keeps its own factory.
 */
class TSGalaxyTest {

  private static String host() {
    return "localhost:" + ServerFixture.port();
  }

  /**
   * Matches an entry by the name in field 0, then returns true only if field 3 of that entry holds
   * a TS object. When no entry has the name, it returns false.
   */
  private static boolean listed(String name) throws TupleSpaceException {
    // An empty template given to multiRead matches every tuple of the Galaxy, so each field of the
    // result wraps one entry tuple.
    Tuple all = new TupleSpace("Galaxy", host()).multiRead(new Tuple());
    Enumeration e = all.fields();
    while (e.hasMoreElements()) {
      SuperTuple entry = (SuperTuple) ((Field) e.nextElement()).getValue();
      if (name.equals(entry.getField(0).getValue())) {
        return entry.getField(3).getValue() instanceof TS;
      }
    }
    return false;
  }

  @Test
  void galaxyListsSpacesUntilDestroyed() throws Exception {
    TupleSpace ts = new TupleSpace("galaxyListed", host());
    assertTrue(listed("galaxyListed"));
    // After destroy, the space must be gone both from the Galaxy listing and from exists.
    ts.destroy();
    assertFalse(listed("galaxyListed"));
    assertFalse(TupleSpace.exists("galaxyListed", host()));
  }

  @Test
  void noFactoryCanBePutInFrontOfTheGalaxy() throws Exception {
    TupleSpace galaxy = new TupleSpace("Galaxy", host());
    assertThrows(TupleSpaceException.class,
        () -> galaxy.addFactory(TSFExtendable.class.getName()));
  }
}
