/*
 * Stores a UA-CPU line's value via HeaderToken.parse(), as type 32.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The UA-CPU header. */
class UACPUToken extends HeaderToken {
	UACPUToken(String line, StringTokenizer st) {
		super(32, "UA-CPU", line, st);
		parse();
	}
}
