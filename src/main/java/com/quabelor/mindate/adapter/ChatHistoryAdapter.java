/*
 * Binds IdeaAroundUser rows to list items and reads each row's unread count from DbService on
 * every getView, so the badge is fresh whenever the list redraws. A tap on a friend row opens
 * ChatMsgActivity with the extras it reads. A tap on the room row opens GroupChat with the idea's
 * word and the room id.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelor.mindate.activity.ChatHistoryActivity;
import com.quabelor.mindate.activity.ChatMsgActivity;
import com.quabelor.mindate.activity.GroupChat;
import com.quabelor.mindate.custom.CircleView;
import com.quabelor.mindate.custom.Util;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.DbService;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The friends chatted with: head, name, last chat time and unread count. A tap opens the chat.
 * A row of one's own uuid is the chat room of one's idea (its name is the word).
 */
public class ChatHistoryAdapter extends ArrayAdapter<IdeaAroundUser> {

    private Context mContext;
    private LayoutInflater layoutInflater;
    private DbService dbService;

    public ChatHistoryAdapter(Context context, List<IdeaAroundUser> list, DbService service) {
        super(context, 0, list);
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        dbService = service;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        final IdeaAroundUser user = getItem(pos);
        // The room row is recognised only by carrying the logged-in user's uuid; its room id comes
        // from getRoom_id.
        final boolean room = user.getUuid().equals(CacheService.getLoginUser().getUuid());
        // Recycled views are reused as they are, so every view below is set on each call, in both
        // branches, to clear what the old row showed.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_chat_history, null);
        }
        ImageView headView = (ImageView) convertView.findViewById(R.id.iv_user_pic);
        CircleView circleView = (CircleView) convertView.findViewById(R.id.cv_user_pic);
        // With no head image, a coloured circle holding the first letter of the name, as in the
        // other lists.
        if (!TextUtils.isEmpty(user.getHead_img())) {
            headView.setVisibility(View.VISIBLE);
            circleView.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(user.getHead_img(), headView,
                    UniversalImageLoaderOption.DEFAULT_ROUND_AVATAR_DISPLAY_OPTION);
        } else {
            headView.setVisibility(View.INVISIBLE);
            circleView.setVisibility(View.VISIBLE);
            // Stroke and fill both take the colour that Util.randomColor gives for this uuid.
            circleView.setStrokeColor(Util.randomColor(user.getUuid(), mContext));
            circleView.setFillColor(Util.randomColor(user.getUuid(), mContext));
            circleView.setTitleText(Util.getNameFirstLetter(user.getNickname()));
        }
        ((TextView) convertView.findViewById(R.id.tv_user_name)).setText(user.getNickname());
        // A friend never chatted with keeps the date column's default '0'.
        ((TextView) convertView.findViewById(R.id.tv_time)).setText("0".equals(user.getUpdate_time()) ? null
                : Util.getDistanceTime(user.getUpdate_time(), mContext, ChatHistoryActivity.class.getName()));
        // A room's count is stored under the room id and a friend's under the friend's uuid, the
        // same keys that GroupChat and ChatMsgActivity reset to 0.
        int unread = dbService.getUnReadNum(CacheService.getLoginUser().getUuid(),
                room ? user.getRoom_id() : user.getUuid());
        TextView unreadView = (TextView) convertView.findViewById(R.id.tv_unread);
        // A zero count hides the badge. The text is still set, so a recycled badge never shows an
        // old number.
        unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        unreadView.setText(String.valueOf(unread));

        // A new listener is set on each bind, so a recycled view opens the row it now shows. Both
        // paths read user.getIdea(), so every row needs its idea set.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (room) {
                    Intent intent = new Intent(mContext, GroupChat.class);
                    intent.putExtra("idea_word", user.getIdea().getWord());
                    intent.putExtra("roomId", user.getRoom_id());
                    mContext.startActivity(intent);
                    return;
                }
                Intent intent = new Intent(mContext, ChatMsgActivity.class);
                intent.putExtra("head", user.getHead_img());
                intent.putExtra("s_uuid", user.getUuid());
                intent.putExtra("name", user.getNickname());
                intent.putExtra("word", user.getIdea().getWord());
                // The whole row is passed as the Serializable "user" extra, which ChatMsgActivity
                // reads as its friend.
                intent.putExtra("user", user);
                intent.putExtra("from", "list");
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }
}
