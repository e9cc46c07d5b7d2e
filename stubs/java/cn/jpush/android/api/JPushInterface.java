/* Stand-in for the JPush client: keeps the stopped state in preferences, answers alias calls with 0 (stubs/, not the real SDK). */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

public class JPushInterface {

    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    private static final String TAG = "JPush";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    /**
     * Only logs here, whereas JPush's init starts its push service.
     */
    public static void init(Context context) {
        Log.i(TAG, "init");
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
        Log.i(TAG, "stopPush");
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
        Log.i(TAG, "resumePush");
    }

    /** Always succeeds: the callback gets code 0 on the main looper. */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        Log.i(TAG, "setAliasAndTags alias=" + alias + " tags=" + tags);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The code is always 0 here, while JPush can report a non-zero error code to the
                // callback.
                callback.gotResult(0, alias, tags);
            }
        });
    }
}
