/*
 * Shows a chat room held entirely by the chat client; nothing goes into the chat table, and
 * refresh rebuilds msgs from the client's conversation each time. onCreate joins the room with
 * this activity as the callback. Between onResume and onPause, new and offline message events also
 * refresh. Sending uses the same callback, so refresh follows a successful join or send.
 */
package com.quabelor.mindate.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.quabelor.mindate.adapter.ChatMsgListAdapter;
import com.quabelor.mindate.model.IMEntity;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.DbService;
import com.quabelor.util.UIUtil;
import com.alvaria.cn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊: the chat room of an idea, through the chat client. Leaving the screen stays in the room.
 */
public class GroupChat extends BaseActivity implements EMEventListener, EMCallBack {

    private String roomId;
    /**
     * The adapter's list. refresh clears and refills it in place, so the adapter keeps the same
     * object.
     */
    private List<IMEntity> msgs = new ArrayList<IMEntity>();
    private DbService dbService;
    private ChatMsgListAdapter adapter;
    private View back, send;
    private EditText input;

    /**
     * Shows the room's messages again, mine as sent rows and the others' as received rows, and
     * sets the room's unread count to 0.
     */
    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            msgs.clear();
            EMConversation conversation = EMChatManager.getInstance()
                    .getConversationByType(roomId, EMConversation.EMConversationType.ChatRoom);
            for (EMMessage message : conversation.getAllMessages()) {
                // The sender id is compared with the logged-in uuid ignoring case, and matches
                // become sent rows.
                boolean mine = CacheService.getLoginUser().getUuid().equalsIgnoreCase(message.getFrom());
                msgs.add(new IMEntity(mine ? IMEntity.MessageType.SEND_MESSAGE : IMEntity.MessageType.RECEVECIE_MESSAGE,
                        ((TextMessageBody) message.getBody()).getMessage(), message.getFrom(), message.getMsgTime(), 1));
            }
            adapter.notifyDataSetChanged();
            conversation.resetUnreadMsgCount();
            // The stored unread count is kept under roomId for the logged-in user, which is where
            // ChatHistoryAdapter reads it for the room row.
            dbService.setunreadNum(CacheService.getLoginUser().getUuid(), roomId, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_msg);
        String word = getIntent().getStringExtra("idea_word");
        roomId = getIntent().getStringExtra("roomId");

        ((TextView) findViewById(R.id.title)).setText(word);
        back = findViewById(R.id.button_left);
        send = findViewById(R.id.btn_send);
        input = (EditText) findViewById(R.id.et_input);
        back.setOnClickListener(this);
        send.setOnClickListener(this);

        // Received rows show the idea's letter in a circle coloured by the room.
        User room = new User();
        room.setUuid(roomId);
        dbService = new DbService(this);
        adapter = new ChatMsgListAdapter(this, msgs, null, dbService, room, word);
        ((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);

        EMChatManager.getInstance().joinChatRoom(roomId, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage,
                EMNotifierEvent.Event.EventOfflineMessage});
        // Refreshing at once shows messages that came while the screen was paused, without waiting
        // for an event.
        refresh.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMChatManager.getInstance().unregisterEventListener(this);
        // Refreshing on pause also clears the unread counts for all messages seen so far.
        refresh.run();
    }

    @Override
    public void onClick(View v) {
        if (v == back) {
            finish();
        } else if (v == send && !TextUtils.isEmpty(input.getText())) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            message.addBody(new TextMessageBody(input.getText().toString()));
            message.setChatType(EMMessage.ChatType.ChatRoom);
            // For a room message, the receipt is the room id.
            message.setReceipt(roomId);
            message.setAttribute("nickname", CacheService.getLoginUser().getNickname());
            // The outcome comes to onSuccess or onError, so the sent message appears only after
            // the refresh that onSuccess triggers.
            EMChatManager.getInstance().sendMessage(message, this);
            // The input is cleared before the send is confirmed, so after a failed send only the
            // network toast remains.
            input.setText("");
        }
    }

    /**
     * The chat client's answers (joining, sending) and events come on its own thread.
     */
    @Override
    public void onEvent(EMNotifierEvent event) {
        runOnUiThread(refresh);
    }

    @Override
    public void onSuccess() {
        runOnUiThread(refresh);
    }

    @Override
    public void onError(int code, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed join and a failed send show the same network toast; the code and
                // message are not shown.
                UIUtil.toast(context, getResources().getString(R.string.netword_fail));
            }
        });
    }

    /**
     * Progress is not shown.
     */
    @Override
    public void onProgress(int progress, String status) {
    }
}
