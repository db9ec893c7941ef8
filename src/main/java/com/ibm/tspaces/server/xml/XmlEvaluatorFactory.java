/*
 * Lazily builds one shared XmlEvaluatorImpl on the first getInstance call; synchronization stops
 * concurrent first calls from building two.
 */
package com.ibm.tspaces.server.xml;

import com.ibm.tspaces.server.xpath.XPathException;

public class XmlEvaluatorFactory {
	static XmlEvaluator singleton = null;
	public static synchronized XmlEvaluator getInstance () throws XPathException {
		if (singleton == null) {
			singleton = new XmlEvaluatorImpl ();
		}
		return singleton;
	}
}
