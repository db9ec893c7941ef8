package com.ibm.tspaces.server.xpath;

import com.ibm.tspaces.server.TSLogger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The default XPathProcessor (XPathProcessorFactory.DEF_IMPL), on the
 * JDK's javax.xml.xpath.
 */
public class XalanXPathProcessor implements XPathProcessor
{
    private static final String _className =
	"com.ibm.tspaces.server.xpath.XalanXPathProcessor";

    /** An XPath object is not thread safe, so matches is synchronized. */
    private XPath _xpath = XPathFactory.newInstance().newXPath();

    public XalanXPathProcessor()
    {
    }

    /**
     * True if the expression selects at least one node of the document,
     * or, for an expression that gives no node set, if its value is true
     * by the XPath boolean() rules. A bad expression gives false.
     */
    public synchronized boolean matches( Document doc, String xpath )
    {
	XPathExpression expr = null;
	try {
	    // An expression that does not compile is reported only when tracing is on, and never
	    // matches.
	    expr = _xpath.compile(xpath);
	} catch (XPathExpressionException e) {
	    if (TSLogger.traceOn)
		TSLogger.getLogger().exception(8705L, _className, "matches", e);
	    return false;
	}
	try {
	    // Tried as a node set first. The JDK throws XPathExpressionException when the result
	    // cannot be converted to a node set, so control falls through to the boolean evaluation
	    // below.
	    NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	    return nodes.getLength() > 0;
	} catch (XPathExpressionException notNodeSet) {
	    // a number, string or boolean expression
	}
	try {
	    // boolean() rules apply: a nonzero number or a non-empty string is true. For example,
	    // "count(//a) > 2" is evaluated here.
	    return ((Boolean) expr.evaluate(doc, XPathConstants.BOOLEAN)).booleanValue();
	} catch (XPathExpressionException e) {
	    if (TSLogger.traceOn)
		TSLogger.getLogger().exception(8705L, _className, "matches", e);
	    return false;
	}
    }
}
