/*
 * Handles JPush broadcasts in two phases. When a notification arrives, its JSON extras are read
 * and a "like" type sets the unread-notify flag in CacheService; when the user opens a
 * notification, the extras' "type" field chooses a screen. The "hot_group_alert" and "common"
 * types first post to the server and start GroupChat or CommonActivity only from the asynchronous
 * response callback, while the other known types start their activity at once with the push bundle
 * attached. Unknown types and extras that do not parse as JSON are ignored.
 */
package com.quabelor.mindate.recevier;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.activity.ChatHistoryActivity;
import com.quabelor.mindate.activity.CommonActivity;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.activity.GroupChat;
import com.quabelor.mindate.activity.MainActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.UIUtil;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushNotiReceiver extends BroadcastReceiver {
    private static final String TAG = "JpushNotiReceiver";
    private NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (nm == null) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The bundle carries JPush's extras: EXTRA_EXTRA holds the JSON payload and EXTRA_ALERT
        // the notification text, both read further down.
        Bundle bundle = intent.getExtras();

        // Only the opened and received actions are handled; any other action delivered to this
        // receiver falls through with no effect.
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            openNotification(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            receivingNotification(context, bundle);
        }

    }

    /*推送的消息通知*/
    private void receivingNotification(Context context, Bundle bundle) {
        // Extras that are not a JSON object make the parse throw; the broad catch logs the
        // exception and returns, so nothing is recorded.
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        String type;
        try {
            JSONObject obj = new JSONObject(extras);
            // optString gives "" for a missing key, so a payload without "type" matches no branch
            // below.
            type = obj.optString("type");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Only "like" is recorded at arrival; every other type waits until the user opens the
        // notification.
        if ("like".equals(type)) {
            CacheService.setUnReadNotify(context, true);
        }
    }

    /*点击消息通知*/
    private void openNotification(Context context, Bundle bundle) {
        // Parses the payload once, then dispatches on type; the server-backed branches return at
        // once and finish their work in the request callbacks, so nothing after the request
        // depends on its result.
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        String type, roomId, groupId;
        int wordId;
        try {
            JSONObject obj = new JSONObject(extras);
            type = obj.optString("type");
            roomId = obj.optString("roomId");
            groupId = obj.optString("groupId");
            // optInt gives 0 when "id" is absent or not a number, and that 0 is then sent to the
            // server and stored as wordId.
            wordId = obj.optInt("id");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if ("hot_group_alert".equals(type)) {
            String content = bundle.getString(JPushInterface.EXTRA_ALERT);
            // The alert text is split on '#' and the second piece is the idea word, e.g. "Join
            // #cats# now" gives "cats"; an alert without it gives an empty word.
            String[] pieces = content.split("#");
            final String word = pieces.length > 1 ? pieces[1] : "";

            RequestParams params = new RequestParams();
            // The int id is turned into its decimal text for the form body, e.g. 42 becomes "42".
            params.addBodyParameter("id", "" + wordId);
            params.addBodyParameter("room_id", roomId);

            // The member count is checked on the server before the room opens, so GroupChat starts
            // only from onSuccess below, after the reply arrives.
            HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/idea/getRoomAmount",
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                // The room opens only when the server returns code "200" and fewer
                                // than 5000 members; a full room shows the room-full toast, another
                                // code the server's message. A reply without these fields and a
                                // failed request show nothing.
                                if (object.getString("code").equals("200") && object.getInt("room_amount")<5000) {
                                    Intent mIntent;
                                    // Both branches build the same GroupChat intent; the only
                                    // difference is that a non-empty word, e.g. "cats", is first
                                    // stored through saveLastSelectIdea, while an empty word is
                                    // not stored.
                                    if (!StringUtils.isNotEmpty(word)) {
                                        mIntent = new Intent(context, GroupChat.class);
                                    } else {
                                        BaseApplication.saveLastSelectIdea(word);
                                        mIntent = new Intent(context, GroupChat.class);
                                    }
                                    // These keys are the extras GroupChat receives; "form" and
                                    // "chatType" are always 1 and 3 on this path, whatever the
                                    // push contained.
                                    Bundle mbundle = new Bundle();
                                    mbundle.putString("idea_word", word);
                                    mbundle.putString("roomId", roomId);
                                    mbundle.putString("groupId", groupId);
                                    mbundle.putInt("wordId", wordId);
                                    mbundle.putInt("form", 1);
                                    mbundle.putInt("chatType", 3);
                                    mIntent.putExtras(mbundle);

                                    // NEW_TASK is needed because a receiver context is not an
                                    // activity; starting an activity from it without this flag
                                    // fails.
                                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(mIntent);
                                } else if (object.getString("code").equals("200")) {
                                    UIUtil.toast(context, context.getResources().getString(R.string.chatroom_full));
                                } else {
                                    UIUtil.toast(context, object.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                        }
                    }, true);

        } else if ("notification_alert".equals(type)) {
            Intent mIntent = new Intent(context, MainActivity.class);
            // The whole push bundle, including JPush's own extras, is passed on unchanged.
            mIntent.putExtras(bundle);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        } else if ("like".equals(type)) {
            Intent mIntent = new Intent(context, MainActivity.class);
            // Apart from this flag, a "like" launch sends MainActivity the same bundle as
            // "notification_alert", so the flag is what tells the two apart.
            mIntent.putExtra("isFromLikepush", true);
            mIntent.putExtras(bundle);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        } else if ("common".equals(type)) {
            // Without a connection no request is made and the network-failure toast shows instead.
            if (ConnectionUtil.haveConnection(context)) {
                RequestParams params = new RequestParams();
                // The cached login user's uuid and token go with the request, together with the
                // current language type.
                params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
                params.addBodyParameter("token", CacheService.getLoginUser().getToken());
                params.addBodyParameter("lang", Lang.current().getType());
                HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/idea/commons",
                        params, new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    if (object.getString("code").equals("200")) {
                                        JSONObject soulmates = object.optJSONObject("soulmates");
                                        List<Idea> result = Idea.parseList(soulmates.optString("ideas"),
                                                new TypeToken<List<Idea>>() {
                                                }
                                         );
                                        // Only a parsed, non-null list opens CommonActivity; a
                                        // null result does nothing and shows no message.
                                        if (result != null) {
                                            // The list is copied into an ArrayList because
                                            // putParcelableArrayList accepts only that type.
                                            ArrayList<Idea> ideaList = new ArrayList<Idea>();
                                            ideaList.addAll(result);
                                            Intent mIntent = new Intent(context, CommonActivity.class);
                                            // The soulmate fields are added to the original push
                                            // bundle, so CommonActivity receives the JPush extras
                                            // as well as these keys and the idea list.
                                            bundle.putString("nickname", soulmates.optString("nickname"));
                                            bundle.putString("uuid", soulmates.optString("uuid"));
                                            bundle.putString("common", soulmates.optString("common"));
                                            bundle.putString("image", soulmates.optString("image"));
                                            bundle.putParcelableArrayList("list", ideaList);
                                            mIntent.putExtras(bundle);
                                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(mIntent);
                                        }
                                    } else {
                                        UIUtil.toast(context, object.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }


                            @Override
                            public void onFailure(HttpException error, String msg) {
                                if (context != null)
                                    UIUtil.toast(context, context.getResources().getString(R.string.server_problem));
                            }

                            @Override
                            public boolean onBeforeSuccess() {
                                // Reports whether a context is present.
                                return context != null;
                            }
                        }, true);
            } else {
                if (context != null)
                    UIUtil.toast(context, context.getResources().getString(R.string.netword_fail));
            }

        } else if ("assign_msg_alert".equals(type)) {
            Intent mIntent = new Intent(context, ExploreIdeaActivity.class);
            // The push bundle is forwarded as it came.
            mIntent.putExtras(bundle);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        } else if ("friend_online_alert".equals(type)) {
            Intent mIntent = new Intent(context, ChatHistoryActivity.class);
            // As above, the opened activity gets the push bundle unchanged.
            mIntent.putExtras(bundle);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        }
    }
}
