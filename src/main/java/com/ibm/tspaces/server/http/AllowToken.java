/*
 * Stores an Allow line's value via HeaderToken.parse(), as type 1.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Allow header. */
class AllowToken extends HeaderToken {
	AllowToken(String line, StringTokenizer st) {
		super(1, "Allow", line, st);
		parse();
	}
}
