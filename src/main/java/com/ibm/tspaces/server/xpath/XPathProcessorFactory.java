/*
 * Loads an XPathProcessor implementation by class name through reflection, with the Xalan-based
 * class as the default. Each failure to find or construct the class becomes an XPathException that
 * names the class.
 */
package com.ibm.tspaces.server.xpath;

public class XPathProcessorFactory
{
    final static String DEF_IMPL =
	"com.ibm.tspaces.server.xpath.XalanXPathProcessor";

    public static XPathProcessor newInstance() throws XPathException
    {
	return newInstance(DEF_IMPL);
    }

    public static XPathProcessor newInstance(String className)
	throws XPathException
    {
	Class processorClass = null;
	try {
	    processorClass = Class.forName(className);
	} catch (ClassNotFoundException cnfe) {
	    throw new XPathException(
		"XPathProcessor impl. class not found: " + className);
	}

	try {
	    // The class needs an accessible no-argument constructor, or one of the two catches below
	    // fires.
	    return (XPathProcessor) processorClass.newInstance();
	} catch (InstantiationException e) {
	    throw new XPathException(
		"XPathProcessor InstantiationException for class, "
		+ className + " " + e);
	} catch (IllegalAccessException e) {
	    throw new XPathException(
		"XPathProcessor IllegalAccessException for class, "
		+ className + " " + e);
	}
    }
}
