/*
 * Stores a UA-OS line's value via HeaderToken.parse(), as type 31.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The UA-OS header. */
class UAOSToken extends HeaderToken {
	UAOSToken(String line, StringTokenizer st) {
		super(31, "UA-OS", line, st);
		parse();
	}
}
