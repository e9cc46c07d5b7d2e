/*
 * Wraps a single Volley request queue and ImageLoader, backed by an in-memory bitmap LRU cache
 * sized from the device memory class, and loads images by URL into ImageViews or caller listeners.
 * getInstance builds the shared instance lazily. Every displayImage overload hands the URL and a
 * listener to the same ImageLoader, and the ones that take an ImageView fade the bitmap in from
 * transparent over 500 ms unless isAnim is false. getCache reads the memory cache and then the
 * queue's disk cache without any network call. release stops the queue and clears the singleton,
 * so the next getInstance starts over.
 */
package com.quabelor.imageLoader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quabelor.imageLoader.cache.BitmapLruCache;
import com.quabelor.util.L;

public class VolleyTool {

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Memory bitmap cache used by the ImageLoader; getCache reads it directly by the plain URL.
     */
    private BitmapLruCache imageCahce;
    private static VolleyTool mInstance = null;
    /**
     * Bottom layer of every fade; one static drawable is reused by all transitions.
     */
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);

    private VolleyTool(Context context) {
        // Both the ImageLoader and getCache use this queue, getCache for its disk cache.
        mRequestQueue = VolleyMe.newRequestQueue(context);
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));

        int memClass = am.getMemoryClass();
        // getMemoryClass is in megabytes, so the cache gets a third of it in bytes: a memory class
        // of 48 gives 1024 * 1024 * 48 / 3 = 16,777,216.
        int cacheSize = 1024 * 1024 * memClass / 3;
        imageCahce = new BitmapLruCache(cacheSize);
        mImageLoader = new ImageLoader(mRequestQueue, imageCahce);
    }

    /**
     * Returns a cached bitmap without touching the network, checking the memory cache by URL first
     * and then the queue's disk cache; it returns null when neither has it.
     */
    public Bitmap getCache(String url, int maxWidth, int maxHeight) {
        Bitmap resultBitmap = imageCahce.getBitmap(url);
        if (resultBitmap == null) {
            String cacheKey = new StringBuilder(url.length()).append(maxHeight).append(url).toString();
            L.e(cacheKey);
            Cache cache = mRequestQueue.getCache();
            // The disk cache is keyed by the request URL.
            Cache.Entry entry = cache.get(url);
            // Null or zero-length data counts as a miss. Otherwise the stored bytes are decoded at
            // full size, and the result is not added to the memory cache.
            if (entry != null && entry.data != null && entry.data.length != 0) {
                resultBitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            } else {
                resultBitmap = null;
            }
        }
        return resultBitmap;
    }


    /**
     * Only the context of the first call, or of the first call after release, is used; later
     * contexts are ignored.
     */
    public static VolleyTool getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyTool(context);
        }
        return mInstance;
    }

    public RequestQueue getmRequestQueue() {
        return mRequestQueue;
    }


    public ImageLoader getmImageLoader() {
        return mImageLoader;
    }


    /**
     * The null check lets this run after release, when it does nothing.
     */
    public void cancelAll(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Bounded load that reports errors to errorLis, which must be non-null when an error arrives.
     * Each response is faded in over 500 ms with no check of the view's tag.
     */
    public void displayImage(String requestUrl, final ImageView imageView, int maxWidth, int maxHeight, final onErrorListener errorLis) {
        mImageLoader.get(requestUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    errorLis.onError(error);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                        TRANSPARENT_DRAWABLE,
                        new BitmapDrawable(imageView.getResources(), response.getBitmap())
                });
                imageView.setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(500);
            }
        }, maxWidth, maxHeight);
    }

    /**
     * Pass-through overloads in which the caller's listener gets every callback, including
     * Volley's immediate one. Without bounds the image is decoded at full size.
     */
    public void displayImage(String requestUrl, int maxWidth, int maxHeight, ImageLoader.ImageListener imageListener) {
        mImageLoader.get(requestUrl, imageListener, maxWidth, maxHeight);
    }

    public void displayImage(String requestUrl, ImageLoader.ImageListener imageListener) {
        mImageLoader.get(requestUrl, imageListener);
    }

    /**
     * Loads at full size and fades the bitmap in over 500 ms; errors are ignored.
     */
    public void displayImage(String requestUrl, final ImageView imageView) {
        mImageLoader.get(requestUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley calls onResponse immediately, with a null bitmap on a cache miss, so only
                // a real bitmap is shown.
                if (response.getBitmap() != null) {
                    String url = (String) imageView.getTag();
                    // The view's tag, if set, must be a String. An untagged view always takes the
                    // image, and a tagged one only when the tag equals the request URL, so a view
                    // reused for another URL keeps its newer image.
                    if (url == null || url.equals(response.getRequestUrl())) {
                        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                                TRANSPARENT_DRAWABLE,
                                new BitmapDrawable(imageView.getResources(), response.getBitmap())
                        });
                        imageView.setImageDrawable(transitionDrawable);
                        transitionDrawable.startTransition(500);
                    }
                }
            }
        });
    }

    /**
     * Same as the two-argument overload, except that isAnim false sets the bitmap directly without
     * the fade.
     */
    public void displayImage(String requestUrl, final ImageView imageView, final boolean isAnim) {
        mImageLoader.get(requestUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    String url = (String) imageView.getTag();
                    if (url == null || url.equals(response.getRequestUrl())) {
                        if (isAnim) {
                            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                                    TRANSPARENT_DRAWABLE,
                                    new BitmapDrawable(imageView.getResources(), response.getBitmap())
                            });
                            imageView.setImageDrawable(transitionDrawable);
                            transitionDrawable.startTransition(500);
                        } else {
                            imageView.setImageBitmap(response.getBitmap());
                        }
                    }
                }
            }
        });
    }

    /**
     * Same as the three-argument overload, but decoding within maxWidth by maxHeight.
     */
    public void displayImage(String requestUrl, final ImageView imageView, int maxWidth, int maxHeight, final boolean isAnim) {
        mImageLoader.get(requestUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    String url = (String) imageView.getTag();
                    if (url == null || url.equals(response.getRequestUrl())) {
                        if (isAnim) {
                            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                                    TRANSPARENT_DRAWABLE,
                                    new BitmapDrawable(imageView.getResources(), response.getBitmap())
                            });
                            imageView.setImageDrawable(transitionDrawable);
                            transitionDrawable.startTransition(500);
                        } else {
                            imageView.setImageBitmap(response.getBitmap());
                        }
                    }
                }
            }
        }, maxWidth, maxHeight);
    }

    /**
     * Stops and drops the queue, the loader and the singleton, so the next getInstance builds a
     * new tool with a new queue.
     */
    public void release() {
        // The queue is stopped before its reference is dropped so its dispatcher threads end.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        mImageLoader = null;
        mRequestQueue = null;
        // The old instance now has no loader, so callers must fetch a fresh one from getInstance.
        mInstance = null;
    }

    /**
     * Callback for the errorLis overload of displayImage, called with each non-null Volley error.
     */
    public interface onErrorListener {
        public void onError(VolleyError error);
    }
}
