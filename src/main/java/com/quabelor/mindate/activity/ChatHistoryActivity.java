package com.quabelor.mindate.activity;

import android.os.Bundle;

import com.quabelor.mindate.fragments.ChatHistoryFragment;
import com.alvaria.cn.R;

/**
 * The friends chatted with (ChatHistoryFragment), with the sliding menu behind.
 */
public class ChatHistoryActivity extends BaseSlideActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ChatHistoryFragment(), ChatHistoryFragment.TAG).commit();
    }
}
