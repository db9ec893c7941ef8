package com.ibm.tspaces;

import com.ibm.tspaces.server.xml.XmlEvaluatorFactory;

import java.io.Serializable;

/**
 * An XPathField uses an xpath expression to query an XMLField 
 */
public class XPathField extends Field
{
   public XPathField(String xpathExpression) 
      throws TupleSpaceException
   {
      super(xpathExpression);
   }

   public XPathField(String name, String xpathExpression) 
      throws TupleSpaceException
   {
      super(name, xpathExpression);
   }
   
   public XPathField(XPathField f)
   {
      super(f);
   }

   public boolean matches(Field field)
   {
      // Only XMLField targets can match; any other field kind, including null, returns false.
      if (!(field instanceof XMLField)) return false; // can only query XMLFields
      
      // A formal XPathField never matches, so it cannot act as a type wildcard.
      if (isFormal()) return false; // this field must not be a template

      Serializable value = field.getValue();
      if (value instanceof String)
      {
         String xmlString = (String)value;

         try 
         {
            return XmlEvaluatorFactory.getInstance().matches(xmlString, this);
         } 
         catch (Exception e)
         {
            // Any evaluation failure, such as malformed XML or a bad expression, counts as no
            // match instead of propagating.
            return false;
         }
      }

      return false;
   }
}
