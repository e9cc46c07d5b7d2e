/*
 * Implements Cache on top of a GCache that uses a string transcoder and keeps entries on disk and
 * in memory. Strings are stored as their default-charset bytes and read back through the
 * transcoder. Numbers are stored as eight-byte doubles and decoded straight from the entry bytes.
 */
package com.io.ganguo.cache;

import io.ganguo.app.gcache.CacheBuilder;
import io.ganguo.app.gcache.interfaces.GCache;
import io.ganguo.app.gcache.transcoder.StringTranscoder;

import java.io.File;
import java.nio.ByteBuffer;

public class GCacheImpl implements Cache {

    public static final int DEFAULT_CACHE_TIME = 10 * 60 * 1000;

    private GCache mCache;

    public GCacheImpl(File cacheRootDirectory) {
        // Disk use is capped at 15 MB and memory at 3 MB, and entries put without a time live ten
        // minutes.
        mCache = CacheBuilder.newBuilder().withTranscoder(new StringTranscoder())
                .withCacheRootDirectory(cacheRootDirectory).maxDiskUsageBytes(15 * 1024 * 1024)
                .maxMemoryUsageBytes(3 * 1024 * 1024).defaultCacheTime(DEFAULT_CACHE_TIME).build();
    }

    @Override
    public void put(String key, String data) {
        put(key, data, DEFAULT_CACHE_TIME);
    }

    @Override
    public void put(String key, Number data) {
        put(key, data, DEFAULT_CACHE_TIME);
    }

    @Override
    public void put(String key, String data, int cacheTime) {
        // A null string stores nothing, so any earlier entry for the key stays in place.
        if (data != null) {
            mCache.putEntry(key, new io.ganguo.app.gcache.interfaces.Cache.Entry(data.getBytes(), cacheTime));
        }
    }

    @Override
    public void put(String key, Number data, int cacheTime) {
        // numbers are stored as 8-byte doubles
        byte[] mbb = new byte[8];
        // A null number still stores eight zero bytes, which getNumber returns as 0.0.
        if (data != null) {
            ByteBuffer.wrap(mbb).putDouble(data.doubleValue());
        }
        mCache.putEntry(key, new io.ganguo.app.gcache.interfaces.Cache.Entry(mbb, cacheTime));
    }

    @Override
    public String getString(String key) {
        return (String) mCache.get(key);
    }

    @Override
    public Number getNumber(String key) {
        io.ganguo.app.gcache.interfaces.Cache.Entry entry = mCache.getEntry(key);
        // A key never stored or already expired gives null, as getString does.
        if (entry == null) {
            return null;
        }
        byte[] data = entry.getData();
        // Always yields a Double, and an entry shorter than eight bytes, such as a short string,
        // throws BufferUnderflowException.
        return ByteBuffer.wrap(data).getDouble();
    }

    @Override
    public void clear() {
        mCache.clear();
    }

}
