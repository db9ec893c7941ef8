/*
 * Tests XML strings against XPath expressions, parsing each string through a DOMCache so that
 * repeated matches on the same text reuse its Document. The add and remove calls let callers
 * manage cache entries ahead of matching.
 */
package com.ibm.tspaces.server.xml;

import com.ibm.tspaces.XPathField;
import com.ibm.tspaces.server.xpath.XPathException;
import com.ibm.tspaces.server.xpath.XPathProcessor;
import com.ibm.tspaces.server.xpath.XPathProcessorFactory;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class XmlEvaluatorImpl implements XmlEvaluator {
	XPathProcessor xpathProc = XPathProcessorFactory.newInstance();
	DOMCache domCache = new DOMCache();
	
	public XmlEvaluatorImpl () throws XPathException {}

	public void addToDOMCache(String xmlString) throws IOException, SAXException,
			ParserConfigurationException {
		domCache.add(xmlString);
	}
	
	public void removeFromDOMCache(String xmlString) throws IOException,
			SAXException, ParserConfigurationException {
		domCache.removeEntry(xmlString);
	}
	
	public boolean matches (String xmlString, XPathField field) 
	throws IOException, SAXException, ParserConfigurationException {
		Document doc = domCache.getDocument(xmlString);
		if (doc == null) {
			return false;
		}
		// The field's value is cast to String, so a non-string value throws ClassCastException; a
		// null value makes the result false without consulting the processor.
		String xpath = (String) field.getValue();
		if (xpath == null) {
			return false;
		}
		return xpathProc.matches(doc, xpath);
	}
}
