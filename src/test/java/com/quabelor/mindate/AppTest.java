/*
 * Gives each job test a running backend replacement and a freshly reset app, plus helpers to drive
 * screens and seed data. startServer runs before every test: it starts the server, routes the
 * app's plain HTTP to it through the JVM proxy properties, and clears the chat client, event bus
 * and BaseApplication statics that would otherwise carry over from the last test. The seeding
 * helpers post straight to the server as other devices would, and store() exposes its data so
 * tests can set or check state directly. waitFor is the pacing loop that nearly every other helper
 * builds on: it runs the main looper while background requests finish.
 */
package com.quabelor.mindate;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.quabelor.mindate.Location.AMapLocation;
import com.quabelor.mindate.activity.BaseActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.server.BackendServer;
import com.quabelor.server.Store;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh backend replacement per test, the app's HTTP pointed at it through the proxy
 * settings, and the process-wide statics of the app put back to a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A new server is made by startServer and stopped by stopServer, so it lives for exactly one
     * test.
     */
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        // Tests that set http.proxyPort to 1 make every app request fail, and putting the saved
        // port back restores the server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        EMChatManager.getInstance().logout();
        // chat listeners, conversations and bus subscribers would keep the last test's screens and services
        for (String name : new String[] {"listeners", "conversations"}) {
            Field field = EMChatManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(EMChatManager.getInstance())).clear();
        }
        // With the default instance set to null, the next EventBus.getDefault call builds a new
        // bus with no subscribers left from earlier screens.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        BaseApplication.mUser = null;
        BaseApplication.chatUuid = null;
        BaseApplication.mLocation = new MLocation();
        BaseApplication.activityStack.clear();
        // mIdeaList is private, so it is reached and cleared by reflection.
        for (String name : new String[] {"mIdeaList"}) {
            Field field = BaseApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        BaseActivity.startCount = 0;
        // Runs after mUser is cleared, so the login user is read again from what is stored.
        CacheService.initLoginUser();
    }

    @After
    public void stopServer() throws Exception {
        EMChatManager.getInstance().logout();
        server.stop();
        // the location singleton would keep this test's Application: the next one makes its own
        Field location = AMapLocation.class.getDeclaredField("aMapLocation");
        location.setAccessible(true);
        // Cleared after the test, so the next test's location code builds its singleton against
        // that test's Application.
        location.set(null, null);
        LocationManagerProxy.geocoder = null;
    }

    /** Runs the main looper (advancing its clock) until the condition holds, for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        // Each round advances the looper clock by 100 ms, which runs timed posts and delays, then
        // sleeps 10 ms of real time so threads off the main looper can move on.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app's pending requests and posts finish. */
    protected static void settle() {
        // The deadline is measured in wall-clock time, so about 70 rounds of waitFor pass and the
        // looper clock moves on by roughly 7 s.
        long end = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the next activity the given one starts. */
    protected static Intent nextStarted(Activity activity) {
        // A one-slot array lets the lambda keep the intent it found, because a captured local
        // cannot be assigned.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for a toast with this text. */
    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The text of the TextView with this id under the view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The items of a list that has header or footer views. */
    protected static int count(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The view the list shows for an item. */
    protected static View row(ListView list, int position) {
        // Converts an item position to a child index: with one header, first visible position 0
        // and item 2, the child is 2 + 1 - 0 = 3.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Posts a form to the backend replacement directly, as another device would. */
    protected JSONObject post(String path, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Reads the arguments as key, value pairs and encodes only the values: ("word", "a b")
        // becomes word=a+b. An odd number of arguments indexes past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
                .openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(answer);
        }
        // Every answer is read as a JSON object, so this only suits endpoints that reply with one.
        return new JSONObject(answer.toString("UTF-8"));
    }

    /** Registers a user through the backend's third-party login and returns the app's model of it. */
    protected User makeUser(String fromId, String nickname, String sex) throws Exception {
        JSONObject answer = post("/appWeb/api/user/login", "user_from", "1", "from_id", fromId, "nickname", nickname,
                "sex", sex, "head_img", "");
        // The user_from value 1 and an empty head_img are sent for every user, so only fromId,
        // nickname and sex vary.
        return User.parseModel(answer.getString("user"), User.class);
    }

    /** Stores the user as the app's logged-in user. */
    protected User logIn(User user) {
        CacheService.saveLoginUser(user);
        return user;
    }

    /** Sends a one-to-one message as the sender's own device does. */
    protected void message(User from, User to, String text) throws Exception {
        post("/appWeb/api/message/send", "from", from.getUuid(), "to", to.getUuid(), "content", text, "token", from.getToken());
    }

    /** Logs the chat client in as the user and waits for its first poll of the inbox (later messages come as new). */
    protected void chatLogin(User user) {
        // The server's threads also use the store, so every access locks on it.
        synchronized (store()) {
            // Adds an inbox for the user if none is there, then waits for its key to leave the
            // map, which happens on the client's first poll.
            store().inboxes.computeIfAbsent(user.getUuid(), k -> new ArrayList<Object>());
        }
        // The callback ignores both outcomes, because success is judged only by the inbox wait
        // below.
        EMChatManager.getInstance().login(user.getUuid(), user.getToken(), new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        waitFor(() -> {
            synchronized (store()) {
                return !store().inboxes.containsKey(user.getUuid());
            }
        });
    }

    protected Store store() {
        return server.store;
    }

    /** Checks the user in with the word, which makes it one of the user's ideas. */
    protected void checkIn(User user, String word) throws Exception {
        post("/appWeb/api/idea/chatList", "uuid", user.getUuid(), "token", user.getToken(), "word", word);
    }

    /** Posts a say into the word's chat room, as the user's chat client would. */
    protected void say(User user, String word, String text) throws Exception {
        // The word must already be in store().words, created by a check-in, or the lookup answers
        // null.
        post("/im/send", "from", user.getUuid(), "to", store().words.get(word).room_id, "chatType", "ChatRoom",
                "body", text);
    }

    /** Gives the user a photo (a small real image served under /img/), as an upload would; answers its url. */
    protected String addPhoto(User user, String id) throws Exception {
        String url = "http://img.test/img/" + id + ".jpg";
        store().images.put(id + ".jpg", image());
        // Map.of gives an immutable map, so it is copied into a HashMap that the server side can
        // change.
        store().users.get(user.getUuid()).images.add(new HashMap<String, Object>(Map.of("id", id, "image_url", url)));
        return url;
    }

    /** A small real PNG image. */
    protected static byte[] image() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black, which is enough for it to decode as a real
        // picture.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
