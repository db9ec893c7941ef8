package com.ibm.tspaces;

import java.util.Hashtable;

/**
 * One element of an XML document held by an XMLField.  The server keeps
 * an XMLTuple for every element of the document of a tuple it stores; the
 * field "origTupleID" holds the id of that original tuple, so that the
 * elements of one document are found through the "origTupleID" index.
 * The fields are named:
 * <ul>
 * <li>origTupleID - String, TupleID.getID() of the original tuple;</li>
 * <li>tagName - String, the element's tag;</li>
 * <li>tagValue - String, the element's text ("" when none);</li>
 * <li>path - String, the tags from the root down to this element, e.g. "/order/item";</li>
 * <li>position - Integer, the element's number in document order, the root is 0;</li>
 * <li>parent - Integer, the position of the parent element, -1 for the root;</li>
 * <li>attributes - Hashtable, attribute name to value.</li>
 * </ul>
 */
public class XMLTuple extends SubclassableTuple
{
  /**
   * XMLTuples are serialized like any tuple, so this id has to stay fixed for stored copies.
   */
  static final long serialVersionUID = 7251440087129913560L;

  public XMLTuple()
  {
    super();
  }

  /**
   * @param origTupleID the id of the tuple whose XMLField holds the document
   * @param tagName the tag of the element
   * @param tagValue the text of the element, or null
   * @param path the tags from the root down to the element
   * @param position the element's number in document order
   * @param parent the position of the parent element, -1 for the root
   * @param attributes attribute name to value, or null
   */
  public XMLTuple(String origTupleID, String tagName, String tagValue, String path,
                  int position, int parent, Hashtable attributes)
    throws TupleSpaceException
  {
    super();
    add(new Field("origTupleID", origTupleID));
    add(new Field("tagName", tagName));
    // Null text is stored as "" and null attributes as an empty Hashtable, so getTagValue and
    // getAttributes return non-null for tuples built here.
    add(new Field("tagValue", tagValue == null ? "" : tagValue));
    add(new Field("path", path));
    // Stored boxed; getPosition and getParent unbox them. The root has position 0 and parent -1.
    add(new Field("position", Integer.valueOf(position)));
    add(new Field("parent", Integer.valueOf(parent)));
    add(new Field("attributes", attributes == null ? new Hashtable() : attributes));
  }

  public String getOrigTupleID() throws TupleSpaceException
  {
    // Fields are looked up by name, so the getters do not depend on the order of the adds in the
    // constructor.
    return (String)getField("origTupleID").getValue();
  }

  public String getTagName() throws TupleSpaceException
  {
    return (String)getField("tagName").getValue();
  }

  public String getTagValue() throws TupleSpaceException
  {
    return (String)getField("tagValue").getValue();
  }

  public String getPath() throws TupleSpaceException
  {
    return (String)getField("path").getValue();
  }

  public int getPosition() throws TupleSpaceException
  {
    return ((Integer)getField("position").getValue()).intValue();
  }

  public int getParent() throws TupleSpaceException
  {
    return ((Integer)getField("parent").getValue()).intValue();
  }

  public Hashtable getAttributes() throws TupleSpaceException
  {
    return (Hashtable)getField("attributes").getValue();
  }
}
