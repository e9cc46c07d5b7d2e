/*
 * Handles Xiaomi push messages with the same routing as the JPush receiver: when a message
 * arrives, a "like" type sets the unread-notify flag, and when it is clicked, the "type" extra
 * selects a screen, with "hot_group_alert" and "common" waiting on a server reply first. The
 * extras come as a string map rather than JSON, so the id stays text until GroupChat's extras are
 * built. The branches that start an activity at once attach no push data, and "like" shares its
 * branch with "notification_alert" without any extra flag.
 */
package com.quabelor.mindate.recevier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver {

    /*点击通知*/
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        // Each value is read from the string map; a missing key gives null, and because each
        // comparison calls equals on the literal, a null type matches no branch and nothing
        // happens.
        Map<String, String> extraMap = miPushMessage.getExtra();
        String type = extraMap.get("type");
        final String roomId = extraMap.get("roomId");
        final String groupId = extraMap.get("groupId");
        // The id is kept as text: it is sent unchanged to the server and parsed to an int only
        // when the GroupChat extras are built.
        String wordId = extraMap.get("id");
        if ("hot_group_alert".equals(type)) {
            final String content = miPushMessage.getContent();
            // The idea word is the piece after the first '#' up to the next one, e.g. "Join #cats#
            // now" gives "cats"; content without it gives an empty word.
            String[] pieces = content.split("#");
            final String word = pieces.length > 1 ? pieces[1] : "";

            // The room's member count is requested first; GroupChat opens only from the response
            // callback, after the server confirms there is space.
            RequestParams params = new RequestParams();
            params.addBodyParameter("id", wordId);
            params.addBodyParameter("room_id", roomId);

            HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/idea/getRoomAmount",
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);

                                // The room opens only on code "200" with fewer than 5000 members; a
                                // full room shows the room-full toast, another code the server's
                                // message. A reply without these fields shows nothing.
                                if (object.getString("code").equals("200") && object.getInt("room_amount")<5000) {
                                    Intent mIntent;
                                    // As on the JPush path, a non-empty word such as "cats" is
                                    // stored through saveLastSelectIdea before the same GroupChat
                                    // intent is built; an empty word is not stored.
                                    if (!StringUtils.isNotEmpty(word)) {
                                        mIntent = new Intent(context, GroupChat.class);
                                    } else {
                                        BaseApplication.saveLastSelectIdea(word);
                                        mIntent = new Intent(context, GroupChat.class);
                                    }
                                    Bundle mbundle = new Bundle();
                                    mbundle.putString("idea_word", word);
                                    mbundle.putString("roomId", roomId);
                                    mbundle.putString("groupId", groupId);
                                    // A missing or non-decimal id extra gives 0, as the JPush path does.
                                    int id = 0;
                                    try {
                                        id = Integer.valueOf(wordId);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    mbundle.putInt("wordId", id);
                                    // "form" and "chatType" are always 1 and 3 here, matching the
                                    // JPush receiver.
                                    mbundle.putInt("form", 1);
                                    mbundle.putInt("chatType", 3);
                                    mIntent.putExtras(mbundle);

                                    // NEW_TASK is required to start an activity from a receiver
                                    // context.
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
        } else if ("notification_alert".equals(type)
                || "like".equals(type)) {
            // No push data is attached, so MainActivity opens without notification extras and
            // without the like flag the JPush path sets.
            Intent mIntent = new Intent(context, MainActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        } else if ("common".equals(type)) {
            // Without a connection the request is skipped and only the network-failure toast
            // shows.
            if (ConnectionUtil.haveConnection(context)) {
                RequestParams params = new RequestParams();
                // The request is sent with the cached login user's uuid and token and the current
                // language type.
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
                                        // A null parsed list ends here silently without opening
                                        // anything.
                                        if (result != null) {
                                            // A fresh bundle is needed because this path has no
                                            // push bundle to reuse, so CommonActivity receives
                                            // only the four soulmate fields and the idea list.
                                            Bundle bundle = new Bundle();
                                            // The copy into an ArrayList is needed because
                                            // putParcelableArrayList takes only that type.
                                            ArrayList<Idea> ideaList = new ArrayList<Idea>();
                                            ideaList.addAll(result);
                                            Intent mIntent = new Intent(context, CommonActivity.class);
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
            // Starts the screen with no extras from the message.
            Intent mIntent = new Intent(context, ExploreIdeaActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        } else if ("friend_online_alert".equals(type)) {
            // Starts the screen with no extras from the message.
            Intent mIntent = new Intent(context, ChatHistoryActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        // Runs when a message arrives, before any click; only a "like" type is recorded, by
        // setting the unread-notify flag.
        Map<String, String> extraMap = miPushMessage.getExtra();
        String type = extraMap.get("type");
        if ("like".equals(type))
            CacheService.setUnReadNotify(context, true);
    }
}
