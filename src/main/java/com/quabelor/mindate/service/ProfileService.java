package com.quabelor.mindate.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.quabelor.event.bus.EventBusManager;
import com.quabelor.http.HttpManger;
import com.quabelor.mindate.Config;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.event.PopListAdapterNotifyEvent;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.mindate.util.TimerUtil;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONObject;

public class ProfileService extends Service{

    public static final String TAG = ProfileService.class.getName();

    private final Context context = BaseApplication.getInstance();

    /** 定时刷新，onDestroy 时停止，重建时 onCreate 重新开始 */
    private Handler interval;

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

        if (StringUtils.isEmpty(Config.getString(Constants.GET_RED_POINT_KEY))) {

            interval = TimerUtil.setInterval(timeUpdate, Constants.GET_RED_POINT_TIME * 1000L);
        } else {
            interval = TimerUtil.setInterval(timeUpdate, Long.valueOf(Config.getString(Constants.GET_RED_POINT_KEY)) * 1000L);
        }

        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        interval.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private Runnable timeUpdate = new Runnable() {
        @Override
        public void run() {
            getProfileServiceData(CacheService.getLocationInfo());
        }
    };


    private  void getProfileServiceData(MLocation locate_info) {

        RequestParams params = new RequestParams();
        params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("s_uuid", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());
        params.addBodyParameter("lang", Lang.current().getType());
        params.addBodyParameter("latitude", "" + locate_info.getLatitude());
        params.addBodyParameter("longitude", "" + locate_info.getLongtitude());
        if (  !StringUtils.isEmpty(CacheService.getLoginUser().getUuid())
                && !StringUtils.isEmpty(CacheService.getLoginUser().getUuid())
                && !StringUtils.isEmpty(CacheService.getLoginUser().getToken())
                && locate_info.getLatitude() != 0
                && locate_info.getLongtitude() != 0) {
            HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/profile", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jb = new JSONObject(responseInfo.result);
                        if (jb.getString("code").equals("200")) {

                            List<Idea> ideaList = Idea.parseList(jb.optString("ideas"), new TypeToken<List<Idea>>() {
                            });
                            if (null != ideaList && !ideaList.isEmpty()) {

                                BaseApplication.resetMIdeaList(ideaList);
                                EventBusManager.PostEvent(new PopListAdapterNotifyEvent(true));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {

                }
            });
        }
    }
}
