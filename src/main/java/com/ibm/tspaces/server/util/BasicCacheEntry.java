package com.ibm.tspaces.server.util;

/** holds a cached object together with its creation and last access times */
public class BasicCacheEntry implements CacheEntry {

    /**
     * Set once when the object is created and never updated afterwards.
     */
    long creationTime = System.currentTimeMillis();
    long lastAccessTime;
    Object entry;
    

    /** creates an entry holding the given (non-null) object */
    public BasicCacheEntry(Object theEntry) {
	setEntry(theEntry);
    }

    /** returns the time when this was created (in milliseconds) */
    public long getCreationTime() {
	return creationTime;
    }

    /** returns the last access time*/
    public long getLastAccessTime() {
	return lastAccessTime;
    }

    /** returns the cache entry */
    public Object getEntry() {
	// Reading counts as use, so each get refreshes the LRU position the cache relies on.
	lastAccessTime = System.currentTimeMillis();
	return entry;
    }

    /** sets the cache entry */
    public void setEntry(Object theEntry) {
	if (theEntry == null) throw new IllegalArgumentException("null cache entry argument");
	entry = theEntry;
	// Replacing the held object also counts as an access, so a re-set entry becomes the most
	// recent.
	lastAccessTime = System.currentTimeMillis();
    }

    public String toString() {
	StringBuffer buf = new StringBuffer("[");
	if (entry != null) buf.append(entry);
	else buf.append("<null>");
	buf.append(", created: ").append(creationTime);
	buf.append(", last access: ").append(lastAccessTime);
	buf.append(']');
	return buf.toString();
    }

}
