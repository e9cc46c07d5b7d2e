/*
 * Hosts ChatHistoryFragment inside the sliding-menu layout. It turns both unread-count broadcasts
 * into a FRIEND table-change event on the bus. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.quabelor.mindate.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.quabelor.event.bus.EventBusManager;
import com.quabelor.mindate.event.NotifyDbChangEvent;
import com.quabelor.mindate.fragments.ChatHistoryFragment;
import com.alvaria.cn.R;

/**
 * The friends chatted with (ChatHistoryFragment), with the sliding menu behind. MessageService's
 * unread broadcasts reload the list.
 */
public class ChatHistoryActivity extends BaseSlideActivity {

    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are ignored; any unread broadcast only signals that the
            // friend rows should be read again.
            EventBusManager.PostEvent(new NotifyDbChangEvent(NotifyDbChangEvent.Table.FRIEND));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ChatHistoryFragment(), ChatHistoryFragment.TAG).commit();
        IntentFilter filter = new IntentFilter("action.unreadMsgCount");
        filter.addAction("action.unreadMsgCountChatroom");
        registerReceiver(unreadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, since unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(unreadReceiver);
    }
}
