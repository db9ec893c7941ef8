package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The empty line that ends the headers. */
class EmptyLineToken extends Token {
	EmptyLineToken(String line, StringTokenizer st) {
		// The type id and name are fixed. This line carries no value.
		super(33, "", line, st);
		parse();
	}

	/**
	 * There is nothing to read from the empty line.
	 */
	void parse() {
	}
}
