/*
 * Splash screen that decides where the app opens. onCreate first reads a private preference flag:
 * if the guide has never been shown it starts GuideActivity for a result, and onActivityResult
 * then stores the flag and continues. judge waits 1.5 s. If a cached login user has a non-empty
 * token, isLoginWithIdea checks that token with the server; otherwise it opens WelcomeActivity.
 * The server's reply leads to ExploreIdeaActivity, to WelcomeActivity with the cached login
 * cleared, or to a toast on this screen; with no network the app goes straight to MainActivity
 * without a check.
 */
package com.quabelor.mindate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.MessageService;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.UIUtil;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 第一步  判断是否可以进去主界面
 * 如果不是第一次进App,用户信息Token不为空，直接进主界面
 * 否则提示登录
 *
 */
public class StartActivity extends BaseActivity {

    public final static String TAG = StartActivity.class.getName();

    
    
    /**
     * 第二步  根据Token来判断能否直接进主界面
     */
    private void judge(){
    	  /*
        延时 1.5秒
         */
        Handler handler = new Handler();

        // The Handler is built on the main thread, so the runnable runs on the UI thread after
        // 1500 ms. Nothing cancels it, so the isFinishing check is what stops a late jump after
        // the user has left the splash.
        handler.postDelayed(new Runnable() {
            public void run() {
                // 启动页已退出时不再跳转
                if (isFinishing()) {
                    return;
                }
                // A null user and a user with an empty token both go to WelcomeActivity, so only a
                // user with a token is ever checked with the server.
                if (CacheService.getLoginUser() != null
                        && !TextUtils.isEmpty(CacheService.getLoginUser().getToken())) {
                    isLoginWithIdea(StartActivity.this, CacheService.getLoginUser());

                } else {
                    Intent intent = new Intent(context, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        }, 1500);
    
    }
    

    
    /**
     *  Token验证  服务器
     *  并且把从服务器取到的我的想法列表保存
     */
    private void isLoginWithIdea(final Activity context,User mUser) {

        if(ConnectionUtil.haveConnection(context)){

            // token验证
            RequestParams params = new RequestParams();
            // The same uuid value is sent under both "uuid" and "s_uuid".
            params.addBodyParameter("uuid", mUser.getUuid());
            params.addBodyParameter("s_uuid",  mUser.getUuid());
            params.addBodyParameter("token",mUser.getToken());
            params.addBodyParameter("lang", Lang.current().getType());
            // The coordinates are joined with "" to send them as text; getLocationInfo() must
            // return a non-null value here or the call throws before any request is sent.
            params.addBodyParameter("latitude", CacheService.getLocationInfo().getLatitude() + "");
            params.addBodyParameter("longitude", CacheService.getLocationInfo().getLongtitude() + "");

            HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/profile", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(final ResponseInfo<String> responseInfo) {
                    try {

                        JSONObject object = new JSONObject(responseInfo.result);
                        // The code is compared as a string. A missing "code" key makes getString
                        // throw, which lands in the catch below and shows the server_problem
                        // toast.
                        if (object.getString("code").equals("200")) {

                            // 将服务器返回值转为IdeaList对象
                            List<Idea> ideaList = Idea.parseList(object.optString("ideas"),
                                    new TypeToken<List<Idea>>(){});
                            // A null or empty list leaves the idea list already held by
                            // BaseApplication as it was instead of clearing it.
                            if(ideaList != null && !ideaList.isEmpty()){
                                // 保存我的想法列表
                                BaseApplication.resetMIdeaList(ideaList);
                            }

                            // MessageService is started before this activity finishes, so it is
                            // running by the time ExploreIdeaActivity opens.
                            Intent intent = new Intent(context, MessageService.class);

                            context.startService(intent);

                            Intent intentAct = new Intent(context, ExploreIdeaActivity.class);
                            context.startActivity(intentAct);
                            context.finish();
                            context.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

                        } else if (object.getString("code").equals("402")) {
                            UIUtil.toast(context, context.getResources().getString(R.string.login_outdate));

                            // Clearing the cached user means the next launch fails the token check
                            // in judge and goes to WelcomeActivity.
                            CacheService.cleanLoginUser(StartActivity.this.getApplicationContext());

                            Intent outToken = new Intent(context, WelcomeActivity.class);
                            context.startActivity(outToken);
                            context.finish();


                        } else {
                            // Any other code only shows the server message and does no navigation,
                            // so the user stays on the splash screen.
                            UIUtil.toast(context, object.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        UIUtil.toast(context, context.getResources().getString(R.string.server_problem));
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (context != null) {
                        UIUtil.toast(context, context.getResources().getString(R.string.server_problem));
                    }
                }

                @Override
                public boolean onBeforeSuccess() {
                    return context != null;
                }

            });
        }else {

            // With no connection the token is not checked at all; the cached login is trusted, and
            // MainActivity opens instead of ExploreIdeaActivity.
            if (context!=null){

                UIUtil.toast(context, context.getResources().getString(R.string.netword_fail));

                Intent intentAct = new Intent(context, MainActivity.class);
                context.startActivity(intentAct);
                context.finish();
                context.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         初始化 ShareSDK 不能丢
         */
        setContentView(R.layout.activity_start);

        ShareSDK.initSDK(this);

        SharedPreferences mSP = getSharedPreferences(
                "my_pref", Context.MODE_PRIVATE);//私有数据
        // A missing key gives "", which is not "true", so a fresh install always shows the guide
        // first.
        final String guideShown = mSP.getString(
                "guide_activity", "");

        if (guideShown.equals("true")) {
        	
        	judge();
        	
        }else{
        	Intent intent = new Intent();
        	intent.setClass(this, GuideActivity.class);
        	// Request code 5 is not checked in onActivityResult; any return from GuideActivity
        	// counts as the guide having been shown.
        	startActivityForResult(intent, 5);
        }
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// commit() writes the flag before judge runs, so the next launch skips the guide whatever
		// result GuideActivity returned.
		getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putString("guide_activity", "true").commit();
		judge();
	
	}
}
