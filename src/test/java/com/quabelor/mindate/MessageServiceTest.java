/*
 * Checks MessageService against the test backend's chat endpoints, reading what it stored through
 * a DbService built on the same Robolectric application. A test logs a user in and starts the
 * service with create and startCommand. chatLogin then connects it, after which queued and live
 * messages arrive asynchronously. They are checked through unread counts, friend-table rows,
 * cumulative broadcast counts and notifications. The connectivity test instead sends the
 * platform's connectivity broadcast and reads the resulting NetworkStateChangedEvent through the
 * Catcher subscriber.
 */
package com.quabelor.mindate;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quabelor.mindate.activity.ChatHistoryActivity;
import com.quabelor.mindate.event.NetworkStateChangedEvent;
import com.quabelor.mindate.model.IMEntity;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.DbService;
import com.quabelor.mindate.service.MessageService;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same Application the service runs in. The unread counts and friend rows the
     * assertions check are read through it.
     */
    private final DbService db = new DbService(app);

    @Test
    public void countsOfflineMessagesOncePerSenderThenNewAndRoomMessages() throws Exception {
        User me = logIn(makeUser("m1", "Lin", "F"));
        User wu = makeUser("m2", "Wu", "M");
        User zhao = makeUser("m3", "Zhao", "M");
        // Checking in with 猫 creates that word's room in the store, and its id is read back and
        // joined.
        post("/appWeb/api/idea/chatList", "uuid", me.getUuid(), "token", me.getToken(), "word", "猫");
        String room = store().words.get("猫").room_id;
        post("/im/join", "user", me.getUuid(), "room", room);
        // A friend row keyed by my own uuid and carrying the room id stands for the room. Its
        // empty update time is checked later to have changed.
        IdeaAroundUser roomRow = new IdeaAroundUser();
        roomRow.setUuid(me.getUuid());
        roomRow.setIdea(new Idea());
        roomRow.setRoom_id(room);
        roomRow.setUpdate_time("");
        db.addFriend(me.getUuid(), roomRow);
        // Wu has a row before any message while Zhao does not, so the run covers both a known and
        // a new sender.
        db.updateFriend(me.getUuid(), new IMEntity.SendUser(wu.getUuid(), 0));
        // All three messages are sent before chatLogin, so they wait on the backend until the
        // service connects.
        message(wu, me, "1");
        message(wu, me, "2");
        message(zhao, me, "3");
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);

        chatLogin(me);
        // broadcasts counts every matching broadcast so far. Here 2 means one per sender for the
        // queued batch (Wu 2 messages, Zhao 1), not one per message.
        waitFor(() -> broadcasts("action.unreadMsgCount") == 2);
        assertEquals(2, db.getUnReadNum(me.getUuid(), wu.getUuid()));
        assertEquals(1, db.getUnReadNum(me.getUuid(), zhao.getUuid()));
        assertNotEquals("1970-01-01 08:00:00", friend(me, wu.getUuid()).getUpdate_time());
        // a first message from someone new adds them to the friend table, named
        assertEquals("Zhao", friend(me, zhao.getUuid()).getNickname());

        // A live message afterwards adds one more broadcast, making 3, and raises Wu's unread
        // count from 2 to 3.
        message(wu, me, "4");
        waitFor(() -> broadcasts("action.unreadMsgCount") == 3);
        assertEquals(3, db.getUnReadNum(me.getUuid(), wu.getUuid()));

        // A room message is counted under the room id, announced with the chatroom action, and it
        // updates the room row's time.
        post("/im/send", "from", wu.getUuid(), "to", room, "chatType", "ChatRoom", "body", "喵", "nickname", "Wu");
        waitFor(() -> broadcasts("action.unreadMsgCountChatroom") == 1);
        assertEquals(1, db.getUnReadNum(me.getUuid(), room));
        assertNotEquals("0", friend(me, me.getUuid()).getUpdate_time());
    }

    @Test
    public void notifiesOnlyInBackgroundAndTheNotificationOpensChatHistory() throws Exception {
        User me = logIn(makeUser("m1", "Lin", "F"));
        User wu = makeUser("m2", "Wu", "M");
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        chatLogin(me);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // While the app counts as in the foreground, a message only updates the unread count and
        // the friend name. settle gives any notification time to appear before the test asserts
        // that none did.
        message(wu, me, "hi");
        waitFor(() -> db.getUnReadNum(me.getUuid(), wu.getUuid()) == 1);
        settle();
        assertEquals("Wu", friend(me, wu.getUuid()).getNickname());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Reporting the app's only process as cached makes it count as in the background, so the
        // next message posts a notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        message(wu, me, "there");
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The ticker joins the sender's nickname and the text with a colon, and the notification's
        // intent opens ChatHistoryActivity.
        assertEquals("Wu:there", notification.tickerText.toString());
        assertEquals(ChatHistoryActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void connectivityChangeStartsMessageServiceAndPostsTheState() {
        Catcher catcher = new Catcher();
        EventBus.getDefault().register(catcher);
        // With Robolectric's default network state, this first broadcast starts MessageService and
        // reports a connection.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(catcher.event.isInternetConnected());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking both Wi-Fi and mobile as disconnected makes the next broadcast report no
        // connection.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(catcher.event.isInternetConnected());
    }

    /**
     * greenrobot's EventBus finds subscriber methods named onEvent by reflection, so the class and
     * the method are public. Only the latest event is kept.
     */
    public static class Catcher {
        NetworkStateChangedEvent event;

        public void onEvent(NetworkStateChangedEvent event) {
            this.event = event;
        }
    }


    /**
     * Sums over all broadcasts sent since the test began, so the expected counts grow
     * cumulatively.
     */
    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** The friend-table row of fUuid (my own uuid for the room's row), whose update time is the chat time. */
    private IdeaAroundUser friend(User me, String fUuid) {
        // Only page 1 of my friend rows is searched. The method returns null when fUuid has no row
        // there.
        List<IdeaAroundUser> rows = db.getDbFriends(me.getUuid(), 1);
        for (IdeaAroundUser row : rows) {
            if (row.getUuid().equals(fUuid)) {
                return row;
            }
        }
        return null;
    }
}
