/*
 * Reads a Content-Length header value as a long byte count, or builds the header line from a given
 * length.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/** The Content-Length header: the length of the entity body in bytes. */
public class ContentLengthToken extends HeaderToken {
	private long length;

	ContentLengthToken(String line, StringTokenizer st) {
		super(4, "Content-Length", line, st);
		parse();
	}

	public ContentLengthToken(long length) {
		// No tokenizer is passed, because parse() reads only the line.
		this("Content-Length: " + length, null);
	}

	void parse() {
		super.parse();
		try {
			// A value that is not a whole number, e.g. "12a", sets error and leaves length at 0.
			length = Long.parseLong(value);
		} catch (NumberFormatException nfe) {
			error = true;
		}
	}

	public long getLength() {
		return length;
	}
}
