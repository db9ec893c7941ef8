package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * One line of an HTTP message: a request line, a status line, a header, the empty line that ends
 * the headers, or an entity body. The Tokenizer makes one per line read, positioned after the
 * first word of the line.
 */
public abstract class Token {
	/** the type id of this token (see Tokenizer) */
	protected int type;

	/** the name of the token, e.g. "Content-Length" */
	protected String tokenString;

	/** the whole line the token was made from */
	protected String line;

	/** the rest of the line, split on blanks, tabs and ':' */
	protected StringTokenizer st;

	/** set by parse() when the line cannot be understood */
	protected boolean error = false;

	/**
	 * parse() is not called here. Each subclass calls it at the end of its own constructor, after
	 * its own fields are set. st is null for tokens built from a value rather than read.
	 */
	Token(int type, String tokenString, String line, StringTokenizer st) {
		this.type = type;
		this.tokenString = tokenString;
		this.line = line;
		this.st = st;
	}

	/** read the value of the token from the line */
	abstract void parse();

	public String getTokenString() {
		return tokenString;
	}

	public int type() {
		return type;
	}

	boolean errorFound() {
		return error;
	}

	public String toString() {
		// The original line is returned, not a line rebuilt from parsed values.
		return line;
	}
}
