/* Stand-in for the ShareSDK entry point: hands out the WeChat platform and logs set-up calls (stubs/, not the real SDK). */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

    private static final String TAG = "ShareSDK";

    public static void initSDK(Context context) {
        Log.i(TAG, "initSDK");
    }

    public static void removeCookieOnAuthorize(boolean remove) {
        Log.i(TAG, "removeCookieOnAuthorize " + remove);
    }

    /** Only WeChat sign-in is stood in; other names give null. */
    public static Platform getPlatform(Context context, String name) {
        return Wechat.NAME.equals(name) ? new Wechat() : null;
    }
}
