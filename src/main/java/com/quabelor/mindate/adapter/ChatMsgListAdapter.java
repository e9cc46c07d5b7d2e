/*
 * Builds chat rows for a list of IMEntity messages, choosing an incoming or outgoing layout per
 * message and filling in its text, a time stamp, and the friend's avatar or a coloured initial.
 * Outgoing messages with status 0 get a resend button. Tapping it posts the body again to the
 * server's message send endpoint. The callback then sets the status to 1 or 0 and calls
 * notifyDataSetChanged so the rows redraw. The avatar URL, friend and name are fixed at
 * construction and shared by every row, while reSendHandler holds only the latest resend request.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.custom.CircleView;
import com.quabelor.mindate.custom.Util;
import com.quabelor.mindate.model.IMEntity;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.DbService;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.quabelor.util.FuncUtil;
import com.quabelor.util.UIUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgListAdapter extends ArrayAdapter<IMEntity> {

    /**
     * Returned by getViewTypeCount; it matches the two row layouts, incoming and outgoing.
     */
    private final int ViewTypeCount = 2;

    private LayoutInflater layoutInflater;
    private DbService dbService;
    /**
     * Avatar URL of the friend; when null, received rows hide the picture and show a coloured
     * circle with the first letter of name instead.
     */
    private String head;
    private User friend;
    private String name;
    /**
     * Handle of the most recent resend request, replaced by each reSend call.
     */
    private HttpHandler<String> reSendHandler;

    private Context mContext;

    public ChatMsgListAdapter(Context context, List<IMEntity> objects, String s, DbService service,User f,String nameString) {
        super(context, 0, objects);
        mContext=context;
        layoutInflater = LayoutInflater.from(context);
        head = s;
        dbService = service;
        friend=f;
        name=nameString;
    }

    @Override
    public int getViewTypeCount() {
        return ViewTypeCount;
    }

    /**
     * Returns null until the first resend has started.
     */
    public HttpHandler<String> getReSendHandler() {
        return reSendHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final IMEntity entity = getItem(position);

        // A fresh row is inflated and a new holder tagged on it on every call; convertView is not
        // reused.
        View chatMsgView = null;

        if (entity.getType() == IMEntity.MessageType.RECEVECIE_MESSAGE) {
            chatMsgView = layoutInflater.inflate(R.layout.item_chatmsg_come, null);
        } else {
            chatMsgView = layoutInflater.inflate(R.layout.item_chatmsg_to, null);
        }
        ViewHolder holder = new ViewHolder(chatMsgView);
        chatMsgView.setTag(holder);

        holder.getText().setText(entity.getMessage().getBody());

        // 与上一条消息相隔不超过5分钟时不显示时间
        if (position != 0 && entity.getSendUser().getSendTime() - getItem(position - 1).getSendUser().getSendTime() <= 300000L){
            holder.getDate().setVisibility(View.GONE);
        } else {
            // The pattern prints month name, day, year and a 12-hour time with an AM/PM marker.
            holder.getDate().setText(FuncUtil.parseTimeStamp(entity.getSendUser().getSendTime(), "MMM dd, yyyy, hh:mm aaa"));
        }

        ImageView img = holder.getPictureView();
        if (head!=null&&entity.getType() == IMEntity.MessageType.RECEVECIE_MESSAGE) {
            img.setTag(head);
            ImageLoader.getInstance().displayImage(head, img, UniversalImageLoaderOption.DEFAULT_ROUND_AVATAR_DISPLAY_OPTION);
        }
        // All three colours come from the friend's uuid, so this friend gets the same colour in
        // every row; the CircleView replaces the hidden picture and shows the initial of name.
        if(head==null&&entity.getType() == IMEntity.MessageType.RECEVECIE_MESSAGE){
            img.setVisibility(View.GONE);
            img.setImageResource(R.drawable.head_default2);
            holder.getNameImg().setStrokeColor(Util.randomColor(friend.getUuid(),mContext));
            holder.getNameImg().setBackgroundColor(Util.randomColor(friend.getUuid(),mContext));
            holder.getNameImg().setFillColor(Util.randomColor(friend.getUuid(),mContext));
            holder.getNameImg().setTitleText(Util.getNameFirstLetter(name.toString()));
            holder.getNameImg().setVisibility(View.VISIBLE);
            img.setTag(null);
        }

        // Only outgoing messages have a resend control; received rows skip this block.
        if (entity.getType() == IMEntity.MessageType.SEND_MESSAGE) {

            View resend = chatMsgView.findViewById(R.id.resend);

            // 0: 发送失败, 1: 发送成功, 2: 发送中
            switch (entity.getStatus()) {
                case 0:
                    resend.setVisibility(View.VISIBLE);
                    // The click sets status 2 and hides the button before the request starts, so
                    // the row shows as sending until the reply sets 1 or 0.
                    resend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            entity.setStatus(2);
                            v.setVisibility(View.GONE);
                            reSend(entity);
                        }
                    });
                    break;
                case 1:
                    resend.setVisibility(View.GONE);
                    break;
                case 2:
                    resend.setVisibility(View.GONE);
                    break;
            }
        }
        return chatMsgView;
    }

    /**
     * Sends the message body again from the login user to the uuid held by the message's send
     * user, with the current language and the login token.
     */
    private void reSend(final IMEntity entity) {

        String contString = entity.getMessage().getBody();

        entity.setStatus(2);

        RequestParams params = new RequestParams();
        //发送聊天内容给好友，from为发送者uuid，to为接收者uuid
        params.addBodyParameter("from", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("to", entity.getSendUser().getUuid());
        params.addBodyParameter("lang", Lang.current().getType());
        params.addBodyParameter("content", contString);
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());

        // The request runs asynchronously; both callbacks change the same entity object the list
        // holds, then notifyDataSetChanged redraws its row with the new status.
        reSendHandler = HttpManger.HttpSend(mContext, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/message/send", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("result", responseInfo.result);
                try {
                    JSONObject object = new JSONObject(responseInfo.result);
                    // Only code "200" counts as delivered, and the database send status is updated
                    // only in this branch; any other code restores status 0 and toasts the
                    // server's message.
                    if (object.getString("code").equals("200")) {
                        entity.setStatus(1);
                        dbService.updateSendStatus(CacheService.getLoginUser().getUuid(), entity, 1);
                        notifyDataSetChanged();
                    } else {
                        entity.setStatus(0);
                        notifyDataSetChanged();
                        UIUtil.toast(mContext, object.getString("message"));
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON counts as not delivered: status 0 brings the
                    // resend button back.
                    e.printStackTrace();
                    entity.setStatus(0);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A network failure also restores status 0, so the resend button reappears, and a
                // toast reports the failure when a context is present.
                entity.setStatus(0);
                notifyDataSetChanged();
                if(mContext!=null)
                    UIUtil.toast(mContext,mContext.getResources().getString(R.string.netword_fail));
            }
        });
    }

    /**
     * Looks up each child view on first request and keeps it; because every row gets a new holder,
     * this caching lasts only for one getView call.
     */
    private class ViewHolder {
        private View baseView;
        private ImageView img;
        private TextView date, text;
        private CircleView headImg;

        public ViewHolder(View mBaseView) {
            baseView = mBaseView;
        }

        public ImageView getPictureView() {
            if (img == null) {
                img = (ImageView) baseView.findViewById(R.id.RoundImage_come_profileimage);
            }
            return img;
        }

        public CircleView getNameImg(){
            if(headImg==null)
                headImg=(CircleView)baseView.findViewById(R.id.chatMsgHistory);
            return headImg;
        }

        public TextView getDate() {
            if (date == null) {
                date = (TextView) baseView.findViewById(R.id.textview_chatMsg_date);
            }
            return date;
        }

        public TextView getText() {
            if (text == null) {
                text = (TextView) baseView.findViewById(R.id.textview_chatMsg_text);
            }
            return text;
        }
    }
}
