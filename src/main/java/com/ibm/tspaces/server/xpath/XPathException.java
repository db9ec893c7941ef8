/*
 * Checked exception carrying only a message; the processor factory throws it when loading an
 * implementation fails.
 */
package com.ibm.tspaces.server.xpath;

/**
 * Generic XPath Exception
 */
public class XPathException extends Exception
{
    public XPathException(String msg)
    {
	super(msg);
    }
}
