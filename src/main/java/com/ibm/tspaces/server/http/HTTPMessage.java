/*
 * Collects one parsed HTTP request. Headers are kept in arrival order, and addHeader also pulls
 * out the method token, body length and credential so callers need not rescan. The body is
 * attached separately once the headers end.
 */
package com.ibm.tspaces.server.http;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class HTTPMessage {
	protected Vector headerFields = new Vector();

	// the length of any entity in this message.
	protected long contentLength = 0;
	protected MethodToken methodToken = null;
	protected EntityBodyToken body = null;
	protected String credential = null;
	boolean error = false;

	public void addHeader(Token t) {
		headerFields.addElement(t);
		if (t instanceof MethodToken)
			methodToken = (MethodToken) t;
		// Type 4 and type 2 tokens are cast to content-length and authorization tokens; a repeated
		// header of either kind overwrites the earlier value.
		if (t.type() == 4) {
			ContentLengthToken tcl = (ContentLengthToken) t;
			contentLength = tcl.getLength();
		}
		if (t.type() == 2) {
			AuthorizationToken at = (AuthorizationToken) t;
			credential = at.getCredentials();
		}
	}

	public String getHeader(String headerName) {
		Token headerToken = null;
		String tokenString = null;
		String headerValue = null;
		for (int i = 0; i < headerFields.size(); i++) {
			headerToken = (Token) headerFields.elementAt(i);

			tokenString = headerToken.getTokenString();
			// Only the first header whose name matches, ignoring case, is used.
			if (tokenString.equalsIgnoreCase(headerName)) {

				// Returns all the text after the first ':' or tab, so a value that itself holds a
				// colon, such as a port, is kept whole.
				StringTokenizer t = new StringTokenizer(headerToken.toString(),
						":\t");
				try {
					headerValue = t.nextToken();
					// After the name the tokenizer sits on the delimiter. The empty delimiter set
					// returns the rest of the string, and substring(1) drops only that delimiter,
					// so "Accept: text/plain" yields " text/plain" with its leading space. If
					// nothing follows the name, this throws and null is returned.
					headerValue = t.nextToken("").substring(1);
					return headerValue;
				} catch (NoSuchElementException nsee) {
					// Lack of being able to parse is not an error.
					return null;
				}
			}
		}
		return null;
	}

	public String getCredential() {
		return credential;
	}

	public void addBody(EntityBodyToken ebt) {
		body = ebt;
	}

	public EntityBodyToken getBody() {
		return body;
	}

	void errorFound() {
		error = true;
	}

	public MethodToken getMethodToken() {
		return methodToken;
	}

	public Token getToken(int tokenType) {
		return null;
	}

	public long getContentLength() {
		return contentLength;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (error)
			sb.append("Error encountered for this message\n");
		Enumeration e = headerFields.elements();
		Token t;
		while (e.hasMoreElements()) {
			t = (Token) e.nextElement();
			sb.append(t.toString() + "\n");
		}
		if (body != null) {
			// Headers print one per line, and a body follows after a CRLF.
			sb.append("\r\n" + body.toString() + "\n");
		}
		return sb.toString();
	}
}
