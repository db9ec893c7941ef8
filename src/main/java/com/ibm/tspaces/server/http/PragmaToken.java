package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Pragma header. */
class PragmaToken extends HeaderToken {
	PragmaToken(String line, StringTokenizer st) {
		// The type id and name are fixed. parse() then fills value.
		super(13, "Pragma", line, st);
		parse();
	}
}
