/*
 * Represents a User-Agent header: the constructor passes the line and tokenizer to HeaderToken,
 * then parses them immediately.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The User-Agent header. */
class UserAgentToken extends HeaderToken {
	UserAgentToken(String line, StringTokenizer st) {
		super(16, "User-Agent", line, st);
		parse();
	}
}
