package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** A line that is not understood: an unknown header or one that failed to parse. */
class ErrorToken extends Token {
	ErrorToken(String line, StringTokenizer st) {
		super(34, "Error", line, st);
		parse();
	}

	/**
	 * Nothing is parsed. toString still returns the line unchanged.
	 */
	void parse() {
	}
}
