package com.quabelor.mindate.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.quabelor.event.bus.EventBusManager;
import com.quabelor.mindate.activity.ChatHistoryActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.event.NetworkStateChangedEvent;
import com.quabelor.mindate.event.NotificationMessageEvent;
import com.quabelor.mindate.event.XMPPConnectionEvent;
import com.quabelor.mindate.interfaces.EventRecevier;
import com.quabelor.mindate.model.IMEntity;
import com.quabelor.mindate.model.User;
import com.alvaria.cn.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MessageService extends BaseService implements EMEventListener, EventRecevier {

    public static final String TAG = MessageService.class.getName();

    public static Map<String, Integer> notifyMap = new HashMap<>();

    private DbService dbService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        //注册事件
        EventBusManager.register(this);
        dbService = new DbService(getBaseContext());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        BaseApplication.isLogin=false;
        //注销事件注册
        EMChatManager.getInstance().unregisterEventListener(this);
        EventBusManager.unRegister(this);
        // 服务被销毁后重新启动
        Intent intent = new Intent(this, MessageService.class);
        startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage,
                        EMNotifierEvent.Event.EventOfflineMessage, EMNotifierEvent.Event.EventConversationListChanged});

        return START_STICKY;
    }

    /**
     * 处理 通知 消息
     */
    @Override
    public void onEventMainThread(NotificationMessageEvent event) {
    }

    /**
     * 处理 网络连接 消息
     */
    @Override
    public void onEventMainThread(NetworkStateChangedEvent event) {

    }

    /**
     * 处理 Xmpp连接 消息
     */
    @Override
    public void onEventMainThread(XMPPConnectionEvent event) {
    }

    /**
     * 环信消息通知接收器。
     */
    @Override
    public void onEvent(EMNotifierEvent event) {

        switch (event.getEvent()) {
            case EventNewMessage:

                EMMessage message = (EMMessage) event.getData();

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                String curTime = formatter.format(curDate);
                //单聊消息
                if (message.getChatType() == EMMessage.ChatType.Chat && !message.getFrom().equals("admin")) {

                    EMConversation conversation = EMChatManager.getInstance().getConversationByType(message.getFrom(), EMConversation.EMConversationType.Chat);
                    int unreadNum = conversation.getUnreadMsgCount();


                    if(message.getFrom().equals("system")){
                        dbService.setunreadNum(CacheService.getLoginUser().getUuid(), message.getFrom(), unreadNum);
                    }else{
                        dbService.setunreadNum(CacheService.getLoginUser().getUuid(), message.getFrom().toUpperCase(), unreadNum);
                    }


                    if(message.getFrom().equals("system")){
                        dbService.updateChatTime(CacheService.getLoginUser().getUuid(), message.getFrom(), curTime);
                    }else{
                        updateSender(message, curDate);
                    }

                    Intent intent = new Intent();
                    intent.setAction("action.unreadMsgCount");
                    sendBroadcast(intent);

                    // 应用在后台时发通知
                    if (!isAppOnForeground()) {
                        newMsgNotify(this, message);
                    }
                }else if (message.getChatType() == EMMessage.ChatType.ChatRoom ){

                    EMConversation conversation = EMChatManager.getInstance().getConversationByType(message.getTo(), EMConversation.EMConversationType.ChatRoom);
                    int unreadNum = conversation.getUnreadMsgCount();
                    dbService.setunreadNum(CacheService.getLoginUser().getUuid(),message.getTo() , unreadNum);
                    dbService.updateChatroomTime(CacheService.getLoginUser().getUuid(), message.getTo(), curTime);

                    Intent intent = new Intent();
                    intent.setAction("action.unreadMsgCountChatroom");
                    sendBroadcast(intent);


                }

                break;
            case EventOfflineMessage:


                Map<String, Integer> senders=new HashMap<String, Integer>();

                List<EMMessage> messages = (List<EMMessage>) event.getData();
                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter1.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                Date curDate1 = new Date(System.currentTimeMillis());// 获取当前时间
                String curTime1 = formatter1.format(curDate1);
                for (int i = 0; i < messages.size(); i++) {


                    if (messages.get(i).getChatType() == EMMessage.ChatType.Chat && !messages.get(i).getFrom().equals("admin")) {

                        // 每个发送者只处理一次
                        if(!senders.containsKey(messages.get(i).getFrom())){
                            senders.put(messages.get(i).getFrom(), 1);
                            EMConversation conversation = EMChatManager.getInstance().
                                    getConversationByType(messages.get(i).getFrom(), EMConversation.EMConversationType.Chat);
                            int unreadNum = conversation.getUnreadMsgCount();


                            if(messages.get(i).getFrom().equals("system")){
                                dbService.setunreadNum(CacheService.getLoginUser().getUuid(), messages.get(i).getFrom(), unreadNum);
                            }else{
                                dbService.setunreadNum(CacheService.getLoginUser().getUuid(), messages.get(i).getFrom().toUpperCase(), unreadNum);
                            }


                            if(messages.get(i).getFrom().equals("system")){
                                dbService.updateChatTime(CacheService.getLoginUser().getUuid(), messages.get(i).getFrom(), curTime1);
                            }else{
                                updateSender(messages.get(i), curDate1);
                            }

                            Intent intent = new Intent();
                            intent.setAction("action.unreadMsgCount");
                            sendBroadcast(intent);
                        }
                    }


                }
                break;
            default:


                break;
        }
    }

    /**
     * Moves a person sender's chat time; one not yet in the friend table is added with the message's nickname, so a
     * first message from someone new reaches the chat history.
     */
    private void updateSender(EMMessage message, Date time) {
        User friend = new User();
        try {
            friend.setNickname(message.getStringAttribute("nickname"));
        } catch (EaseMobException e) {
            e.printStackTrace();
        }
        dbService.updateFriend(CacheService.getLoginUser().getUuid(),
                new IMEntity.SendUser(message.getFrom().toUpperCase(), time.getTime()), friend);
    }

    private void newMsgNotify(Context cnt, EMMessage message) {
        try {
            NotificationManager notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
            // 设置状态栏图标及提示内容
            Notification notification = new Notification();
            notification.icon = R.drawable.ic_launcher;
            notification.when = System.currentTimeMillis();

            notification.tickerText = message.getStringAttribute("nickname") + ":";
            if (EMMessage.Type.TXT == message.getType()) {
                String String_body=message.getBody().toString();
                String result=String_body.substring(String_body.indexOf('"') + 1, String_body.lastIndexOf('"'));
                notification.tickerText = message.getStringAttribute("nickname") + ":" + result;
            } else if (EMMessage.Type.IMAGE == message.getType()) {
                notification.tickerText = message.getStringAttribute("nickname") + ":发来一张图片";
            } else if (EMMessage.Type.VOICE == message.getType()) {
                notification.tickerText = message.getStringAttribute("nickname") + ":发来一条语音";
            } else {
                notification.tickerText = message.getStringAttribute("nickname") + ":发来一条消息";
            }
            // 闪灯
            notification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= 0x7f050000;
            // 点击后通知消失
            notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = 0xff0000ff;
            notification.ledOnMS = 5000;
            //set intent
            Intent notifyIntent = new Intent(cnt, ChatHistoryActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(cnt,
                    R.string.app_name, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (EMMessage.Type.TXT == message.getType()) {
                String String_body=message.getBody().toString();
                String result=String_body.substring(String_body.indexOf('"') + 1, String_body.lastIndexOf('"'));
                notification.setLatestEventInfo(cnt,
                        message.getStringAttribute("nickname") + ":" + result, "", pendingIntent);
            } else if (EMMessage.Type.IMAGE == message.getType()) {
                notification.setLatestEventInfo(cnt,
                        message.getStringAttribute("nickname") + ":发来一张图片", "", pendingIntent);
            } else if (EMMessage.Type.VOICE == message.getType()) {
                notification.setLatestEventInfo(cnt,
                        message.getStringAttribute("nickname") + ":发来一条语音", "", pendingIntent);
            } else {
                notification.setLatestEventInfo(cnt,
                        message.getStringAttribute("nickname") + ":发来一条消息", "", pendingIntent);
            }

            //设置提示音
            notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mm);
            notificationManager.notify(R.string.app_name, notification);

        } catch (EaseMobException e) {
            e.printStackTrace();
        }
    }

    /**
     * app是否在前台
     *
     * @return whether app is in foreground
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
