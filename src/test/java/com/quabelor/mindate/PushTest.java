/*
 * Drives the app's two push receivers, JPush and MiPush, by sending their broadcasts to the
 * application and checking which activity each one starts. jpush and mipush build intents in each
 * SDK's format, then idle the main looper so the receiver runs before the test goes on. opened
 * then takes the next activity started from the application and checks its class and new-task
 * flag. room and soulmate post check-ins to the server, so a hot-group alert has a real room and
 * word id, and a common alert finds a user who shares words with the logged-in one.
 */
package com.quabelor.mindate;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.ChatHistoryActivity;
import com.quabelor.mindate.activity.CommonActivity;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.activity.GroupChat;
import com.quabelor.mindate.activity.MainActivity;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * Opening a JPush notification and clicking a MiPush one are the actions that lead to a
     * screen; the received and arrived actions only mark something unread.
     */
    private static final String OPENED = JPushInterface.ACTION_NOTIFICATION_OPENED;
    private static final String CLICKED = PushMessageReceiver.ACTION_RECEIVE_MESSAGE;
    /**
     * Broadcasts go through the application context, so every activity a receiver starts is
     * recorded on the application's shadow, not on an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void jpushLikeSetsTheDotAndOpenedNotificationsGoWhereTheirTypeSays() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "F"));
        ChatHistoryActivity a = start(ChatHistoryActivity.class);
        // A received like, with no alert text, shows the dot on the chat history screen that is
        // already open.
        jpush(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"like\"}", "");
        assertEquals(View.VISIBLE, a.findViewById(R.id.notify_message).getVisibility());

        jpush(OPENED, "{\"type\":\"notification_alert\"}", "");
        opened(MainActivity.class);
        jpush(OPENED, "{\"type\":\"like\"}", "");
        // Only the like type carries isFromLikepush; the notification_alert above opens the same
        // screen without it.
        assertTrue(opened(MainActivity.class).getBooleanExtra("isFromLikepush", false));
        jpush(OPENED, "{\"type\":\"assign_msg_alert\"}", "");
        opened(ExploreIdeaActivity.class);
        jpush(OPENED, "{\"type\":\"friend_online_alert\"}", "");
        opened(ChatHistoryActivity.class);
        String[] room = room(me);
        // The id is left unquoted, so the JSON carries the word id as a number while roomId is a
        // string. The word between the two # marks of the alert text becomes idea_word, here 猫.
        jpush(OPENED, "{\"type\":\"hot_group_alert\",\"roomId\":\"" + room[0] + "\",\"id\":" + room[1] + "}", "快来 #猫# 聊天");
        Intent group = opened(GroupChat.class);
        assertEquals("猫", group.getStringExtra("idea_word"));
        assertEquals(room[0], group.getStringExtra("roomId"));
        // an alert without #word# opens the room with no word
        jpush(OPENED, "{\"type\":\"hot_group_alert\",\"roomId\":\"" + room[0] + "\"}", "快来聊天");
        assertEquals("", opened(GroupChat.class).getStringExtra("idea_word"));
    }

    @Test
    public void mipushLikeSetsTheDotAndClickedNotificationsGoWhereTheirTypeSays() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "F"));
        mipush(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, "", "type", "like");
        // No screen is open in this test, so the like is checked through the unread flag that
        // CacheService keeps.
        assertTrue(CacheService.getUnReadNotify(app));

        mipush(CLICKED, "", "type", "notification_alert");
        opened(MainActivity.class);
        mipush(CLICKED, "", "type", "like");
        opened(MainActivity.class);
        mipush(CLICKED, "", "type", "assign_msg_alert");
        opened(ExploreIdeaActivity.class);
        mipush(CLICKED, "", "type", "friend_online_alert");
        opened(ChatHistoryActivity.class);
        String[] room = room(me);
        // MiPush takes the text from the message content and the room and word id from its extra
        // map; wordId arrives as the integer parsed from room[1].
        mipush(CLICKED, "快来 #猫# 聊天", "type", "hot_group_alert", "roomId", room[0], "id", room[1]);
        Intent group = opened(GroupChat.class);
        assertEquals("猫", group.getStringExtra("idea_word"));
        assertEquals(Integer.parseInt(room[1]), group.getIntExtra("wordId", 0));
        // content without #word# and no id extra: the room opens with no word and word id 0
        mipush(CLICKED, "快来聊天", "type", "hot_group_alert", "roomId", room[0]);
        group = opened(GroupChat.class);
        assertEquals("", group.getStringExtra("idea_word"));
        assertEquals(0, group.getIntExtra("wordId", -1));
        // The common type needs another user who shares words with me; without one it shows a
        // toast instead, as fullRoomAndNoSoulmateOpenNothing checks.
        soulmate(me);
        mipush(CLICKED, "", "type", "common");
        assertEquals("Wu", opened(CommonActivity.class).getStringExtra("nickname"));
    }

    @Test
    public void commonPushOpensCommonActivityShowingTheSoulmate() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "F"));
        soulmate(me);
        jpush(OPENED, "{\"type\":\"common\"}", "");
        // The intent the receiver started is handed to start, so the screen runs with the extras
        // the receiver chose.
        CommonActivity a = start(CommonActivity.class, opened(CommonActivity.class));
        assertEquals("Wu", ((TextView) a.findViewById(R.id.tv_user_name)).getText().toString());
        // tv_message shows how many words are shared, 2 for 猫 and 狗, and the list holds the same
        // two words with 狗 first.
        assertEquals("2", ((TextView) a.findViewById(R.id.tv_message)).getText().toString());
        ListView ideas = a.findViewById(R.id.lv_list);
        assertEquals(2, ideas.getCount());
        assertEquals("狗", ideas.getItemAtPosition(0));
    }

    @Test
    public void fullRoomAndNoSoulmateOpenNothing() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "F"));
        String[] room = room(me);
        // 5000 extra members on the 猫 word make its room count as full, so neither receiver opens
        // GroupChat for it.
        for (int i = 0; i < 5000; i++) {
            store().words.get("猫").members.add("U" + i);
        }
        jpush(OPENED, "{\"type\":\"hot_group_alert\",\"roomId\":\"" + room[0] + "\",\"id\":" + room[1] + "}", "快来 #猫# 聊天");
        mipush(CLICKED, "快来 #猫# 聊天", "type", "hot_group_alert", "roomId", room[0], "id", room[1]);
        // settle gives the receivers' work time to run, so the null check below is not made before
        // anything could have started.
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        jpush(OPENED, "{\"type\":\"common\"}", "");
        waitForToast("还没有和你有共同想法的人");
        // Resetting the toast record means the second wait needs a new toast from the MiPush
        // receiver and can't match the JPush one.
        ShadowToast.reset();
        mipush(CLICKED, "", "type", "common");
        waitForToast("还没有和你有共同想法的人");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void jpush(String action, String extra, String alert) {
        app.sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extra).putExtra(JPushInterface.EXTRA_ALERT, alert));
        // Idling the main looper delivers the broadcast and runs whatever it posted there before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A MiPush broadcast with the content and the extra (name, value, ...). */
    private void mipush(String action, String content, String... extra) {
        // For example, ("type", "hot_group_alert", "roomId", r) puts two entries into the extra
        // map; an odd count throws on extra[i + 1].
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        for (int i = 0; i < extra.length; i += 2) {
            message.getExtra().put(extra[i], extra[i + 1]);
        }
        app.sendBroadcast(new Intent(action).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity started from outside an activity, which must be of this type. */
    private Intent opened(Class<?> type) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent, since a lambda can't assign a
        // local. Each getNextStartedActivity call removes the intent it returns, so an earlier
        // push's screen is never seen twice.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // Starting an activity from a receiver's application context needs FLAG_ACTIVITY_NEW_TASK,
        // so every route must set it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return next[0];
    }

    /** The room of the word 猫 that I checked in with: room id and word id. */
    private String[] room(User me) throws Exception {
        // Checking in to 猫 through chatList gives the word its room_id and id in the store, and
        // the alerts then refer to both.
        post("/appWeb/api/idea/chatList", "uuid", me.getUuid(), "token", me.getToken(), "word", "猫");
        return new String[] {store().words.get("猫").room_id, store().words.get("猫").id};
    }

    /** Wu shares 猫 and 狗 with me. */
    private void soulmate(User me) throws Exception {
        User wu = makeUser("p2", "Wu", "M");
        // Both users check in to both words, so the store holds two words shared by exactly these
        // two users.
        for (User user : new User[] {me, wu}) {
            for (String word : new String[] {"猫", "狗"}) {
                post("/appWeb/api/idea/chatList", "uuid", user.getUuid(), "token", user.getToken(), "word", word);
            }
        }
    }
}
