/*
 * Stores an If-Modified-Since line's value via HeaderToken.parse(), as type 9.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The If-Modified-Since header. */
class IfModifiedSinceToken extends HeaderToken {
	IfModifiedSinceToken(String line, StringTokenizer st) {
		super(9, "If-Modified-Since", line, st);
		parse();
	}
}
