/*
 * Stores an Expires line's value via HeaderToken.parse(), as type 7.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Expires header. */
class ExpiresToken extends HeaderToken {
	ExpiresToken(String line, StringTokenizer st) {
		super(7, "Expires", line, st);
		parse();
	}
}
