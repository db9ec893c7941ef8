package com.ibm.tspaces.server.http;

/**
 * 
 * this class holds the entity body of an HTTP message.
 */
public class EntityBodyToken extends Token {
	Object _body = null;

	EntityBodyToken() {
		super(23, "\n", "", null);
		parse();
	}

	/**
	 * Used for a body read after the header block; the no-argument form leaves the body empty.
	 */
	public EntityBodyToken(Object body_) {
		super(23, "\n\r", "", null);
		_body = body_;
	}

	void parse() {
	}

	// length of body in bytes
	public long length() {
		// Counts characters, not bytes, so multibyte text gives a smaller number than its encoded
		// size.
		return toString().length();
	}

	public String toString() {
		String retValue = "";
		if (_body != null)
			retValue = _body.toString();
		return retValue;
	}
}
