package com.ibm.tspaces.server.util;

/** a basic LRU Cache class */
public interface Cache {

    /** sets the maximum mumber of entries in the cache */
    public void setMaxEntries(int n);

    /** sets the maximum age of a cache entry (in milliseconds) */
    public void setMaxAge(long ageMs);

    /** enables or disables expiration of old entries */
    public void enableExpiration(boolean isEnabled);

    /**
     * Counts current entries, which never exceeds the limit after an add.
     */
    public int size();

    /**
     * Implementations may evict another entry to make room for this one.
     */
    public void add(Object key, Object entry);

    /** returns the cached entry, or null if does not exist */
    public Object get(Object key);

    /** removes the specified entry*/
    public void removeEntry(Object key);

}
