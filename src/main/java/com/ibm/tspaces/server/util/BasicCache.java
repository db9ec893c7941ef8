package com.ibm.tspaces.server.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/** implements a basic LRU cache */
public class BasicCache implements Cache {

    HashMap cache;
    int maxEntries = Integer.MAX_VALUE;
    int timesLRUremoved;
    long maxAge = Long.MAX_VALUE;
    boolean isExpirationEnabled = false;

    public BasicCache() {
	cache = new HashMap();
	setMaxEntries(Integer.MAX_VALUE);
    }

    public BasicCache(int maxNumEntries) {
	cache = new HashMap();
	setMaxEntries(maxNumEntries);
    }

    /** sets the maximum mumber of entries in the cache (only non-negative integers are accepted) */
    public void setMaxEntries(int n) {
	// Negative values are ignored silently and the previous limit stays.
	if (n > -1) maxEntries = n;
    }

    public int size() {
	return cache.size();
    }

    public Collection values() {
	return cache.values();
    }

    /**
     * With maxEntries 0 the cache is always full, so each add first evicts the oldest entry, if
     * any, before inserting.
     */
    boolean isFull() {
	return (size() >= maxEntries);
    }

    /** returns how many times a cache entry had to be removed because it was the Least Recently Used */
    public int getTimesLRUremoved() {
	return timesLRUremoved;
    }

    /** sets the maximum age of a cache entry (in milliseconds) */
    public void setMaxAge(long ageMs) {
	// Zero and negative ages are ignored; the value is stored but nothing here reads it.
	if (ageMs > 0) maxAge = ageMs;
    }
    
    /**
     * Linear scan over all entries, so eviction costs O(n); ties keep the first key met in HashMap
     * order, which is unspecified.
     */
    Object getLruKey() {
	Object oldestEntryKey = null;
	CacheEntry entry;
	long oldestAccessTime = Long.MAX_VALUE;
	for (Iterator keys = cache.keySet().iterator(); keys.hasNext();) {
	    Object key = keys.next();
	    entry = (CacheEntry) cache.get(key);
	    if (entry.getLastAccessTime() < oldestAccessTime) {
		oldestAccessTime = entry.getLastAccessTime();
		oldestEntryKey = key;
	    }
	}
	return oldestEntryKey;
    }

    /** expiration is not supported; this has no effect */
    public void enableExpiration(boolean isEnabled) {
    }

    public synchronized void add(Object key, Object entry) {
	// Only a null key with a null entry is ignored; a null entry with a non-null key reaches
	// BasicCacheEntry and throws IllegalArgumentException.
	if ((key == null) && (entry == null)) return;
	CacheEntry cacheEntry = new BasicCacheEntry(entry);
	// Eviction happens even when the key is already present, so replacing an existing key in a
	// full cache can drop an unrelated entry.
	if (isFull()) {
	    Object lruKey = getLruKey();
	    if (lruKey != null) {
		cache.remove(lruKey);
		timesLRUremoved++;
	    }
	}
	cache.put(key, cacheEntry);
    }

    public synchronized void removeEntry(Object key) {
	if (key != null) cache.remove(key);
    }

    /** returns the cached entry, or null if does not exist */
    public synchronized Object get(Object key) {
	if (key != null) {
	    CacheEntry entry = (CacheEntry) cache.get(key);
	    if (entry != null) return entry.getEntry();
	    else return null;
	}
	else return null;
    }

    public String toString() {
	return cache.toString();
    }


}
