/*
 * Keeps the trimmed text after the colon of an Accept-Charset line, as token type 27.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Accept-Charset header. */
class AcceptCharSetToken extends HeaderToken {
	AcceptCharSetToken(String line, StringTokenizer st) {
		super(27, "Accept-Charset", line, st);
		parse();
	}
}
