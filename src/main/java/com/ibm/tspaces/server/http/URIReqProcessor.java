package com.ibm.tspaces.server.http;

import java.io.PrintStream;
import java.net.InetAddress;

/**
 * Answers the requests for the URIs it is registered for. Each method writes the whole reply to
 * out and returns whether the connection should serve another request.
 */
public interface URIReqProcessor {
	/**
	 * The whole reply must be written to out before returning. Returning false ends the connection
	 * after this reply.
	 */
	boolean processGET(PrintStream out, String uri, HTTPMessage msg, InetAddress client);

	boolean processPOST(PrintStream out, String uri, HTTPMessage msg, InetAddress client);

	boolean processHEAD(PrintStream out, String uri, HTTPMessage msg, InetAddress client);

	boolean processOther(PrintStream out, String uri, HTTPMessage msg, InetAddress client);
}
