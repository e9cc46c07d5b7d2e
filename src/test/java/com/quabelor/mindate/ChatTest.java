/*
 * Checks the one-to-one chat screen, the chat history list and the group chat against the backend
 * replacement, with two or more users set up through the same API other devices would use.
 * One-to-one chats are opened through chatIntent, the intent a history row builds, and every
 * screen's list is read through its adapter, whose wrapped adapter leaves out headers and footers.
 * Messages are sent either by the screens or directly with message and /im/send, and results are
 * checked both in the lists and in the server's inboxes and the local DbService. Network failure
 * is produced by moving the proxy port to 1, and the time zone is reset after every test.
 */
package com.quabelor.mindate;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.ChatHistoryActivity;
import com.quabelor.mindate.activity.ChatMsgActivity;
import com.quabelor.mindate.activity.GroupChat;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.custom.maxwin.view.XListView;
import com.quabelor.mindate.model.IMEntity;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.DbService;
import com.quabelor.mindate.service.MessageService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    @Test
    public void chatSendsAndReceivesAndResetsUnread() throws Exception {
        // Wu's message is sent before the chat client logs in, so it is already waiting when the
        // chat screen loads.
        User me = logIn(makeUser("c1", "Lin", "F"));
        User wu = makeUser("c2", "Wu", "M");
        message(wu, me, "hi");
        chatLogin(me);
        DbService db = new DbService(RuntimeEnvironment.getApplication());
        // An unread count of 1 is stored first so that opening the chat can be seen to reset it to
        // 0.
        db.setunreadNum(me.getUuid(), wu.getUuid(), 1);

        ChatMsgActivity a = start(ChatMsgActivity.class, chatIntent(wu));
        ListView list = a.findViewById(R.id.lv_list);
        waitFor(() -> list.getCount() == 1);
        assertEquals("hi", row(list, 0, IMEntity.MessageType.RECEVECIE_MESSAGE).getMessage().getBody());
        assertEquals(0, db.getUnReadNum(me.getUuid(), wu.getUuid()));

        ((EditText) a.findViewById(R.id.et_input)).setText("hello");
        a.findViewById(R.id.btn_send).performClick();
        // Status 1 marks a message the server accepted; the row is at position 1 because Wu's "hi"
        // is at 0.
        waitFor(() -> row(list, 1, IMEntity.MessageType.SEND_MESSAGE).getStatus() == 1);
        // Reads Wu's inbox from the server to prove the message reached the other side.
        JSONArray inbox = post("/im/inbox", "user", wu.getUuid()).getJSONArray("messages");
        assertEquals("hello", inbox.getJSONObject(0).getString("body"));
        assertEquals(me.getUuid(), inbox.getJSONObject(0).getString("from"));

        // Sent while the screen is open, so it must arrive through the live chat client, giving
        // three rows and three stored chats.
        message(wu, me, "again");
        waitFor(() -> list.getCount() == 3);
        assertEquals("again", row(list, 2, IMEntity.MessageType.RECEVECIE_MESSAGE).getMessage().getBody());
        assertEquals(3, db.getChats(me.getUuid(), wu.getUuid()).size());
    }

    @Test
    public void failedSendShowsResendWhichPostsAgainAndEmptyTextSendsNothing() throws Exception {
        User me = logIn(makeUser("c1", "Lin", "F"));
        User wu = makeUser("c2", "Wu", "M");
        ChatMsgActivity a = start(ChatMsgActivity.class, chatIntent(wu));
        ListView list = a.findViewById(R.id.lv_list);
        // Pressed with an empty input, which adds no row.
        a.findViewById(R.id.btn_send).performClick();
        assertEquals(0, list.getCount());

        String port = System.getProperty("http.proxyPort");
        // With the proxy on port 1 the send fails, which leaves status 0 on both the row and the
        // stored chat.
        System.setProperty("http.proxyPort", "1");
        ((EditText) a.findViewById(R.id.et_input)).setText("hello");
        a.findViewById(R.id.btn_send).performClick();
        IMEntity sent = row(list, 0, IMEntity.MessageType.SEND_MESSAGE);
        waitFor(() -> sent.getStatus() == 0);
        // A fresh row view shows whether the failed message offers resend.
        View resend = list.getAdapter().getView(0, null, list).findViewById(R.id.resend);
        assertEquals(View.VISIBLE, resend.getVisibility());
        DbService db = new DbService(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getChats(me.getUuid(), wu.getUuid()).get(0).getStatus());

        // The port is restored before resend, so the second attempt reaches the server and both
        // statuses become 1.
        System.setProperty("http.proxyPort", port);
        resend.performClick();
        waitFor(() -> sent.getStatus() == 1);
        assertEquals(1, db.getChats(me.getUuid(), wu.getUuid()).get(0).getStatus());
        assertEquals("hello", post("/im/inbox", "user", wu.getUuid()).getJSONArray("messages").getJSONObject(0).getString("body"));
    }

    @Test
    public void historyShowsFriendsNewestFirstSearchesAndOpensChat() throws Exception {
        User me = logIn(makeUser("c1", "Lin", "F"));
        User wu = twoFriends(me);
        // Wu gets 2 unread, and Zhao keeps none.
        new DbService(RuntimeEnvironment.getApplication()).setunreadNum(me.getUuid(), wu.getUuid(), 2);
        // Checking in with the word and joining its room makes the room the third history row.
        post("/appWeb/api/idea/chatList", "uuid", me.getUuid(), "token", me.getToken(), "word", "猫");
        post("/im/join", "user", me.getUuid(), "room", store().words.get("猫").room_id);
        ChatHistoryActivity a = start(ChatHistoryActivity.class);
        ListView list = a.findViewById(R.id.lv_list);
        // Zhao's chat is the newest, Wu's is dated 2020, and the room is last.
        waitFor(() -> names(list).equals(Arrays.asList("Zhao", "Wu", "猫")));
        // A row with no unread messages hides its count.
        assertEquals(View.GONE, historyRow(list, 0).findViewById(R.id.tv_unread).getVisibility());
        assertEquals("2", ((TextView) historyRow(list, 1).findViewById(R.id.tv_unread)).getText().toString());

        EditText search = a.findViewById(R.id.search);
        // The lower-case "wu" still finds Wu, so the search ignores case.
        search.setText("wu");
        assertEquals(Arrays.asList("Wu"), names(list));
        // nobody matches: the list is told, so it shows no rows
        search.setText("xyz");
        assertEquals(Arrays.asList(), names(list));
        // The view's count has to follow the adapter's, or rows from the previous result would
        // stay shown.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        search.setText("");
        assertEquals(Arrays.asList("Zhao", "Wu", "猫"), names(list));
        // Tapping the room row opens GroupChat with that room's id.
        historyRow(list, 2).performClick();
        Intent room = nextStarted(a);
        assertEquals(GroupChat.class.getName(), room.getComponent().getClassName());
        assertEquals(store().words.get("猫").room_id, room.getStringExtra("roomId"));
        // Tapping a friend row opens the one-to-one chat with the friend's uuid.
        historyRow(list, 1).performClick();
        Intent chat = nextStarted(a);
        assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(wu.getUuid(), chat.getStringExtra("s_uuid"));

        ChatMsgActivity c = start(ChatMsgActivity.class, chat);
        ((EditText) c.findViewById(R.id.et_input)).setText("hey");
        c.findViewById(R.id.btn_send).performClick();
        // Sending from the chat stores a new message, which moves Wu ahead of Zhao.
        assertEquals(Arrays.asList("Wu", "Zhao", "猫"), names(list));
        // a message stored while a search is shown keeps the search's rows
        search.setText("wu");
        ((EditText) c.findViewById(R.id.et_input)).setText("again");
        c.findViewById(R.id.btn_send).performClick();
        // The list is still the search's one row after the second message.
        assertEquals(Arrays.asList("Wu"), names(list));

        // a row found by search keeps its group id, as the full list does
        IdeaAroundUser group = new IdeaAroundUser();
        group.setNickname("Group");
        group.setIdea(new Idea());
        group.setUpdate_time("");
        group.setGroup_id("G1");
        DbService db = new DbService(RuntimeEnvironment.getApplication());
        db.addFriend(me.getUuid(), group);
        // The search has to return group ids too, not only the friend fields the full list shows.
        assertEquals("G1", db.searchFriend(me.getUuid(), "Group", 1).get(0).getGroup_id());
    }

    /** Load-more under a search brings the search's next page, not the rest of all friends. */
    @Test
    public void historySearchLoadsItsOwnNextPage() throws Exception {
        User me = logIn(makeUser("c1", "Lin", "F"));
        // 21 nicknames start with "Fan" and three with "Zhao", giving 24 friends in all.
        for (int i = 0; i < 24; i++) {
            message(makeUser("f" + i, (i < 21 ? "Fan" : "Zhao") + i, "M"), me, "hi");
        }
        ChatHistoryActivity a = start(ChatHistoryActivity.class);
        ListView list = a.findViewById(R.id.lv_list);
        // The first load shows 20 rows, one page.
        waitFor(() -> names(list).size() == 20);
        ((EditText) a.findViewById(R.id.search)).setText("fan");
        // The search also fills a page: 20 of the 21 Fans.
        assertEquals(20, names(list).size());
        ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0).performClick();
        // The next search page adds only the 21st Fan, giving 21 rows, all of them Fans.
        assertEquals(21, names(list).size());
        assertTrue(names(list).stream().allMatch(n -> n.startsWith("Fan")));
    }

    /** A friend list that cannot be fetched, on the network or with no network at all, ends the refresh. */
    @Test
    public void historyWithoutTheServerEndsTheRefresh() throws Exception {
        logIn(makeUser("c1", "Lin", "F"));
        String port = System.getProperty("http.proxyPort");
        // Port 1 makes the friend-list request fail, which has to show server_problem and hide the
        // refresh header.
        System.setProperty("http.proxyPort", "1");
        ChatHistoryActivity a = start(ChatHistoryActivity.class);
        XListView list = a.findViewById(R.id.lv_list);
        waitForToast(string(R.string.server_problem));
        assertEquals(View.GONE, header(list).getVisibility());
        System.setProperty("http.proxyPort", port);
        // With no active network, a refresh shows netword_fail straight away, with no wait, and
        // still ends the refresh.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.goRefresh();
        assertEquals(string(R.string.netword_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, header(list).getVisibility());
    }

    @Test
    public void historyWithAnExpiredLoginGoesToWelcome() throws Exception {
        User me = makeUser("c1", "Lin", "F");
        // The server turns down a token that isn't the user's, so the list load comes back as an
        // outdated login.
        me.setToken("expired");
        logIn(me);
        ChatHistoryActivity a = start(ChatHistoryActivity.class);
        waitForToast(string(R.string.login_outdate));
        assertEquals(WelcomeActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // Besides opening WelcomeActivity, the screen finishes and the stored login user is gone.
        assertTrue(a.isFinishing());
        assertNull(CacheService.getLoginUser());
    }

    /** An incoming message reloads the list, and keeps a search shown to its matches. */
    @Test
    public void historyReloadsOnIncomingMessage() throws Exception {
        User me = logIn(makeUser("c1", "Lin", "F"));
        User wu = twoFriends(me);
        // a device outside GMT+8: chat times must still sort with the server's
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ChatHistoryActivity a = start(ChatHistoryActivity.class);
        ListView list = a.findViewById(R.id.lv_list);
        waitFor(() -> names(list).equals(Arrays.asList("Zhao", "Wu")));
        // Starts MessageService, which is what reacts to incoming chat messages.
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        // Reads my inbox directly before the chat client logs in.
        post("/im/inbox", "user", me.getUuid());
        chatLogin(me);
        message(wu, me, "new");
        // A new message from Wu moves him first and shows 1 unread.
        waitFor(() -> names(list).equals(Arrays.asList("Wu", "Zhao")));
        assertEquals("1", ((TextView) historyRow(list, 0).findViewById(R.id.tv_unread)).getText().toString());
        ((EditText) a.findViewById(R.id.search)).setText("zhao");
        message(wu, me, "more");
        // The second message is waited on through its stored unread count, then settle lets the
        // reload finish before the list is checked.
        waitFor(() -> new DbService(a).getUnReadNum(me.getUuid(), wu.getUuid()) == 2);
        settle();
        assertEquals(Arrays.asList("Zhao"), names(list));
    }

    @Test
    public void groupChatJoinsShowsAndSendsToTheRoom() throws Exception {
        User me = logIn(makeUser("c1", "Lin", "F"));
        User wu = makeUser("c2", "Wu", "M");
        // My check-in creates the word's chat room, and Wu joins it.
        post("/appWeb/api/idea/chatList", "uuid", me.getUuid(), "token", me.getToken(), "word", "猫");
        String room = store().words.get("猫").room_id;
        post("/im/join", "user", wu.getUuid(), "room", room);
        chatLogin(me);
        GroupChat a = start(GroupChat.class, new Intent().putExtra("idea_word", "猫").putExtra("roomId", room));
        // Opening GroupChat has to add me to the room's members on the server.
        waitFor(() -> store().words.get("猫").members.contains(me.getUuid()));

        post("/im/send", "from", wu.getUuid(), "to", room, "chatType", "ChatRoom", "body", "喵", "nickname", "Wu");
        ListView list = a.findViewById(R.id.lv_list);
        waitFor(() -> list.getCount() == 1);
        assertEquals("喵", row(list, 0, IMEntity.MessageType.RECEVECIE_MESSAGE).getMessage().getBody());

        ((EditText) a.findViewById(R.id.et_input)).setText("hi");
        a.findViewById(R.id.btn_send).performClick();
        waitFor(() -> list.getCount() == 2);
        assertEquals("hi", row(list, 1, IMEntity.MessageType.SEND_MESSAGE).getMessage().getBody());
        // Index 1 because Wu's "喵" was the first say in the store.
        assertEquals("hi", store().says.get(1).content);
        assertEquals("hi", post("/im/inbox", "user", wu.getUuid()).getJSONArray("messages").getJSONObject(0).getString("body"));
    }

    @After
    public void resetTimeZone() {
        // Setting null puts back the JVM's own default zone after a test that set UTC.
        TimeZone.setDefault(null);
    }

    /** Wu and Zhao message me; Zhao's chat is now (server time, GMT+8), Wu's an old one. Answers Wu. */
    private User twoFriends(User me) throws Exception {
        User wu = makeUser("c2", "Wu", "M");
        User zhao = makeUser("c3", "Zhao", "M");
        message(wu, me, "hi");
        message(zhao, me, "yo");
        // Wu's friendship time is set far in the past, which makes Zhao's newer chat sort first.
        store().users.get(me.getUuid()).friends.put(wu.getUuid(), "2020-01-01 10:00:00");
        return wu;
    }

    private static ListAdapter history(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < history(list).getCount(); i++) {
            names.add(((User) history(list).getItem(i)).getNickname());
        }
        return names;
    }

    /** The list's "refreshing" header text. */
    private static View header(ListView list) {
        // Position 0 of the list's full adapter is the header, and its first child is the refresh
        // text.
        return ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
    }

    private static View historyRow(ListView list, int position) {
        return history(list).getView(position, null, list);
    }


    /** The intent a chat-history row opens. */
    private static Intent chatIntent(User friend) {
        // The extras copy what a history row sends, with empty head and word.
        return new Intent(RuntimeEnvironment.getApplication(), ChatMsgActivity.class).putExtra("head", "")
                .putExtra("s_uuid", friend.getUuid()).putExtra("name", friend.getNickname()).putExtra("word", "")
                .putExtra("user", friend).putExtra("from", "list");
    }

    private static IMEntity row(ListView list, int position, IMEntity.MessageType type) {
        // Checks the entity's type too, so a wrong position fails at once.
        IMEntity entity = (IMEntity) list.getItemAtPosition(position);
        assertEquals(type, entity.getType());
        return entity;
    }
}
