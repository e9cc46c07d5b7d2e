/* Stand-in for Umeng's update agent: no update is ever offered, the check only logs (stubs/, not the real SDK). */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

    private static final String TAG = "UmengUpdateAgent";

    public static void setUpdateCheckConfig(boolean check) {
        Log.i(TAG, "updateCheckConfig " + check);
    }

    public static void forceUpdate(Context context) {
        Log.i(TAG, "no update");
    }
}
