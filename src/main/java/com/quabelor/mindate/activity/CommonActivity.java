/*
 * Fills a read-only screen from the intent extras "image", "nickname", "common" and the Parcelable
 * "list" of ideas. Each idea's word becomes a plain list row.
 */
package com.quabelor.mindate.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The soulmate of a "common" push: image, nickname, what is in common and the common ideas.
 */
public class CommonActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        Bundle extras = getIntent().getExtras();

        ((TextView) findViewById(R.id.title)).setText(R.string.common_title);
        findViewById(R.id.button_left).setOnClickListener(this);
        // With an empty or missing image, the view keeps its layout default and nothing is loaded.
        if (!TextUtils.isEmpty(extras.getString("image"))) {
            ImageLoader.getInstance().displayImage(extras.getString("image"), (ImageView) findViewById(R.id.iv_user_pic),
                    UniversalImageLoaderOption.DEFAULT_ROUND_AVATAR_DISPLAY_OPTION);
        }
        ((TextView) findViewById(R.id.tv_user_name)).setText(extras.getString("nickname"));
        ((TextView) findViewById(R.id.tv_message)).setText(extras.getString("common"));

        // Only the words are kept; the Idea objects are not used after this loop.
        List<String> words = new ArrayList<String>();
        // The "list" extra must be present, because the loop reads it without a null check.
        for (Idea idea : extras.<Idea>getParcelableArrayList("list")) {
            words.add(idea.getWord());
        }
        ((ListView) findViewById(R.id.lv_list)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, words));
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view with this listener, so any click closes the screen.
        finish();
    }
}
