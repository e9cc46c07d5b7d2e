/* Stand-in for the GCache library: the cache that CacheBuilder builds (stubs/, not the real SDK). */
package io.ganguo.app.gcache.interfaces;

public interface GCache {

    void putEntry(String key, Cache.Entry entry);

    /** The decoded data, or null when missing or expired. */
    Object get(String key);

    /** null when missing or expired. */
    Cache.Entry getEntry(String key);

    void clear();
}
