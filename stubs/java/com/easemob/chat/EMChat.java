/* Stand-in for the Easemob chat SDK: SDK entry point (stubs/, not the real SDK). */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static final EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    /** Nothing to set up: the client needs only its server address (EMChatManager). */
    public void init(Context context) {
    }
}
