/* Stand-in for the Xiaomi push client: nothing is registered here, so unregistering only logs (stubs/, not the real SDK). */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {

    public static void unregisterPush(Context context) {
        Log.i("MiPush", "unregisterPush");
    }
}
