/*
 * Carries the settings for opening one key or trust store: the file, its password, the store type
 * and the factory algorithm. A null or blank type or algorithm makes JsseUtil fall back to
 * platform defaults.
 */
package com.ibm.tspaces.util.jsse;

import java.io.File;

public class KeystoreDesc {
	File file;
	String passwd;
	String type;
	String algo;

	public KeystoreDesc(File keystoreFile,
						 String passwd,
						 String type,
						 String algo)
	{
		file = keystoreFile;
		if (passwd != null) {
			this.passwd= new String(passwd);
		}
		if (type != null) {
			this.type = new String(type);
		}
		if (algo != null) {
			this.algo = new String(algo);
		}
	}
	public String getAlgo() {
		return this.algo;
	}
	public File getFile() {
		return this.file;
	}
	public String getPasswd() {
		return passwd;
	}
	public String getType() {
		return type;
	}
}
