/*
 * Stores a MIME-Version line's value via HeaderToken.parse(), as token type 12.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The MIME-Version header. */
class MIMEVersionToken extends HeaderToken {
	MIMEVersionToken(String line, StringTokenizer st) {
		super(12, "MIME-Version", line, st);
		parse();
	}
}
