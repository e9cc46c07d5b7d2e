/*
 * Builds two shared image-loader settings once; the avatar one copies the plain one and changes
 * only the displayer.
 */
package com.quabelor.mindate.service;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Display options of the image loader: plain images, and avatars drawn as circles.
 */
public class UniversalImageLoaderOption {

    public static final DisplayImageOptions DEFAULT_DISPLAY_OPTION = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    /** A corner radius larger than any avatar rounds it to a circle. */
    public static final DisplayImageOptions DEFAULT_ROUND_AVATAR_DISPLAY_OPTION = new DisplayImageOptions.Builder()
            .cloneFrom(DEFAULT_DISPLAY_OPTION).displayer(new RoundedBitmapDisplayer(1000)).build();
}
