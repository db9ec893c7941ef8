/*
 * Stores a UA-color line's value via HeaderToken.parse(), as type 30.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The UA-color header. */
class UAColorToken extends HeaderToken {
	UAColorToken(String line, StringTokenizer st) {
		super(30, "UA-color", line, st);
		parse();
	}
}
