package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * The request line "METHOD uri HTTP/x.y". A GET line without the HTTP version is a simple
 * request (type 18).
 */
public class MethodToken extends Token {
	protected String uri = null;
	protected String version = null;

	MethodToken(int type, String tokenString, String line, StringTokenizer st) {
		super(type, tokenString, line, st);
		parse();
	}

	// the line is split again on blanks only, so a ':' inside the uri is kept
	void parse() {
		StringTokenizer words = new StringTokenizer(line, " \t");
		// The line must hold at least one word, or nextToken throws NoSuchElementException.
		words.nextToken(); // the method
		if (!words.hasMoreTokens()) {
			error = true;
			return;
		}
		uri = words.nextToken();
		// The third word is the version. Any further words are ignored.
		if (words.hasMoreTokens()) {
			version = words.nextToken();
		} else if (type == 19) {
			type = 18;
		}
	}

	public String getURI() {
		return uri;
	}
}
