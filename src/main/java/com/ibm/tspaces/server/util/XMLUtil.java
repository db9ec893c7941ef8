/*
 * Parses XML into DOM documents and hands out SAX parsers from two JAXP factories that are built
 * once when the class loads, and renders DOM subtrees back into tag text. The static block creates
 * each factory and turns off external entity and DTD loading. If the DOM factory cannot be
 * created, a notice goes to standard error and the field is set to null, so isXMLSupported reports
 * false. Each parse or parser request takes a fresh builder or parser from the shared factory
 * while holding that factory's lock.
 */
package com.ibm.tspaces.server.util;

import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility class for making an XML document.
*/

public class XMLUtil implements TSLogTypes
{
	private static String _className = "com.ibm.tspaces.server.util.XMLUtil";
	private static TSLogger _logger = TSLogger.getLogger();
	/**
	 * Shared by every caller; null after a failed creation, which createDocument checks before
	 * use.
	 */
	static DocumentBuilderFactory factory;
	static SAXParserFactory saxFactory;


	static {
		try
		{
			factory = DocumentBuilderFactory.newInstance();
			// Keep external entities and DTDs from being fetched while parsing
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception featureEx)
			{
			}
		}
		catch (Exception e)
		{
			if (TSLogger.traceOn)
			{
				_logger.exception(20992L,
					_className, "run", e);
				System.err.println("Unable to create doc builder factory:");
			}
			else
				System.err.println("XML support is not active.");

			factory = null;
		}

		// Unlike the DOM branch, a failure here only prints a notice; isXMLSupported looks at the
		// DOM factory alone.
		try
		{
			saxFactory = SAXParserFactory.newInstance();
			// Keep external entities and DTDs from being fetched while parsing
			try
			{
				saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception featureEx)
			{
			}
		}
		catch (Exception e)
		{
			if (TSLogger.traceOn)
			{
				_logger.exception(20992L,
					_className, "run", e);
				System.err.println("XML support is not active. Unable to create JAXP SAX factory ");
			}
			else
				System.err.println("XML support is not active.");
		}
	}

	public static boolean isXMLSupported()
	{
		return factory != null;
	}

	public static Document createDocument(InputSource in) throws IOException,
			SAXException, ParserConfigurationException {
		if (!isXMLSupported())
			throw new IllegalStateException("XML parsing not supported - factory not initialized");

		DocumentBuilder docBuilder = null;

		// JAXP factories need not be thread-safe, so builder creation is serialized on the shared
		// factory; the builder belongs to this call alone and parses outside the lock.
		synchronized (factory)
		{
			docBuilder = factory.newDocumentBuilder();
		}

		if (docBuilder == null)
			throw new IllegalStateException("Null DocumentBuilder produced");

		return docBuilder.parse(in);
	}

	public static Document createDocument(String xmlString) throws IOException,
			SAXException, ParserConfigurationException {
		// The reader is closed in finally even when parsing throws, and close errors are ignored.
		Reader stringReader = null;
		try {
			stringReader = new StringReader(xmlString);
			return createDocument(new InputSource(stringReader));
		} finally {
			if (stringReader != null) {
				try {
					stringReader.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static SAXParser createSAXParser() throws SAXException, ParserConfigurationException
	{
		SAXParser parser = null;

		{
			synchronized (saxFactory)
			{
				parser = saxFactory.newSAXParser();
			}
		}

		return parser;
	}
	
	/**
	 * Rebuilds the markup under a node as text; a node without children yields its trimmed value,
	 * or an empty string when that value is null, as for a childless element.
	 */
	public static java.lang.String getNodeString(Node node_)
	{
	    java.lang.String nodeString = "";
	    NodeList nodeChilds = node_.getChildNodes();
	
	    if (nodeChilds.getLength() == 0)
	    {
	        java.lang.String nodeValue = node_.getNodeValue();
	        return nodeValue == null ? "" : nodeValue.trim();
	    }   
	    
	    for (int i=0; i<nodeChilds.getLength(); i++)
	    {
	        Node elementNode = nodeChilds.item(i);
	        // Any child not named #text, comments and CDATA sections included, is wrapped in start
	        // and end tags carrying its node name; text nodes are recursed into and give their
	        // trimmed value.
	        if (!elementNode.getNodeName().equals("#text")) 
	        {
	            //Display element tag
	            nodeString = nodeString + "<" + elementNode.getNodeName();
	            //Check for attributes
	            NamedNodeMap attributes = elementNode.getAttributes();	            
	            // Comments and CDATA sections have no attributes (null).
	            for (int j=0; attributes != null && j<attributes.getLength(); j++)
	            {		            	
	                Node attrNode = attributes.item(j);
	                nodeString = nodeString + " " + attrNode.getNodeName() + "=\"" + attrNode.getNodeValue() + "\"";
	            }
	            //Close element tag
	            nodeString = nodeString + ">\n";
	            //Display element body
	            nodeString = nodeString + getNodeString(elementNode);
	            //Display ending element tag
	            nodeString = nodeString + "</" + elementNode.getNodeName() + ">\n";
	        }
	        else
	        {
	            nodeString = nodeString + getNodeString(elementNode);
	        }
	    }
	
	    // For a child element a with attribute x="1" and text hi, the loop yields <a x="1">, a
	    // newline, hi, </a> and a newline; the trim drops that last newline.
	    return nodeString.trim(); // vi trenger fjerne blanks
	}

	 /**
	  * Prints whether the DOM factory was created.
	  */
	 public static void main (java.lang.String[] arguments) {
		 System.out.println(isXMLSupported());
	 }

}
