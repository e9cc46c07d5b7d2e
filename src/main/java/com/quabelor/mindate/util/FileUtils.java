/*
 * Copies an app asset out to a real file, so code that needs a file path can read it.
 */
package com.quabelor.mindate.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Copies the asset into the cache dir once and returns the copy's path; null if it cannot be copied. */
    public static String getAssetsToPath(Context context, String assetName) {
        File file = new File(context.getCacheDir(), assetName);
        // An existing file is taken as a finished copy, since a failed copy deletes its file.
        if (!file.exists()) {
            try (InputStream in = context.getAssets().open(assetName);
                 OutputStream out = new FileOutputStream(file)) {
                // Copies in 8 KB chunks; read returns -1 at the end of the asset.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                file.delete();
                return null;
            }
        }
        return file.getPath();
    }
}
