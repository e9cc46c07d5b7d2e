/* Stand-in for the Easemob chat SDK: SDK entry point (stubs/, not the real SDK). */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static final EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    /** Logs the last user in again, unless they logged out (the client needs only its server address). */
    public void init(Context context) {
        EMChatManager.getInstance().autoLogin(context);
    }
}
