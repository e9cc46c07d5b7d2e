/*
 * register must run before getInstance, which returns null until then; each further register call
 * replaces the cache with a new GCacheImpl over the same folder.
 */
package com.io.ganguo.cache;

import android.content.Context;

import java.io.File;

/**
 * Holds the app's one Cache, kept in the "gcache" folder of the cache dir.
 */
public class CacheManager {

    private static Cache cache;

    public static void register(Context context) {
        cache = new GCacheImpl(new File(context.getCacheDir(), "gcache"));
    }

    public static Cache getInstance() {
        return cache;
    }
}
