/*
 * Keeps the trimmed text after the colon of an Accept-Language line, as type 28.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Accept-Language header. */
class AcceptLanguageToken extends HeaderToken {
	AcceptLanguageToken(String line, StringTokenizer st) {
		super(28, "Accept-Language", line, st);
		parse();
	}
}
