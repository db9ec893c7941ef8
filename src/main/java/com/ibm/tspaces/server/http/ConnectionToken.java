/*
 * Stores a Connection line's value via HeaderToken.parse(), as type 24.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Connection header. */
class ConnectionToken extends HeaderToken {
	ConnectionToken(String line, StringTokenizer st) {
		super(24, "Connection", line, st);
		parse();
	}
}
