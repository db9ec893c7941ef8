/*
 * Stores a Server line's value via HeaderToken.parse(), as type 15.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Server header. */
class ServerToken extends HeaderToken {
	ServerToken(String line, StringTokenizer st) {
		super(15, "Server", line, st);
		parse();
	}
}
