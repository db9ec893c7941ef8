/*
 * Holds a WWW-Authenticate header for a response; parse reads nothing, so the challenge stays
 * empty until setchallenge is called.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class WWWAuthenticateToken extends Token {
	String challenge = "";

	WWWAuthenticateToken(String line, StringTokenizer st) {
		super(17, "WWW-Authenticate", line, st);
		parse();
	}

	void parse() {
	}

	// WWWAuthenticateToken would be on the response.
	void setchallenge(String challenge) {
		this.challenge = challenge;
	}

	String getChallenge() {
		return challenge;
	}

	public String toString() {
		return getTokenString() + ": " + challenge;
	}
}
