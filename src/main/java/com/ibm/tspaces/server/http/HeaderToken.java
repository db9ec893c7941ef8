package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * A header line "Name: value". The value is the text after the first ':', trimmed; a line
 * without ':' is an error.
 */
abstract class HeaderToken extends Token {
	protected String value = null;

	HeaderToken(int type, String tokenString, String line, StringTokenizer st) {
		super(type, tokenString, line, st);
	}

	void parse() {
		// Only the first ':' splits, so "Host: a:80" gives the value "a:80".
		int colon = line.indexOf(':');
		if (colon < 0) {
			error = true;
			// The value is set to "" so toString still prints "Name: ".
			value = "";
		} else {
			value = line.substring(colon + 1).trim();
		}
	}

	public String toString() {
		return getTokenString() + ": " + value;
	}
}
