/*
 * Static helpers that read display metrics, the app's package info and the input method service
 * for a given context.
 */
package com.quabelor.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen, version and keyboard helpers.
 */
public class AndroidUtil {

    public static int dpToPx(int dp, Context context) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
        // 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Activity activity) {
        // The width in pixels in the current orientation.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** versionName of the app, or null when the package is not found. */
    public static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Hides the soft keyboard of the focused view, if any. */
    public static void closeInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The focused view's token names the window whose keyboard is hidden.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
