/*
 * Stores a Date line's value via HeaderToken.parse(), as type 6.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Date header. */
class DateToken extends HeaderToken {
	DateToken(String line, StringTokenizer st) {
		super(6, "Date", line, st);
		parse();
	}
}
