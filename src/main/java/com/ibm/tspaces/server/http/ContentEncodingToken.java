/*
 * Stores a Content-Encoding line's value via HeaderToken.parse(), as token type 3.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Content-Encoding header. */
class ContentEncodingToken extends HeaderToken {
	ContentEncodingToken(String line, StringTokenizer st) {
		super(3, "Content-Encoding", line, st);
		parse();
	}
}
