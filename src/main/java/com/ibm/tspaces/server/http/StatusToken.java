package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The status line of a response, e.g. "HTTP/1.0 200 OK". */
class StatusToken extends Token {
	protected String statusCode = null;

	StatusToken(String line, StringTokenizer st) {
		super(22, "HTTP", line, st);
		parse();
	}

	/** the status line of a response with this code */
	StatusToken(String statusCode) {
		// For example, "404" gives "HTTP/1.0 404 Not Found". An unlisted code gets an empty reason
		// after the blank.
		this("HTTP/1.0 " + statusCode + " " + reason(statusCode), null);
	}

	void parse() {
		StringTokenizer words = new StringTokenizer(line, " \t");
		// The first word is the HTTP version and is skipped.
		words.nextToken(); // the version
		if (words.hasMoreTokens()) {
			statusCode = words.nextToken();
		} else {
			error = true;
		}
	}

	static String reason(String statusCode) {
		if (statusCode.equals("200"))
			return "OK";
		if (statusCode.equals("404"))
			return "Not Found";
		if (statusCode.equals("501"))
			return "Not Implemented";
		// Codes other than 200, 404 and 501 get an empty reason phrase.
		return "";
	}
}
