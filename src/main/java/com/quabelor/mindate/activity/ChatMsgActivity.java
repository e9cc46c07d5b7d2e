/*
 * Loads this friend's stored rows into msgs and shows them through ChatMsgListAdapter. While the
 * screen is resumed, it listens to the chat client. receive runs on each event and on resume and
 * pause, and copies newly arrived messages into the chat table and into msgs. Sending stores the
 * row first and then sets its status from the server's answer. BaseApplication.chatUuid names this
 * chat only between onResume and onPause.
 */
package com.quabelor.mindate.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.quabelor.event.bus.EventBusManager;
import com.quabelor.http.HttpManger;
import com.quabelor.mindate.adapter.ChatMsgListAdapter;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.event.AfterInsertMsg;
import com.quabelor.mindate.model.IMEntity;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.DbService;
import com.quabelor.util.UIUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单聊: the chat with one friend. Its rows are kept in the chat table; text is sent through
 * /message/send and the friend's messages come from the chat client.
 */
public class ChatMsgActivity extends BaseActivity implements EMEventListener {

    /**
     * These come from the opening intent. sUuid keys both the stored chat and the client
     * conversation, and myUuid is the logged-in user.
     */
    private String head, sUuid, name, word, myUuid;
    private User friend;
    private DbService dbService;
    /**
     * This list is passed to the adapter and grown by store. isStored also searches it to skip
     * messages that are already kept.
     */
    private List<IMEntity> msgs;
    private ChatMsgListAdapter adapter;
    private TextView title;
    private View back, send;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_msg);

        Bundle extras = getIntent().getExtras();
        // An empty head is shown as the name's letter, like a missing one.
        head = TextUtils.isEmpty(extras.getString("head")) ? null : extras.getString("head");
        sUuid = extras.getString("s_uuid");
        name = extras.getString("name");
        word = extras.getString("word");
        friend = (User) extras.getSerializable("user");
        myUuid = CacheService.getLoginUser().getUuid();
        dbService = new DbService(this);

        title = (TextView) findViewById(R.id.title);
        back = findViewById(R.id.button_left);
        send = findViewById(R.id.btn_send);
        input = (EditText) findViewById(R.id.et_input);
        title.setText(name);
        title.setOnClickListener(this);
        back.setOnClickListener(this);
        send.setOnClickListener(this);

        msgs = dbService.getChats(myUuid, sUuid);
        adapter = new ChatMsgListAdapter(this, msgs, head, dbService, friend, name);
        ((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseApplication.chatUuid = sUuid;
        // Only new and offline messages are listened for, and listening stops in onPause.
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage,
                EMNotifierEvent.Event.EventOfflineMessage});
        receive();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMChatManager.getInstance().unregisterEventListener(this);
        // Also takes what came in after the last event, so the chat is left read.
        receive();
        BaseApplication.chatUuid = null;
    }

    /**
     * Runs on the chat client's thread.
     */
    @Override
    public void onEvent(EMNotifierEvent event) {
        // receive changes msgs, the adapter and the views, so it runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        });
    }

    /**
     * Stores the friend's messages that the chat client holds and that are not stored yet, and
     * sets the unread count of the friend to 0.
     */
    private void receive() {
        EMConversation conversation = EMChatManager.getInstance().getConversationByType(sUuid, EMConversation.EMConversationType.Chat);
        for (EMMessage message : conversation.getAllMessages()) {
            // The body string and the client's send time together identify a message.
            String body = ((TextMessageBody) message.getBody()).getMessage();
            // Each pass walks all of the conversation's messages, so stored ones are recognised by
            // content, not by position. For example, if 5 messages are present and 4 are stored,
            // only the fifth is added.
            if (!isStored(message.getMsgTime(), body)) {
                store(new IMEntity(IMEntity.MessageType.RECEVECIE_MESSAGE, body, sUuid, message.getMsgTime(), 1));
            }
        }
        // Both the client's count and the stored count are cleared, because the chat is now on
        // screen.
        conversation.resetUnreadMsgCount();
        dbService.setunreadNum(myUuid, sUuid, 0);
    }

    /**
     * This is a linear search. A received row matches on an equal send time and an exactly equal
     * body; a sent row with the same text never matches.
     */
    private boolean isStored(long time, String body) {
        for (IMEntity entity : msgs) {
            if (entity.getType() == IMEntity.MessageType.RECEVECIE_MESSAGE && entity.getSendUser().getSendTime() == time
                    && body.equals(entity.getMessage().getBody())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The steps run in order: the row goes to the chat table, then updateFriend gets the entity's
     * sender data and friend, then msgs and the list change, and last AfterInsertMsg is posted.
     */
    private void store(IMEntity entity) {
        dbService.addChat(myUuid, entity);
        dbService.updateFriend(myUuid, entity.getSendUser(), friend);
        msgs.add(entity);
        adapter.notifyDataSetChanged();
        EventBusManager.PostEvent(new AfterInsertMsg(entity));
    }

    /**
     * Stores the text as sending (2), posts it as the adapter's resend does, then sets 1 or 0.
     */
    private void sendMsg() {
        String content = input.getText().toString();
        // Empty input sends nothing and leaves the input as it is.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        input.setText("");
        // The row is stored and shown before the request, so it stays in the table as failed (0)
        // when the request does not succeed. Its time comes from the local clock.
        final IMEntity entity = new IMEntity(IMEntity.MessageType.SEND_MESSAGE, content, sUuid, System.currentTimeMillis(), 2);
        store(entity);

        RequestParams params = new RequestParams();
        params.addBodyParameter("from", myUuid);
        params.addBodyParameter("to", sUuid);
        params.addBodyParameter("lang", Lang.current().getType());
        params.addBodyParameter("content", content);
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());
        // Without a connection, the toast shows and the request still runs, so onFailure marks the
        // row 0 and toasts as well.
        HttpManger.HttpSend(this, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/message/send", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject object = new JSONObject(responseInfo.result);
                    // Only code "200" counts as success. Any other code marks the row failed and
                    // toasts the server's message.
                    if (object.getString("code").equals("200")) {
                        setStatus(entity, 1);
                    } else {
                        setStatus(entity, 0);
                        UIUtil.toast(context, object.getString("message"));
                    }
                } catch (JSONException e) {
                    // An answer that is not JSON or lacks the needed fields marks the row failed.
                    setStatus(entity, 0);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                setStatus(entity, 0);
                UIUtil.toast(context, getResources().getString(R.string.netword_fail));
            }
        });
    }

    /**
     * The entity is the same object that store put in msgs, so changing it here also changes the
     * row shown. The stored row is updated to match.
     */
    private void setStatus(IMEntity entity, int status) {
        entity.setStatus(status);
        dbService.updateSendStatus(myUuid, entity, status);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == send) {
            sendMsg();
        } else if (v == back) {
            finish();
        } else if (v == title) {
            // OtherProfileActivity opened from here closes back to this chat.
            Intent intent = new Intent(this, OtherProfileActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("word", word);
            bundle.putString("s_uuid", sUuid);
            bundle.putSerializable("userinfo", friend);
            bundle.putString("from", "chat");
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
