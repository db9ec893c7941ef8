package com.ibm.tspaces.server.util;

/** a cached object together with its creation and last access times */
public interface CacheEntry {

    /** returns the time when this was created (in milliseconds) */
    public long getCreationTime();

    /** returns the last access time*/
    public long getLastAccessTime();

    /** returns the cache entry */
    public Object getEntry();

    /** sets the cache entry */
    public void setEntry(Object theEntry);

}
