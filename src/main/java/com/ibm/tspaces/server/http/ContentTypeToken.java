/*
 * Parses a Content-Type header line, or builds one from a MIMEType.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Content-Type header, e.g. "Content-Type: text/html". */
public class ContentTypeToken extends HeaderToken {
	ContentTypeToken(String line, StringTokenizer st) {
		super(5, "Content-Type", line, st);
		parse();
	}

	public ContentTypeToken(MIMEType mimeType) {
		// The MIMEType's toString supplies "type/subtype" after the header name.
		this("Content-Type: " + mimeType, null);
	}
}
