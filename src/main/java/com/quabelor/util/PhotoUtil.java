/*
 * Starts the camera or the gallery through activity results and decodes a chosen image at a
 * reduced size. The camera is told to write its picture into getSaveFile, a fixed file in the
 * external cache, so each shot replaces the one before. The screen's onActivityResult tells the
 * sources apart by request code, then passes the image's Uri to loadPhoto. loadPhoto reads the
 * stream twice, once for the bounds and once for the pixels, so the Uri must be readable more than
 * once.
 */
package com.quabelor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo sources for the screens' onActivityResult: request code 1 is the camera, 2 the gallery
 * (3, the crop, is PhotoService's). Camera and crop write to the one getSaveFile.
 */
public class PhotoUtil {

    /**
     * Screens compare their onActivityResult request code with 1 here, so changing the value means
     * changing them too.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    public static File getSaveFile(Context context) {
        return new File(context.getExternalCacheDir(), "mindate_photo.jpg");
    }

    public static void takePhotoByCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getSaveFile(activity)));
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public static void pickPhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /** Decodes the image scaled down by a power of two to about maxWidth x maxHeight; null if unreadable. */
    public static Bitmap loadPhoto(Uri uri, Activity activity, int maxWidth, int maxHeight) {
        // The first decode only fills outWidth and outHeight and returns no pixels, which lets the
        // sample size be chosen before any memory is spent on the image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, activity, options);
        options.inSampleSize = 1;
        // The sample size doubles only while both halved sides still reach the limits: 4000x3000
        // with a limit of 1000x1000 gives 2 (2000 and 1500 both fit, but 3000/4 = 750 does not),
        // so the result is 2000x1500.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(uri, activity, options);
    }

    private static Bitmap decode(Uri uri, Context context, BitmapFactory.Options options) {
        // The stream is closed by try-with-resources on every path; an IOException while opening
        // or reading makes the result null.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
