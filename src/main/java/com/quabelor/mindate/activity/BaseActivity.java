/*
 * Base activity for the app's screens. It keeps lifecycle bookkeeping: event-bus registration,
 * starting the message service for a logged-in user, the application's activity list, and
 * analytics start/stop and resume/pause calls. It also shows and hides two kinds of loading
 * dialog. When a subclass starts while no other one is started, it asks for a location fix. A fix
 * for a logged-in user sends two POSTs: a check-in that may show an update prompt, and a profile
 * fetch whose idea list replaces the list cached in BaseApplication and is announced with
 * PopListAdapterNotifyEvent.
 */
package com.quabelor.mindate.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.quabelor.event.bus.EventBusManager;
import com.quabelor.http.HttpManger;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.event.NetworkStateChangedEvent;
import com.quabelor.mindate.event.NotificationMessageEvent;
import com.quabelor.mindate.event.PopListAdapterNotifyEvent;
import com.quabelor.mindate.event.XMPPConnectionEvent;
import com.quabelor.mindate.interfaces.EventRecevier;
import com.quabelor.mindate.interfaces.HLocationListener;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.LocateService;
import com.quabelor.mindate.service.MessageService;
import com.quabelor.util.AndroidUtil;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.UIUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要完成一些基类层面的工作
 */
public abstract class BaseActivity extends FragmentActivity implements
        View.OnClickListener, EventRecevier {
    /**
     * Because this is static, logs from every subclass carry BaseActivity's fully qualified name,
     * not the subclass's.
     */
    public static final String TAG = BaseActivity.class.getName();
    /**
     * Static, so it counts started instances of all subclasses together and relies on each onStart
     * being paired with an onStop.
     */
    public static int startCount = 0;
    /**
     * Holds only the most recent dialog from showHoldLoading(String); hideHoldLoading dismisses
     * whatever is held here.
     */
    protected ProgressDialog progDialog;
    /**
     * Holds the dialog from the no-argument showHoldLoading, kept apart from progDialog so
     * hideHoldLoading can dismiss both kinds.
     */
    private Dialog dialog;
    /**
     * Both requests run only after a location fix and only while a user is logged in. A failed
     * fix sends nothing and leaves the cached idea list as it is.
     */
    private HLocationListener hLocationListener = new HLocationListener() {
        @Override
        public void onSuccess(MLocation locate_info) {
            // 未登录（已退出）时没有用户可签到
            if (CacheService.getLoginUser() == null) {
                return;
            }
            // Both helpers call CacheService.getLoginUser() again and dereference it, so they
            // depend on the null check just above.
            getIdeasAround(locate_info);
            getIdeaList(locate_info);
        }

        @Override
        public void onFail(String msg) {
        }
    };
    /**
     * The activity itself, used as the Context for dialogs, toasts and the HTTP callbacks below.
     */
    public Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check avoids registering twice if the bus already holds this instance.
        if (!EventBusManager.getEventBust().isRegistered(this)) {
            EventBusManager.register(this);
        }
        // The message service starts only when the cached user has a non-empty token; a logged-out
        // or token-less user gets no service.
        if (CacheService.getLoginUser() != null
                && !TextUtils.isEmpty(CacheService.getLoginUser().getToken())) {
            Intent intent = new Intent(this, MessageService.class);
            startService(intent);
        }
        // Paired with removeActivity in onDestroy, so the application's list tracks created
        // activities that are not yet destroyed.
        BaseApplication.pullActivity(this);
    }

    /*************************** override *************************/
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // A count of zero means no BaseActivity is started, such as at launch or on return from
        // the background. When A opens B, B's onStart runs before A's onStop, so the count goes 1
        // to 2 to 1 and no new fix is requested.
        if(startCount == 0){
            getLocation();
        }
        startCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the increment in onStart; when the last started screen stops, the count returns
        // to zero and the next start requests a location again.
        startCount--;
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 在onDestroy中隐藏loading
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this instance from the application's activity list, matching pullActivity in
        // onCreate.
        BaseApplication.removeActivity(this);

        if (EventBusManager.getEventBust().isRegistered(this)) {
            EventBusManager.unRegister(this);
        }

        // Dismisses any loading dialog still showing before the activity's window goes away.
        hideHoldLoading();
    }

    /**
     * Empty default so subclasses can override only the clicks they handle.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * 显示等待进度
     *
     * @param message 提示内容
     */
    public void showHoldLoading(String message) {
        // Each call builds a new dialog and replaces the field, so only the latest one can later
        // be dismissed through hideHoldLoading.
        progDialog = new ProgressDialog(context);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        // The user can cancel with Back, so callers cannot assume the dialog is still up when
        // their work ends.
        progDialog.setCancelable(true);
        progDialog.setMessage(message);
        progDialog.show();
    }

    /**
     * hide holding progress dialog
     */
    public void hideHoldLoading() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 显示等待进度
     *
     */
    public void showHoldLoading() {
        // Uses the app's custom loading style and layout instead of a ProgressDialog; Back cancels
        // it, but touches outside it do not.
        dialog = new Dialog(context, R.style.dialog_loaing);
        View viewToLoad = LayoutInflater.from(context).inflate(
                R.layout.global_loading_dialog, null);
        dialog.setContentView(viewToLoad);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 定位服务
     */
    private void getLocation() {
        // Routes the fix to hLocationListener, which sends the requests only for a logged-in user.
        startLocation(hLocationListener);
    }

    /**
     * Public so subclasses can request their own fix with a different listener; each call creates
     * a new LocateService.
     */
    public void startLocation(HLocationListener hLocationListener) {
        LocateService locateService = new LocateService(this);
        // Lang.isNational() is passed through to select how LocateService locates; this code does
        // not interpret it.
        locateService.getLocation(this, Lang.isNational(), hLocationListener);
    }

    /**
     * 根据位置搜索客户端
     *
     * @param locate_info
     */
    private void getIdeasAround(MLocation locate_info) {
        // 判断网络是否连接
        if (ConnectionUtil.haveConnection(this)) {
            // Nothing is sent without a connection, and no message is shown in that case.
            RequestParams params = new RequestParams();
            params.addBodyParameter("uuid", CacheService.getLoginUser()
                    .getUuid());
            params.addBodyParameter("token", CacheService.getLoginUser()
                    .getToken());
            params.addBodyParameter("latitude", locate_info.getLatitude() + "");
            params.addBodyParameter("longitude",
                    locate_info.getLongtitude() + "");
            params.addBodyParameter("country", locate_info.getCountry());
            params.addBodyParameter("province", locate_info.getProvince());
            params.addBodyParameter("city", locate_info.getCity());
            params.addBodyParameter("lang", Lang.current().getType());
            // The word parameter is always the fixed value EVERYONE.
            params.addBodyParameter("word", "EVERYONE");
            params.addBodyParameter("sex", CacheService.getLoginUser().getSex());
            // 发送版本号
            params.addBodyParameter("mversion",
                    AndroidUtil.getApplicationVersion(context));
            // The request goes to the idea check-in endpoint; only the response code is read, and
            // any other fields are ignored.
            HttpManger.HttpSend(getApplicationContext(), HttpRequest.HttpMethod.POST,
                    BaseService.SERVER_URL + "/idea/chatList", params,
                    new RequestCallBack<String>() {
                        @Override
                        public boolean onBeforeSuccess() {
                            // The response is handled only while this activity is not finishing,
                            // since the update prompt needs its window.
                            return !isFinishing();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> res) {
                            try {
                                // A reply without a code field makes getString throw
                                // JSONException, which is caught below and only printed.
                                JSONObject object = new JSONObject(res.result);
                                // Codes 200 and 402 are only logged, 666 shows the update dialog,
                                // and any other code is logged as unchecked.
                                if (object.getString("code").equals("200")) {
                                    Log.d(TAG, "check in success");
                                } else if (object.getString("code").equals("402")) {
                                    Log.d(TAG, "check in fail");
                                } else if (object.getString("code").equals("666")) {
                                    //显示升级提示
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(getResources().getString(R.string.updateMsg));
                                    builder.setTitle(getResources().getString(R.string.updateTitle));
                                    builder.setPositiveButton(getResources().getString(R.string.updateNow), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the app's store page with ACTION_VIEW so the
                                            // system chooses the app that handles the link.
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            Uri uri = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.alvaria.cn");
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                                    builder.setNegativeButton(getResources().getString(R.string.updateCancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    // The dialog is cancelable and nothing records the choice, so
                                    // the prompt can appear again on the next check-in.
                                    builder.create().show();
                                } else {
                                    Log.d(TAG, "check in unCheck");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(HttpException ex, String res) {
                            // On a network or server failure a generic server-problem toast is
                            // shown; the cached idea list is left alone.
                            if (context != null) {
                                UIUtil.toast(context, getResources().getString(R.string.server_problem));
                            }
                        }

                    });
        }
    }

    /*
     * 应用程序一运行，就会执行的获取piplist 初始化piplist
     */
    private void getIdeaList(MLocation locate_info) {
        // Unlike getIdeasAround, this reads the active network directly; with no active network
        // (ni is null) nothing happens.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            if (!ni.isAvailable()) {
                // An active but unavailable network empties the cached idea list instead of
                // leaving stale entries.
                BaseApplication.clearMIdeaList();
            } else {
                RequestParams params = new RequestParams();
                params.addBodyParameter("uuid", CacheService.getLoginUser()
                        .getUuid());
                // s_uuid carries the logged-in user's own uuid, the same value as uuid, so the
                // profile returned is the current user's.
                params.addBodyParameter("s_uuid", CacheService.getLoginUser()
                        .getUuid());
                params.addBodyParameter("token", CacheService.getLoginUser()
                        .getToken());
                params.addBodyParameter("lang", Lang.current().getType());
                params.addBodyParameter("latitude", locate_info.getLatitude()
                        + "");
                params.addBodyParameter("longitude", locate_info.getLongtitude()
                        + "");
                HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST,
                        BaseService.SERVER_URL + "/user/profile", params,
                        new RequestCallBack<String>() {
                            @Override
                            public boolean onBeforeSuccess() {
                                // Processing is allowed whenever context is set, without the
                                // isFinishing check the check-in request uses.
                                return context != null;
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    JSONObject resultJosnObject = new JSONObject(
                                            responseInfo.result);
                                    if (resultJosnObject.getString("code").equals(
                                            "200")) {
                                        // optString returns an empty string when ideas is absent;
                                        // parseList's result for that is checked below rather than
                                        // assumed.
                                        List<Idea> ideas = Idea.parseList(
                                                resultJosnObject.optString("ideas"),
                                                new TypeToken<List<Idea>>() {
                                                });
                                        // Only a non-empty list replaces the cache. For example, a
                                        // reply with ideas as an empty array keeps the previous
                                        // list and posts no event.
                                        if (ideas != null && !ideas.isEmpty()) {
                                            BaseApplication.resetMIdeaList(ideas);
                                            // Listeners refresh their list adapters from
                                            // BaseApplication's list after this event.
                                            EventBusManager
                                                    .PostEvent(new PopListAdapterNotifyEvent(
                                                            true));
                                        }
                                    } else {
                                        // A non-200 code leaves the cache untouched and only logs.
                                        Log.e("token过期了e", "abcdefg");
                                    }
                                } catch (Exception e) {
                                    // Broad catch, so parse errors in the list, not only JSON
                                    // errors, are swallowed without changing the cache.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException ex, String res) {
                                if (context != null) {
                                    UIUtil.toast(context, context.getResources()
                                            .getString(R.string.server_problem));
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause so analytics sees each visible period of
        // the screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /*************************** implements *************************/
    @Override
    public void onEventMainThread(NotificationMessageEvent event) {

    }

    /**
     * Empty event-bus hooks from EventRecevier; subclasses override the ones they need, and
     * registration in onCreate makes them receive events.
     */
    @Override
    public void onEventMainThread(NetworkStateChangedEvent event) {
    }

    @Override
    public void onEventMainThread(XMPPConnectionEvent event) {

    }

}
