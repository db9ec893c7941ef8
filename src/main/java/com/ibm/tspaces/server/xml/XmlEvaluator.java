/*
 * Contract for testing XML text against an XPath field, plus calls that preload or drop the parsed
 * form of a given XML string.
 */
package com.ibm.tspaces.server.xml;

import com.ibm.tspaces.XPathField;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface XmlEvaluator {

	void addToDOMCache(String xmlString) throws IOException, SAXException,
			ParserConfigurationException;

	void removeFromDOMCache(String xmlString) throws IOException,
			SAXException, ParserConfigurationException;

	boolean matches (String xmlString, XPathField field)
		   throws IOException, SAXException, ParserConfigurationException;
}
