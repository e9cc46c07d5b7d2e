/* Stand-in for ShareSDK's WeChat platform: no WeChat client here unless a test sets an account (stubs/, not the real SDK). */
package cn.sharesdk.wechat.friends;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    private static PlatformDb account;

    /** Test hook: the WeChat account the next sign-in gets; a null userId removes it. */
    public static void setAccount(String userId, String unionId, String userName, String userIcon, String gender) {
        if (userId == null) {
            account = null;
            return;
        }
        account = new PlatformDb();
        account.put("userID", userId);
        account.put("unionid", unionId);
        account.put("nickname", userName);
        account.put("icon", userIcon);
        account.put("gender", gender);
    }

    @Override
    public void showUser(String user) {
        final PlatformDb signedIn = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn == null) {
                    listener.onError(Wechat.this, ACTION_USER_INFOR, new WechatClientNotExistException());
                    return;
                }
                HashMap<String, Object> result = new HashMap<String, Object>();
                for (String key : new String[]{"userID", "unionid", "nickname", "icon", "gender"}) {
                    db.put(key, signedIn.get(key));
                    result.put(key, signedIn.get(key));
                }
                listener.onComplete(Wechat.this, ACTION_USER_INFOR, result);
            }
        });
    }
}
