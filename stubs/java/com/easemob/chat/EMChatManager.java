/* Stand-in for the Easemob chat SDK: the chat client over the backend replacement's /im API (stubs/, not the real SDK). */
// Protocol (form bodies url-encoded, answers JSON):
// POST /im/login   form user, password (the user's live app token) -> {"code":"200"}
// POST /im/send    form from, to, chatType (Chat|ChatRoom), body, nickname -> {"code":"200"}
// POST /im/join    form user, room ; POST /im/leave form user, room -> {"code":"200"}
// GET  /im/inbox?user=U -> {"messages":[{"from":..,"to":..,"chatType":"Chat"|"ChatRoom","body":"text","time":<ms>,"nickname":..}]} (the server removes what it returns)
package com.easemob.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EMChatManager {

    public static final String SERVER_URL = "http://im.chat-server.example/im";

    private static final String TAG = "EMChatManager";
    private static final ThreadFactory DAEMON = r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    };
    private static final EMChatManager instance = new EMChatManager();

    private final ExecutorService requests = Executors.newCachedThreadPool(DAEMON);
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(DAEMON);
    private final Map<String, EMConversation> conversations = new ConcurrentHashMap<>();
    private final Map<EMEventListener, List<EMNotifierEvent.Event>> listeners = new ConcurrentHashMap<>();
    private volatile String currentUser;
    private ScheduledFuture<?> polling;
    /** The logged-in user and password (token), kept until logout (EMChat.init logs them in again). */
    private SharedPreferences saved;

    public static EMChatManager getInstance() {
        return instance;
    }

    /** Logs in, then polls the user's inbox every second until logout. */
    public void login(final String user, final String password, final EMCallBack callBack) {
        requests.execute(() -> {
            JSONObject answer = post("/login", "user", user, "password", password);
            boolean ok = isOk(answer);
            if (ok) {
                logout();
                currentUser = user;
                if (saved != null) {
                    saved.edit().putString("user", user).putString("password", password).apply();
                }
            }
            done(callBack, answer);
            synchronized (this) {
                if (ok && user.equals(currentUser)) {
                    AtomicBoolean offline = new AtomicBoolean(true);
                    // Messages arrive by polling, up to a second late, whereas Easemob pushes them
                    // over its open connection.
                    polling = poller.scheduleWithFixedDelay(() -> poll(user, offline), 0, 1, TimeUnit.SECONDS);
                }
            }
        });
    }

    public synchronized void logout() {
        if (polling != null) {
            polling.cancel(false);
            polling = null;
        }
        currentUser = null;
        if (saved != null) {
            saved.edit().clear().apply();
        }
    }

    /** As the SDK does at start: the user who did not log out is logged in again. */
    void autoLogin(Context context) {
        saved = context.getSharedPreferences("easemob", Context.MODE_PRIVATE);
        if (saved.contains("user")) {
            login(saved.getString("user", null), saved.getString("password", null), null);
        }
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /** Conversations live in memory only: nothing to load. */
    public void loadAllConversations() {
    }

    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        listeners.put(listener, Arrays.asList(events));
    }

    public void unregisterEventListener(EMEventListener listener) {
        listeners.remove(listener);
    }

    /** The conversation with a user or of a room, created when absent. */
    public EMConversation getConversationByType(String username, EMConversation.EMConversationType type) {
        return conversations.computeIfAbsent(username, k -> new EMConversation());
    }

    /** Sends as the logged-in user; the message joins its conversation whether or not the server took it. */
    public void sendMessage(final EMMessage message, final EMCallBack callBack) {
        message.from = currentUser;
        message.msgTime = System.currentTimeMillis();
        requests.execute(() -> {
            String nickname = message.attributes.get("nickname");
            JSONObject answer = post("/send", "from", message.from, "to", message.to, "chatType", message.chatType.name(),
                    "body", message.body.getMessage(), "nickname", nickname == null ? "" : nickname);
            getConversationByType(message.to, EMConversation.EMConversationType.valueOf(message.chatType.name()))
                    .addMessage(message, false);
            done(callBack, answer);
        });
    }

    public void joinChatRoom(final String roomId, final EMCallBack callBack) {
        final String user = currentUser;
        requests.execute(() -> done(callBack, post("/join", "user", user, "room", roomId)));
    }

    public void leaveChatRoom(final String roomId) {
        final String user = currentUser;
        requests.execute(() -> post("/leave", "user", user, "room", roomId));
    }

    /** Fetches the inbox, files each message in its conversation as unread and tells the listeners. */
    private void poll(String user, AtomicBoolean offline) {
        try {
            JSONArray array = request("/inbox?user=" + URLEncoder.encode(user, "UTF-8")).getJSONArray("messages");
            if (!user.equals(currentUser)) {
                return;
            }
            List<EMMessage> messages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                EMMessage message = new EMMessage(EMMessage.Type.TXT);
                message.from = json.getString("from");
                message.to = json.getString("to");
                message.chatType = EMMessage.ChatType.valueOf(json.getString("chatType"));
                message.body = new TextMessageBody(json.getString("body"));
                message.msgTime = json.getLong("time");
                if (json.has("nickname")) {
                    message.setAttribute("nickname", json.getString("nickname"));
                }
                getConversationByType(message.chatType == EMMessage.ChatType.Chat ? message.from : message.to,
                        EMConversation.EMConversationType.valueOf(message.chatType.name())).addMessage(message, true);
                messages.add(message);
            }
            if (offline.getAndSet(false)) {
                if (!messages.isEmpty()) {
                    notify(EMNotifierEvent.Event.EventOfflineMessage, messages);
                }
            } else {
                for (EMMessage message : messages) {
                    notify(EMNotifierEvent.Event.EventNewMessage, message);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "inbox of " + user, e);
        }
    }

    private void notify(EMNotifierEvent.Event event, Object data) {
        for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> entry : listeners.entrySet()) {
            if (entry.getValue().contains(event)) {
                entry.getKey().onEvent(new EMNotifierEvent(event, data));
            }
        }
    }

    private static boolean isOk(JSONObject answer) {
        return "200".equals(answer.optString("code"));
    }

    private static void done(EMCallBack callBack, JSONObject answer) {
        if (callBack == null) {
            return;
        }
        if (isOk(answer)) {
            callBack.onSuccess();
        } else {
            callBack.onError(answer.optInt("code", -1), answer.optString("message"));
        }
    }

    /** POSTs the form (name, value, ...); answers the server's JSON, or code -1 and the failure. */
    private static JSONObject post(String path, String... form) {
        try {
            return request(path, form);
        } catch (Exception e) {
            return new JSONObject(Map.of("code", -1, "message", String.valueOf(e)));
        }
    }

    /** GET, or POST when form fields (name, value, ...) are given; answers the JSON body. */
    private static JSONObject request(String path, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
        try {
            if (form.length > 0) {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < form.length; i += 2) {
                    body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
