package com.ibm.tspaces.server.http;

/**
 * A response: the status line, then the headers and an optional body added by the caller.
 * toString() ends with the last header line, so the caller prints the empty line.
 */
public class FullResponse extends HTTPMessage {

	/** a "200 OK" response */
	public FullResponse() {
		this("200");
	}

	/** a response with the given status code, e.g. "501" */
	public FullResponse(String statusCode) {
		// The status line is added as the first header, so toString begins with it.
		addHeader(new StatusToken(statusCode));
	}
}
