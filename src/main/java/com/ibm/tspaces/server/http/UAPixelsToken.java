/*
 * Stores a UA-pixels line's value via HeaderToken.parse(), as type 29.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The UA-pixels header. */
class UAPixelsToken extends HeaderToken {
	UAPixelsToken(String line, StringTokenizer st) {
		super(29, "UA-pixels", line, st);
		parse();
	}
}
