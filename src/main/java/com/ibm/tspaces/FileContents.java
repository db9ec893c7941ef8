package com.ibm.tspaces;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Carries a URL's contents through Java serialization. The client reads from the URL, and the
 * receiver writes into a file obtained from TSFileStore.
 */
class FileContents implements Externalizable {

    static final long serialVersionUID = 5352156202071617978L;
	/**
	 * Wire format: an int length and that many bytes, repeated, then -1. Lengths never exceed
	 * CHUNK because the reader's buffer is this size.
	 */
	static final int CHUNK = 8192;
	URL _URL;		// URL of input file
	String _FileName=null; // name of output file.
	private transient Object _FileStore;
	private File _OFile = null;

	public FileContents(URL urlin) {_URL = urlin;}

	public FileContents() {}
	
	public String getFileName() {
		return _FileName;
	}
	
	// externalize the file on the client side.
	public void writeExternal(ObjectOutput objout) throws IOException {

		if(Debug.ON)
			Debug.out("writeExternal: " + _URL);
		
		// open the URL for reading
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(_URL.openStream(), CHUNK);
		}
		catch(Exception ioe) { 
			Debug.out(0, "Failure " + ioe.getMessage() + " URL: " + _URL);
			if(Debug.ON)
				Debug.out(ioe);
			// If the URL cannot be opened, only the sentinel is sent, and the reader sees an empty
			// file.
			objout.writeInt(-1);	// end of stream sentinal
			return;
		}

		// copy the URL data to the output stream as length-prefixed chunks.
		try {
			byte [] buffer = new byte[CHUNK];
			int len=0;
			int total=0;
			while((len = bis.read(buffer)) !=-1) {
				// For example, a 20000-byte file may go as 8192, 8192 and 3616, then -1; read()
				// may return shorter chunks.
				objout.writeInt(len);
				objout.write(buffer, 0, len);
				total += len;
			}

			objout.writeInt(-1);	// end of stream sentinal
			if(Debug.ON)
				Debug.out("Total len=" + total);

			objout.flush();
			bis.close();
		}
		catch(IOException ioe) {
			Debug.out(ioe);
			// A read failure still ends the stream with the sentinel, so the receiver keeps the
			// bytes already sent.
			objout.writeInt(-1);	// end of stream sentinal
			objout.flush();
		}

	}

	// read the file back in on the server side.
	public void readExternal(ObjectInput objin) throws IOException, ClassNotFoundException {

	
		String server_fn = null;
		// With no file store, the chunks are still read but discarded.
		_OFile = getFile();
		BufferedOutputStream bos = null;

		if(_OFile != null) {
			if(Debug.ON)
				Debug.out("readExternal: " + _OFile.getPath());
		}

		if(_OFile != null) {
			server_fn = _OFile.getPath();
			_FileName = _OFile.getName();
			FileOutputStream fout = new FileOutputStream(server_fn);
			bos = new BufferedOutputStream(fout);
		}
		
		byte [] buffer = new byte[CHUNK];
		IOException saveioe=null;
		int len=0;
		int total=0;
		// Reading up to the sentinel leaves the ObjectInput at the next object. A zero length is
		// skipped.
		while(len != -1) {
			len = objin.readInt();
			if(len > 0) {
				objin.readFully(buffer, 0, len);
				total += len;
				if(bos != null) {
					try {
						bos.write(buffer, 0, len);
					}
					catch(IOException ioe) {
						// We need to still read the file until all bytes are read
						// then we throw the appropriate exception.
						Debug.out(0, "Output error in file " + _FileName);
						Debug.out(ioe);
						// After a write error, the remaining chunks are still read and dropped,
						// and the saved exception is thrown at the end.
						bos = null;
						saveioe = ioe;
					}
				}
			}
		}

		if(Debug.ON)
			Debug.out("Total len=" + total);
		if(bos != null)
			bos.close();		

		// Return the correct exception if we get
		// an I/O error on the output file (e.g. disk full)
		if(saveioe != null)
			throw saveioe;

	}
	
	private File getFile() {
		_FileStore = null;
		File ofile=null;
 		try {
			// The server class is looked up by name, so this class needs no compile-time link to
			// it. Any lookup failure yields null.
			Class fsClass=Class.forName("com.ibm.tspaces.server.TSFileStore");			
			Class []args = {};
			Method m_getInstance = fsClass.getDeclaredMethod("getInstance", args);
			if(m_getInstance != null) {
				// set the "URL File" object
				_FileStore =  m_getInstance.invoke(null, null);
				if(_FileStore != null) {
					Debug.out("_FileStore="+_FileStore);					
					Method m_newFile = fsClass.getMethod("newFile", null);
					ofile = (File) m_newFile.invoke(_FileStore, null);
				}	
			}			
	 		Debug.out("ofile="+ofile);
 			return ofile;
		}
 		
 		catch (ClassNotFoundException cnfe) {
 			Debug.out(cnfe);
			return null;
  		}
  		catch (NoSuchMethodException nsme) {
  			Debug.out(nsme);
			return null;
   		}
  		catch (InvocationTargetException ite) {
  			Debug.out(ite);
  			Debug.out(ite.getTargetException());
  			return null;
   		}
  		catch (IllegalAccessException iae) {
  			Debug.out(iae);
  			return null;
   		}
	}
	
	/**
	 * Does nothing unless readExternal obtained a file store. Failures are logged, not thrown.
	 */
	void finish(long retention) {

		Long retentionPeriod = new Long(retention);

		if(_FileStore == null) {
			return;
		}

		try {
			Debug.out("URLCopy.finish(): ");

			Class fsClass=Class.forName("com.ibm.tspaces.server.TSFileStore");

			Method m_finish = 
				fsClass.getMethod("finish", File.class, Long.class);

			m_finish.invoke(_FileStore, _OFile, retentionPeriod);
		}
		catch (Exception fse) {
			Debug.out(fse);
			fse.printStackTrace();
		}		 	
	}
	
	public URL getURL() {
		
	    URL returnURL = null;
		// Returns null when there is no file store or the lookup fails.
		if(_FileStore == null) {
			return null;
		}
		try {
			Class fsClass=Class.forName("com.ibm.tspaces.server.TSFileStore");
			Method m_getURL = fsClass.getMethod("getURL", String.class);
			returnURL = (URL) m_getURL.invoke(_FileStore, getFileName());			
		} catch (Exception fse) {
			Debug.out(fse);
			fse.printStackTrace();
		}	
		return returnURL;
	}

}
