/*
 * Shows the text as a short toast on the context.
 */
package com.quabelor.util;

import android.content.Context;
import android.widget.Toast;

public class UIUtil {

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
