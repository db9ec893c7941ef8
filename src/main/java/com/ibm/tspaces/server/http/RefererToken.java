/*
 * Stores a Referer line's value via HeaderToken.parse(), as type 14.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Referer header. */
class RefererToken extends HeaderToken {
	RefererToken(String line, StringTokenizer st) {
		super(14, "Referer", line, st);
		parse();
	}
}
