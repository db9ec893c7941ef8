package com.ibm.tspaces.server.xpath;

import org.w3c.dom.Document;

/**
 * Implementations are created reflectively by XPathProcessorFactory, so each needs a public
 * no-argument constructor.
 */
public interface XPathProcessor 
{
   /** Return true if the XPath expression matches the XML document.
       The "xpath" parameter should be of form:
       <code>/path-name[predicate]</code>.
       Use the normal XPath syntax. The "doc" parameter is the XML document
       object. */

    boolean matches( Document doc, String xpath );
}
