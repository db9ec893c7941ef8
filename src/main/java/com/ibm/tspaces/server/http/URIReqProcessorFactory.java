package com.ibm.tspaces.server.http;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Finds the processor for a URI: the one registered for the longest prefix of it. A URI that no
 * prefix matches gets a processor that answers GET with "404 Not Found" and the rest with
 * "501 Not Implemented".
 */
public class URIReqProcessorFactory {
	/**
	 * Keyed by prefix. Registering the same prefix again replaces the earlier processor. A null
	 * prefix or processor makes Hashtable.put throw NullPointerException.
	 */
	protected Hashtable processors = new Hashtable();
	protected URIReqProcessor defaultProcessor = new NotFoundProcessor();

	/** let the processor answer every URI that starts with the prefix, e.g. "/filestore/" */
	public synchronized void register(String prefix, URIReqProcessor processor) {
		processors.put(prefix, processor);
	}

	/** @return the processor for the uri, never null */
	public synchronized URIReqProcessor getURIReqProcessor(String uri) {
		String best = null;
		Enumeration e = processors.keys();
		while (e.hasMoreElements()) {
			String prefix = (String) e.nextElement();
			// The longest matching prefix wins. For "/filestore/a.txt", "/filestore/" is chosen
			// over "/" because it is longer.
			if (uri.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		}
		// Never null: a URI that no prefix matches gets defaultProcessor.
		return (best == null) ? defaultProcessor : (URIReqProcessor) processors.get(best);
	}

	static class NotFoundProcessor implements URIReqProcessor {
		public boolean processGET(PrintStream out, String uri, HTTPMessage msg, InetAddress client) {
			String errmsg = "Invalid URL: " + uri;
			FullResponse fr = new FullResponse("404");
			fr.addHeader(new ContentTypeToken(new MIMEType("text", "html")));
			fr.addHeader(new ContentLengthToken(errmsg.length()));
			fr.addBody(new EntityBodyToken(errmsg));
			out.println(fr.toString());
			return false;
		}

		public boolean processPOST(PrintStream out, String uri, HTTPMessage msg, InetAddress client) {
			// POST and HEAD get the same "501 Not Implemented" as other methods. Only GET gets the
			// 404 page.
			return processOther(out, uri, msg, client);
		}

		public boolean processHEAD(PrintStream out, String uri, HTTPMessage msg, InetAddress client) {
			return processOther(out, uri, msg, client);
		}

		public boolean processOther(PrintStream out, String uri, HTTPMessage msg, InetAddress client) {
			out.println(new FullResponse("501").toString());
			return false;
		}
	}
}
