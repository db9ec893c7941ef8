package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * Holds the raw value of an Accept header line.
 */
class AcceptToken extends Token {

	/**
	 * arg is the complete echoing of everything following the word Accept:. If
	 * the client sales: Accept: text/plain, text/html then arg gets set to
	 * "text/plain, text/html" parsing need is expected to be minor.
	 */
	protected String arg = "";

	AcceptToken(String line, StringTokenizer st) {
		super(26, "Accept", line, st);
		parse();
	}

	// word Accept: has already been seen. arg will be rest of line, including
	// delimiters.
	void parse() {
		while (st.hasMoreTokens()) {
			// Tokens are joined with no separator, so the delimiters the tokenizer strips are
			// lost; "text/plain, text/html" comes back without its spaces.
			arg += st.nextToken();
		}
	}

	String getArg() {
		return arg;
	}

	public String toString() {
		return getTokenString() + ": " + arg;
	}
}
