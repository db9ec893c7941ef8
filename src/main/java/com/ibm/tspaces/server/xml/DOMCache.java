/*
 * Caches parsed DOM documents keyed by their XML text on top of BasicCache, and counts lookups so
 * the hit rate can be read back.
 */
package com.ibm.tspaces.server.xml;

import com.ibm.tspaces.server.util.BasicCache;
import com.ibm.tspaces.server.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class DOMCache extends BasicCache {
	int numCacheHits = 0;
	int numRequests = 0;
	
    public DOMCache () {
    }
    
    public DOMCache (int maxNumEntries) {
        super(maxNumEntries);
    }
    
    public int getNumRequests () {
    	return numRequests;
    }
    
    public int getNumCacheHits () {
    	return numCacheHits;
    }
    
    public Document add (String xmlString) 
    throws IOException, SAXException, ParserConfigurationException {
    	Document doc = XMLUtil.createDocument(xmlString);
    	if (doc != null)
            add (xmlString, doc);
    	return doc;
    }

    /**
     * Each call counts as a request; a cached document also counts as a hit, otherwise the text is
     * parsed and stored. Three calls on one string, with the entry still cached, give 3 requests
     * and 2 hits.
     */
    public Document getDocument (String xmlString) 
    throws IOException, SAXException, ParserConfigurationException {
    	numRequests++;
    	
    	Document doc = (Document) get(xmlString);
    	
    	if (doc != null)
    	{
    		numCacheHits++;
    		return doc;
    	}
    	
    	return add(xmlString);
    }
}
