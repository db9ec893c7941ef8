package com.ibm.tspaces.server.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * TSNLS is a helper class for NLS and internationalization services.
 */
public class TSNLS {

	/** the TraceMsg resource bundle */
	private static final ResourceBundle rb = ResourceBundle.getBundle( "com.ibm.tspaces.server.TraceMsg" );

	/** Returns tuple space NLS message.
	 * 
	 * @param key   the key into the TupleSpace resource bundle
	 * @return String */
	public static final String getMsg ( String key ) {
		// A missing key does not throw. It returns a diagnostic string that names the key.
		String msg = null;
		try {
			msg = rb.getString( key );
		}
		catch ( MissingResourceException mre ) {
			msg = "Missing Resource Exception: key=" + key + " error: " + mre.getMessage();
		}
		return msg;
	}

	/** return tuple space NLS message after formatting the message by filling in
	 * the values from args into the message specified by key.
	 * 
	 * @param key       an NLS message key
	 * @param args      the object array
	 * @return String   a formatted message */
	public static final String formatMsg ( String key, Object[] args ) {
		String msg = null;
		boolean failed = false;
		try {
			msg = rb.getString( key );
		}
		catch ( MissingResourceException mre ) {
			msg = "Missing Resource Exception: key=" + key + " error: " + mre.getMessage();
			failed = true;

		}
		// The diagnostic text is returned unformatted, so that MessageFormat does not try to parse
		// it.
		if ( failed )
			return msg;
		// args fill placeholders {0}, {1} and so on in the bundle text.
		return MessageFormat.format( msg, args );
	}
}
