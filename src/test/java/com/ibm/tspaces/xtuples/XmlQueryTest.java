/*
 * Each test seeds its own named space on the shared test server with two tuples: an order document
 * and a note document, both holding an item of kind pen. XMLQuery and XPathField templates are
 * then read or scanned against them through the TupleSpace client, and each test checks both a
 * match and a miss. Only the order holds the book item Devlin, which lets a match be traced to one
 * tuple.
 */
package com.ibm.tspaces.xtuples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.XPathField;
import com.ibm.tspaces.query.XMLQuery;
import com.ibm.tspaces.server.ServerFixture;

import org.junit.jupiter.api.Test;

/**
 * Tuples holding an XMLField, selected by an XMLQuery and by an XPathField template,
 * through the TupleSpace client and an in-process server.
 */
class XmlQueryTest {

  private static final String ORDER =
      "<order id='7'><item kind='book'>Devlin</item><item kind='pen'>Blue</item></order>";

  /**
   * deleteAll runs first so tuples left by an earlier run under the same space name do not change
   * the matches or the count.
   */
  private static TupleSpace space(String name) throws Exception {
    TupleSpace ts = new TupleSpace(name, "localhost", ServerFixture.port());
    ts.deleteAll();
    ts.write(new Tuple("order", new XMLField(ORDER)));
    ts.write(new Tuple("note", new XMLField("<note><item kind='pen'>Red</item></note>")));
    return ts;
  }

  @Test
  void xmlQueryFindsTheTupleOfTheDocument() throws Exception {
    TupleSpace ts = space("XmlQuery");
    SuperTuple found = ts.read(new Tuple(new XMLQuery("/order/item[@kind='book']='Devlin'")));
    assertNotNull(found);
    assertEquals("order", found.getField(0).getValue());
    // Both documents have an item of kind pen, so the scan result is expected to hold two fields,
    // one per matching tuple.
    assertEquals(2, ts.scan(new Tuple(new XMLQuery("//item[@kind='pen']"))).numberOfFields());
    // The note's only item is Red, so a query for Devlin under note must find nothing.
    assertNull(ts.read(new Tuple(new XMLQuery("/note/item='Devlin'"))));
  }

  @Test
  void xpathFieldTemplateMatchesTheDocument() throws Exception {
    TupleSpace ts = space("XmlXPath");
    // The first field is a String formal that matches any tag, so only the XPath field decides
    // which tuple is read.
    SuperTuple found = ts.read(new Tuple(new Field(String.class), new XPathField("/order/item[@kind='pen']")));
    assertNotNull(found);
    assertEquals("order", found.getField(0).getValue());
    // The order has items of kind book and pen but none of kind cup, so this read must come back
    // empty.
    assertNull(ts.read(new Tuple(new Field(String.class), new XPathField("/order/item[@kind='cup']"))));
  }
}
