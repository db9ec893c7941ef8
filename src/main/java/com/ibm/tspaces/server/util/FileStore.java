package com.ibm.tspaces.server.util;

import com.ibm.tspaces.server.TSLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/** Default support for storing objects in a set of disk files. Standard
TupleSpace server objects are stored in files using serialized I/O. This
class encapsulates most of that functionality. */
public class FileStore {
	/**
	 * Default cap of ten million bytes; full() treats a cap of zero or less as no limit.
	 */
	protected final long DEFAULTMAXSIZE = 10000000L; //10M default maximum

	private final static String STATESUFFIX = "stt";

	private String fileNamePrefix = null;

	protected String fileNameSuffix = null;

	protected int filecount = 0;

	private long storeSize = 0L;

	protected String pathName = null;

	private RandomAccessFile stateFile = null;

	private Hashtable openFiles = null;

	private Stack reusableFiles = null;

	protected long maxStoreSize = DEFAULTMAXSIZE;

	/** Constructor for FileStore.
	 * @param pathName
	 * @param prefix
	 * @param suffix
	 * @param maxStoreSize
	 * @throws FileStoreException
	 */
	public FileStore ( String pathName, String prefix, String suffix, long maxStoreSize ) throws FileStoreException {
		this.pathName = pathName;
		fileNamePrefix = prefix;
		fileNameSuffix = suffix;
		this.maxStoreSize = maxStoreSize;

		openFiles = new Hashtable();
		reusableFiles = new Stack();

		// Check to see if directory exists - create it if necessary
		File dir = new File( pathName );
		if ( dir.exists() ) {
			if ( !dir.isDirectory() ) {
				// A plain file sitting at the directory path is deleted and a directory made in
				// its place.
				dir.delete();
				dir.mkdir();
			}
		}
		else {
			dir.mkdir();
		}
		// File used to track the next file number
		String stateFileName = pathName + "/" + prefix + "." + STATESUFFIX;
		try {
			File sFile = new File( stateFileName );
			stateFile = new RandomAccessFile( sFile, "rw" );

			// A new, empty state file is seeded with 0, so the first readInt has a value to read.
			if ( sFile.length() == 0L ) {
				try {
					stateFile.writeInt( 0 );
				}
				catch ( IOException ie ) {
					throw new FileStoreException( "TSFS0005", new Object[] { stateFileName }, ie );

				}
			}
			if ( !sFile.canRead() ) {
				throw new FileStoreException( "TSFS0006", stateFileName );

			}
			if ( !sFile.canWrite() ) {
				throw new FileStoreException( "TSFS0007", stateFileName );

			}
		}
		catch ( IOException ie ) {
			throw new FileStoreException( "TSFS0008", new Object[] { stateFileName }, ie );

		}

	}

	/** Create a new file with the next index of the given prefix. If there is a
	 * reusable file, then return it from this and store it as an open file.
	 * 
	 * @return File
	 * @throws FileStoreException */
	public synchronized File newFile () throws FileStoreException {
		File temp = null;
		if ( reusableFiles.empty() ) {
			temp = new File( pathName, nextFileName() );
		}
		else {
			temp = (File) reusableFiles.pop();
		}
		// The file is tracked as open, keyed by its bare name. elements() leaves it out until
		// closeFile is called.
		getOpenFiles().put( temp.getName(), temp );
		return temp;

	}

	/** Create a new File object with the given file name. Note that this does
	 * not create the underlying file on disk. Also if the file does exist,
	 * this does not OPEN the file. Use this if you need to create a File
	 * object that represents a file currently stored in the FileStore.
	 * 
	 * @param fileName
	 * @return File
	 * @throws FileStoreException */
	public synchronized File newFile ( String fileName ) throws FileStoreException {
		File temp = new File( pathName, fileName );
		getOpenFiles().put( temp.getName(), temp );
		return temp;
	}

	/** Close the given file. Removes this file from the open files hashtable
	 * and increments the storeSize by the length of the file.
	 *
	 * @param file
	 *
	 * @throws FileStoreException */
	public synchronized void closeFile ( File file ) throws FileStoreException {
		String name = file.getName();
		if ( openFiles.containsKey( name ) ) {
			openFiles.remove( name );
			// Only closing adds a file's length to storeSize. Files that were never closed do not
			// count towards full().
			storeSize += file.length();
		}
		else {
			throw new FileStoreException( "TSFS0009", file.getAbsolutePath() );
		}
	}

	/** Close the filestore. Calls the close method on the state file object.
	 *
	 * @throws IOException */
	public void close () throws IOException {
		stateFile.close();
	}

	/** Delete the given file and remove it from the hashtable of open files.
	 * This method decrements the storeSize by the size of the file.
	 *
	 * @param file
	 *
	 * @throws FileStoreException */
	public synchronized void remove ( File file ) throws FileStoreException {
		if (file == null || !file.exists()) {
			return;
		}
		if ( openFiles.containsKey( file.getName() ) ) {
			openFiles.remove( file.getName() );
			this.storeSize -= file.length();
		}

		try {
			if ( !file.delete() ) {
				// The file could not be deleted, so empty it instead
				TSLogger.getLogger().message(53248L, 
						"com.ibm.tspaces.server.util.FileStore",
						"remove", "TS_MISC0032E", file );
				// If the file cannot be deleted, it is truncated to zero length so that it holds
				// no data.
				FileWriter dummy = new FileWriter( file );
				dummy.write( "" ); 
				dummy.close();							
			}
		}
		catch ( Exception e ) {
			throw new FileStoreException( "TSFS0010", new Object[] { file.getAbsolutePath() }, e );
		} finally {
		    // Runs even when the removal fails, and wakes threads blocked in waitUntilNotFull once
		    // there is room.
		    if ( !full() ) {
		        notifyAll();
		    }
		}
	}

	/** Remove all the files from the file store. Iterates over all the files and
	 * calls remove on all of the files. If there is anything in the open
	 * hashtable, this throws a FileStoreException.
	 *
	 * @throws FileStoreException */
	public void clear () throws FileStoreException {
		Enumeration e = elements();
		while ( e.hasMoreElements() ) {
			File file = (File) e.nextElement();
			remove( file );
		}
		// reset the filecount
		resetCount();
		// The tracked size is zeroed after the files go, whatever remove() did to it.
		storeSize = 0L;
		if ( openFiles.elements().hasMoreElements() ) {
			throw new FileStoreException( "TSFS0011" );
		}
	}

	/** Return the count of all files currently in this file store.
	 * 
	 * @return int   The count of all files currently in this file store. */
	public int count () {
		int i = 0;
		Enumeration e = elements();
		while ( e.hasMoreElements() ) {
			e.nextElement();
			i++;
		}
		return i;
	}

	/** Return the next filename of this store.
	 * 
	 * @return String
	 * @throws FileStoreException */
	private String nextFileName () throws FileStoreException {
		// Example: with prefix "t", suffix "dat" and state value 7, this gives "t7.dat" and the
		// state becomes 8.
		return fileNamePrefix + getFileNumber() + "." + fileNameSuffix;
	}

	/** Return the current file number, then increment the file number.
	 * 
	 * @return int
	 * @throws FileStoreException */
	protected synchronized int getFileNumber () throws FileStoreException {
		try {
			// The read and the write-back happen under the object lock, so two callers never get
			// the same number.
			stateFile.seek( 0 );
			int count = stateFile.readInt();
			count = count + 1;

			// write it back
			stateFile.seek( 0 );
			stateFile.writeInt( count );

			return count - 1;
		}
		catch ( IOException ie ) {
			throw new FileStoreException( "TSFS0012", ie );
		}
	}

	/** Return the "index" which is the current file number.
	 * 
	 * @return int
	 * @throws FileStoreException */
	public synchronized int getFileIndex () throws FileStoreException {
		try {
			stateFile.seek( 0 );
			return stateFile.readInt();
		}
		catch ( IOException ie ) {
			throw new FileStoreException( "TSFS0013", ie );
		}
	}

	/** Reset the file index counter. Set it back to zero.
	 * @throws FileStoreException */
	private synchronized void resetCount () throws FileStoreException {
		try {
			stateFile.seek( 0 );
			stateFile.writeInt( 0 );
		}
		catch ( IOException ie ) {
			throw new FileStoreException( "TSFS0014", ie );
		}
	}

	/** Return the aggregate length of all the files in this store.
	 * 
	 * @return long */
	public long length () {
		long sum = 0;
		Enumeration e = elements();
		while ( e.hasMoreElements() ) {
			File file = (File) e.nextElement();
			sum += file.length();

		}
		return sum;
	}

	/** Returns the path name of this file store.
	 * 
	 * @return String   The path name of this file store. */
	public String getPathName () {
		return pathName;
	}

	/** Return all of Files that are open for writing.
	 * 
	 * @return Hashtable   A Hashtable of File objects that are open for writing. */
	protected synchronized Hashtable getOpenFiles () {
		return openFiles;
	}

	/** Utility method to dump all the files to the given output stream.
	 *
	 * @param out
	 *
	 * @throws FileStoreException */
	public void dumpFiles ( PrintWriter out ) throws FileStoreException {
		dumpFiles( out, elements() );
	}

	/** Utility method to dump all the given files to the given output stream.
	 *
	 * @param out
	 * @param e
	 *
	 * @throws FileStoreException */
	public void dumpFiles ( PrintWriter out, Enumeration e ) throws FileStoreException {
		try {
			while ( e.hasMoreElements() ) {
				File file = (File) e.nextElement();
				BufferedReader br = null;
				String line;
				try {
					br = new BufferedReader( new FileReader( file ) );
					while ( ( line = br.readLine() ) != null ) {
						out.println( line );
					}
				}
				finally {
					out.flush();
					if ( br != null ) {
						br.close();
					}
					br = null;
				}
			}
		}
		catch ( IOException ie ) {
			throw new FileStoreException( "TSFS0015", ie );

		}
	}

	/** Return a collection of all of the File objects that are stored by this file store.
	 * @return Enumeration   A collection of File objects that are stored by this file store. */
	public Enumeration elements () {
		File dir = new File( pathName );
		String[] fileNames = dir.list();
		Vector temp = new Vector();
		for ( int i = 0; i < fileNames.length; i++ ) {
			// Only closed files count, meaning name matches and not open. dir.list() returns null
			// if the path cannot be listed.
			if ( fileNames[i].startsWith( fileNamePrefix ) && fileNames[i].endsWith( fileNameSuffix ) && !openFiles.containsKey( fileNames[i] ) ) {
				temp.addElement( new File( pathName, fileNames[i] ) );
			}
		}
		return temp.elements();
	}

	/** Return the lower-cased extension on the fileName provided, or "" if
	 * the file name contains no ".".
	 * 
	 * @param fileName
	 * @return String */
	private String extension ( String fileName ) {
		String suffix = "";
		int start = fileName.lastIndexOf( "." );
		if ( start != -1 ) {
			suffix = fileName.substring( start + 1 ).toLowerCase();
		}
		else {
			suffix = "";
		}
		return suffix;
	}

	/** Return whether this store is full.
	 * 
	 * @return boolean   Whether this store is full. */
	public synchronized boolean full () {
		// A maxStoreSize of 0 or less means the store is never full.
		return ( this.storeSize >= this.maxStoreSize ) && ( this.maxStoreSize > 0 );
	}

	/** Waits until store is not full */
	public synchronized void waitUntilNotFull () {
		// Interrupts are swallowed, so the loop goes on waiting until remove() makes room.
		while ( full() ) {
			try {
				wait();
			}
			catch ( InterruptedException e ) {
			}
		}
	}

	/** Return the tracked size of the store.
	 * 
	 * @return long     The size of the store. */
	public long getStoreSize () {
		return storeSize;

	}
}
