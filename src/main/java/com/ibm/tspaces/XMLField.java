package com.ibm.tspaces;

/**
 * An XMLField holds an XML document as a String.  A tuple with an
 * XMLField is marked as holding XML (SuperTuple.getFieldType() bit 1);
 * the server then also keeps the elements of the document, so that an
 * XPathField or an XMLQuery can select the tuple by the document's content.
 *
 * @see com.ibm.tspaces.XPathField
 * @see com.ibm.tspaces.query.XMLQuery
 */
public class XMLField extends Field
{
   /**
    * An XMLField is serialized with its tuple, so this id must match wherever the tuple is read
    * back.
    */
   static final long serialVersionUID = -3468811357270093713L;

   /**
    * @param xml the XML document
    */
   public XMLField(String xml)
      throws TupleSpaceException
   {
      // The document is kept as the field's String value.
      super(xml);
   }
}
