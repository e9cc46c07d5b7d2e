/*
 * Gives static access to one private SharedPreferences file and to an image cache path. Both go
 * through the Context stored by register, so every other call must come after register has run.
 */
package com.quabelor.mindate;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabelor.mindate.bean.Constants;

import java.io.File;

/**
 * App-wide string settings in the SETTING_PREFERNECES file. register only keeps the Application:
 * it runs in BaseApplication's constructor, before a base context exists, so the file is opened
 * on first use.
 */
public class Config {

    private static Context context;

    public static void register(Context ctx) {
        context = ctx;
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(Constants.SETTING_PREFERNECES, Context.MODE_PRIVATE);
    }

    /** Returns null when nothing is stored. */
    public static String getString(String key) {
        return getPreferences().getString(key, null);
    }

    /** A null value removes the key. */
    public static void putString(String key, String value) {
        // commit writes synchronously on the calling thread, and its boolean result is dropped.
        getPreferences().edit().putString(key, value).commit();
    }

    /** Disk cache folder of the image loader. */
    public static String getImageCachePath() {
        // This only builds the path; the folder is not created here.
        return new File(context.getCacheDir(), "images").getPath();
    }
}
