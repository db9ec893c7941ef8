/*
 * Stores a Host line's value via HeaderToken.parse(), as type 25.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Host header. */
class HostToken extends HeaderToken {
	HostToken(String line, StringTokenizer st) {
		super(25, "Host", line, st);
		parse();
	}
}
