package com.ibm.tspaces.server.http;

/** A MIME type such as "application/octet-stream". */
public class MIMEType {
	protected String type;
	protected String subtype;

	public MIMEType(String type, String subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	public String toString() {
		// This text becomes the value of a Content-Type header.
		return type + "/" + subtype;
	}
}
