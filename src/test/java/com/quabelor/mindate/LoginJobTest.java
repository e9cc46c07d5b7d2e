/*
 * Runs the login flows against the test backend. Email login is tested from both the welcome
 * screen and the email login screen, along with refusals for a wrong password or a malformed
 * email. WeChat login goes through the stubbed Wechat account, and two replies are checked that
 * must still close the loading dialog. assertLoggedIn checks every place a successful login lands:
 * the next screen, the cached user and its token, the Config copy, and the chat client.
 */
package com.quabelor.mindate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.alvaria.cn.R;
import com.easemob.chat.EMChatManager;
import com.quabelor.mindate.activity.EmailLoginActivity;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.server.Store;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import cn.sharesdk.wechat.friends.Wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobTest extends AppTest {

    /**
     * The Wechat account is set statically, so clearing it after each test keeps one test's
     * account from logging in the next.
     */
    @After
    public void clearWechat() {
        Wechat.setAccount(null, null, null, null, null);
    }

    @Test
    public void emailLoginOnWelcomeOpensIdeaEntry() throws Exception {
        String uuid = register("ann@mail.com");
        Activity welcome = login(WelcomeActivity.class, R.id.btn_login, "ann@mail.com", "secret1");
        assertLoggedIn(welcome, uuid);
    }

    @Test
    public void emailLoginOnEmailLoginScreenOpensIdeaEntry() throws Exception {
        String uuid = register("ann@mail.com");
        Activity screen = login(EmailLoginActivity.class, R.id.login, "ann@mail.com", "secret1");
        assertLoggedIn(screen, uuid);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndMalformedEmailSendsNothing() throws Exception {
        register("ann@mail.com");
        register("bob@mail"); // the backend takes it, so a login sent for it would issue a token
        // Tokens issued so far; an unchanged count after the refusals shows that no refused
        // attempt got a token.
        int tokens = store().tokens.size();
        rejects(WelcomeActivity.class, R.id.btn_login);
        rejects(EmailLoginActivity.class, R.id.login);
        assertEquals(tokens, store().tokens.size());
        // No token is cached, so no refused attempt left anyone logged in.
        assertNull(CacheService.getLoginUser().getToken());
    }

    @Test
    public void wechatWithoutClientAsksToInstallIt() {
        start(WelcomeActivity.class).findViewById(R.id.login_button).performClick();
        waitForToast("请安装微信客户端！");
        // With no account set, the tap ends in a toast and no user reaches the store.
        assertEquals(0, store().users.size());
    }

    @Test
    public void wechatAccountLogsInThroughUserLogin() {
        // The arguments are from id, union id, nickname, head image URL and sex. The store shows
        // the nickname trimmed from "Wei " to "Wei", sex "m" stored as "M", and user_from 0.
        Wechat.setAccount("wx-7", "union-7", "Wei ", "http://img.example.com/wei.jpg", "m");
        WelcomeActivity welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.login_button).performClick();

        assertEquals(ExploreIdeaActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        Store.User stored = store().users.values().iterator().next();
        assertEquals("0 wx-7 union-7 Wei M http://img.example.com/wei.jpg", stored.user_from + " " + stored.from_id
                + " " + stored.union_id + " " + stored.nickname + " " + stored.sex + " " + stored.head_img);
        assertEquals(stored.uuid, CacheService.getLoginUser().getUuid());
        // The chat login finishes after the next screen is started, so it is awaited rather than
        // asserted at once.
        waitFor(() -> stored.uuid.equals(EMChatManager.getInstance().getCurrentUser()));
    }

    /** An update answer (cancelled) and a reply that is not JSON (a portal page) both end the loading. */
    @Test
    public void updateAnswerAndUnreadableReplyEndTheLoading() throws Exception {
        register("ann@mail.com");
        // A minimum version above the app's turns the login answer into an update request.
        store().minVersion = "9.0";
        login(EmailLoginActivity.class, R.id.login, "ann@mail.com", "secret1");
        waitFor(() -> string(R.string.updateMsg).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Cancelling the update dialog with its negative button must also dismiss the loading
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // Starts a local server on a free port that answers every path with an HTML page. With the
        // proxy pointed at it, the login reply is not JSON, and the app must show server_problem
        // and end the loading.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>portal</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
            login(EmailLoginActivity.class, R.id.login, "ann@mail.com", "secret1");
            waitForToast(string(R.string.server_problem));
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        } finally {
            portal.stop(0);
        }
    }

    /** A wrong password shows the server's message; a malformed email shows email_wrong and opens nothing. */
    private static void rejects(Class<? extends Activity> type, int button) {
        // The wrong password goes to the server, and its message comes back as a toast that has to
        // be awaited.
        login(type, button, "ann@mail.com", "wrong1");
        waitForToast("密码错误");
        // The malformed email is refused before any request, so its toast is already the latest
        // one without waiting.
        Activity activity = login(type, button, "bob@mail", "secret1");
        assertEquals(string(R.string.email_wrong), ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Registers an email with the password secret1 as another device; answers its uuid. */
    private String register(String email) throws Exception {
        // The uuid is read from the user object in the register reply.
        return post("/appWeb/api/user/emailregister", "email", email, "password", "secret1", "nickname", "Ann",
                "sex", "F").getJSONObject("user").getString("uuid");
    }

    /**
     * Starts a fresh instance of the given screen on each call. Both screens share the email_input
     * and password_input ids, so only the button id differs.
     */
    private static Activity login(Class<? extends Activity> type, int button, String email, String password) {
        Activity activity = start(type);
        ((EditText) activity.findViewById(R.id.email_input)).setText(email);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(button).performClick();
        return activity;
    }

    private void assertLoggedIn(Activity activity, String uuid) {
        assertEquals(ExploreIdeaActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        User user = CacheService.getLoginUser();
        assertEquals(uuid, user.getUuid());
        // The store's token table maps the cached token back to this uuid, so the token was issued
        // for this user.
        assertEquals(uuid, store().tokens.get(user.getToken()).uuid);
        // The Config entry under login_user parses back to the same user.
        assertEquals(uuid, User.parseModel(Config.getString("login_user"), User.class).getUuid());
        waitFor(() -> uuid.equals(EMChatManager.getInstance().getCurrentUser()));
    }
}
