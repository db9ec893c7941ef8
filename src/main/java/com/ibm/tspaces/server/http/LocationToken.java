/*
 * Stores a Location line's value via HeaderToken.parse(), as type 11.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Location header. */
class LocationToken extends HeaderToken {
	LocationToken(String line, StringTokenizer st) {
		super(11, "Location", line, st);
		parse();
	}
}
