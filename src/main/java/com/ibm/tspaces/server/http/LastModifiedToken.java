/*
 * Stores a Last-Modified line's value via HeaderToken.parse(), as type 10.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Last-Modified header. */
class LastModifiedToken extends HeaderToken {
	LastModifiedToken(String line, StringTokenizer st) {
		super(10, "Last-Modified", line, st);
		parse();
	}
}
