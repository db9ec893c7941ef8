package com.ibm.tspaces.server.util;

import java.util.StringTokenizer;

/**
 * Helper class for java related stuff.
 */
public class JavaUtil {
	
	/** The jvm version. */
	private static String jvmVersion = null;
	
	/** The major and minor version numbers. */
	private static int major, minor;

	static {
		//Get the JVM Version
		jvmVersion = System.getProperty( "java.vm.version" );
		//Must have at least three "." fields
		StringTokenizer st = new StringTokenizer( jvmVersion, "." );
		// With fewer than three dot-separated fields, major and minor stay 0, and isJava14OrHigher
		// returns false.
		if ( st.countTokens() >= 3 ) {
			// A non-numeric field throws NumberFormatException while the class is being
			// initialised.
			major = Integer.parseInt( st.nextToken() );
			minor = Integer.parseInt( st.nextToken() );
		}
	}

	/** Returns the JVM Version.
	 * 
	 * @return String   The JVM Version. */
	public static String getJvmVersion () {
		return jvmVersion;
	}
	
	/** Check whether JVM is java 1.4 or higher
	 * 
	 * @return boolean   True if JVM is java 1.4 or higher */
	public static boolean isJava14OrHigher () {
		// Example: "1.4.2" gives major 1 and minor 4, so this returns true.
		if ( major > 1 ) {
			return true;
		}
		if ( major == 1 && minor >= 4 ) {
			return true;
		}
		return false;
	}
	
	/** Test Method
	 * 
	 * @param args */
	public static void main ( String[] args ) {
		System.out.println( getJvmVersion() );
		System.out.println( isJava14OrHigher() );
	}
}
