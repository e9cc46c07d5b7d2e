/*
 * Starts the camera and a crop activity for picking a photo, and loads the chosen image as a
 * bitmap; the results come back to the calling Activity's onActivityResult.
 */
package com.quabelor.mindate.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.quabelor.util.PhotoUtil;

/**
 * Camera and crop steps of choosing a photo; the crop comes back with request code 3 and is
 * written to PhotoUtil.getSaveFile.
 */
public class PhotoService {

    private static final int REQUEST_CROP = 3;

    /** The context is the Activity that receives the result. */
    public static void takeCamera(Context context) {
        PhotoUtil.takePhotoByCamera((Activity) context);
    }

    /** Square crop. */
    public static void cropPhoto(Activity activity, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // With return-data false, the cropped image is not put in the result intent; it is written
        // to the EXTRA_OUTPUT file instead.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(PhotoUtil.getSaveFile(activity)));
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Bitmap getImageToView(Activity activity, Uri uri) {
        return PhotoUtil.loadPhoto(uri, activity, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
}
