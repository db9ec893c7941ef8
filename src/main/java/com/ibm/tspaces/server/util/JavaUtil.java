package com.ibm.tspaces.server.util;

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
		// The running version, whatever the form of the version string (e.g. "17+35").
		major = Runtime.version().feature();
		minor = Runtime.version().interim();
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
