/*
 * Exercises the settings screen: the version label, the contact dialog, the agreement link and the
 * three outcomes of confirming logout. A logout that succeeds must clear the chat login, the
 * server token, JPush, the saved login, location and ideas, and finish every open activity before
 * opening the welcome screen. A logout whose server request fails only shows a toast and keeps
 * everything, and one with no network only closes the dialog. Each test logs in through the shared
 * setup first, and the failure case points the HTTP proxy at a port with no listener.
 */
package com.quabelor.mindate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.alvaria.cn.R;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.quabelor.mindate.activity.AgreementActivity;
import com.quabelor.mindate.activity.SettingActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.jpush.android.api.JPushInterface;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTest {

    @Test
    public void showsVersionContactAndAgreement() {
        SettingActivity a = start(SettingActivity.class);
        assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
        a.findViewById(R.id.contact_textView).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("contact@support.example", shadowOf(contact).getMessage().toString());
        // The positive button only dismisses the contact dialog; settle lets the dismissal take
        // effect before isShowing is read.
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(contact.isShowing());
        a.findViewById(R.id.agree_textView).performClick();
        assertEquals(AgreementActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void logoutEndsTheSessionAndOpensWelcome() throws Exception {
        User me = logIn(makeUser("s1", "Lin", "M"));
        // A saved location and last idea give logout something to clear, checked below through
        // Config and the idea list.
        CacheService.saveLoactionInfo(new MLocation());
        BaseApplication.saveLastSelectIdea("咖啡");
        // An activity under the settings screen shows that logout finishes the whole stack, not
        // only the screen that asked.
        Activity below = start(AgreementActivity.class);
        SettingActivity a = start(SettingActivity.class);
        // The callback does nothing; the login is confirmed by polling the current user below.
        EMChatManager.getInstance().login(me.getUuid(), me.getToken(), new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        waitFor(() -> EMChatManager.getInstance().getCurrentUser() != null);

        a.findViewById(R.id.logout_textView).performClick();
        assertEquals(string(R.string.log_out), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertNull(EMChatManager.getInstance().getCurrentUser());
        // The token is gone from the server store, so the logout request reached the server.
        assertFalse(store().tokens.containsKey(me.getToken()));
        assertTrue(JPushInterface.isPushStopped(a));
        // JPush logs the alias it sets, so a line starting with an alias assignment shows that
        // logout reset it.
        assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(l -> l.msg.startsWith("setAliasAndTags alias= ")));
        assertNull(Config.getString("login_user"));
        assertNull(Config.getString("user_location_info"));
        assertTrue(BaseApplication.getMIdeaList().isEmpty());
        assertTrue(below.isFinishing() && a.isFinishing());
    }

    @Test
    public void failedLogoutKeepsTheLoginAndSaysSo() throws Exception {
        User me = logIn(makeUser("s1", "Lin", "M"));
        SettingActivity a = start(SettingActivity.class);
        chatLogin(me);
        // Binding port 0 gets a free port and the try closes the socket, so the proxy port set
        // here has nothing listening and the logout request can't connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        a.findViewById(R.id.logout_textView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.server_problem));
        // After the server error the chat login and the cached token are both kept, and no screen
        // opens.
        assertEquals(me.getUuid(), EMChatManager.getInstance().getCurrentUser());
        assertEquals(me.getToken(), CacheService.getLoginUser().getToken());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void logoutWithoutConnectionOnlyClosesTheDialog() throws Exception {
        User me = logIn(makeUser("s1", "Lin", "M"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network as the active one makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SettingActivity a = start(SettingActivity.class);
        a.findViewById(R.id.logout_textView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Without a connection, confirming only closes the dialog: nothing starts, the screen
        // stays open and the token stays valid on the server and in the cache.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertTrue(store().tokens.containsKey(me.getToken()));
        assertEquals(me.getToken(), CacheService.getLoginUser().getToken());
    }
}
