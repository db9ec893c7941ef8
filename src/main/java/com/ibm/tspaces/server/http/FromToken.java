/*
 * Stores a From line's value via HeaderToken.parse(), as type 8.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The From header. */
class FromToken extends HeaderToken {
	FromToken(String line, StringTokenizer st) {
		super(8, "From", line, st);
		parse();
	}
}
