package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Authorization header; its value is the credentials of the client. */
class AuthorizationToken extends HeaderToken {
	AuthorizationToken(String line, StringTokenizer st) {
		super(2, "Authorization", line, st);
		parse();
	}

	String getCredentials() {
		// The text after the first ':', trimmed, or "" if the line had no ':'.
		return value;
	}
}
