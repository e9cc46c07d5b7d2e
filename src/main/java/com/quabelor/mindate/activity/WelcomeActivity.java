/*
 * Runs the sign-in screen: WeChat login through ShareSDK, email and password login, a jump to
 * registration once the email and password pass local checks, and a jump to password recovery.
 * Both logins end in a POST to BaseService.SERVER_URL. On code 200 the returned user is cached by
 * CacheService, the chat SDK login then runs with that cached user's uuid and token, push is
 * resumed and Util.hasIdeas2 takes over. Code 666 shows an update prompt, and any other code
 * toasts the server's message. The hold-loading indicator is shown when a login starts and hidden
 * on every path except a 200 response.
 */
package com.quabelor.mindate.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.quabelor.http.HttpManger;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.custom.Util;
import com.quabelor.mindate.interfaces.OnSingleClickListener;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.AndroidUtil;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.UIUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

    private static final String TAG = WelcomeActivity.class.getName();
    /**
     * Created in initView on the UI thread, so its messages are handled on the UI thread whichever
     * thread posts them.
     */
    private MyHandler handler;
    /**
     * Never started; only its run() is called, from WechatLoginListener.onError.
     */
    private Thread mThread;

    private EditText emailView;
    private EditText passwordView;
    private Button loginButton;

    /**
     * Self reference used as the Context for toasts, dialogs and version lookup inside anonymous
     * callbacks.
     */
    private WelcomeActivity activity;
    /**
     * A single instance serves all four clickable views; onSingleClick tells them apart by view
     * id.
     */
    private MSingleClickListener mSingleClickListener = new MSingleClickListener();

    private InputMethodManager imm;
    /**
     * Holds only the most recent login request, social or email; a new request replaces the
     * reference, and onDestroy cancels whichever is held.
     */
    private HttpHandler<String> loginHandler;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout is set before BaseActivity.onCreate runs.
        setContentView(R.layout.activity_login_zh);
        super.onCreate(savedInstanceState);

        // Turns off the update-check setting, then forces an update check at every creation of
        // this screen.
        UmengUpdateAgent.setUpdateCheckConfig(false);   //友盟更新
        UmengUpdateAgent.forceUpdate(this);

        initView();
    }

    private void initView() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        handler = new MyHandler();
        // The Runnable only posts an empty message to handler with a 1000 ms delay, so MyHandler
        // shows the install-WeChat toast one second after it is run.
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendMessageDelayed(new Message(), 1000);
            }
        });

        activity = this;
        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(mSingleClickListener);
        findViewById(R.id.tv_regist_welcomeactivity).setOnClickListener(mSingleClickListener); //注册
        findViewById(R.id.btn_login).setOnClickListener(mSingleClickListener);                 //email登陆
        findViewById(R.id.tv_forgetpsd).setOnClickListener(mSingleClickListener);              //忘记密码
        emailView = (EditText) findViewById(R.id.email_input);
        passwordView = (EditText) findViewById(R.id.password_input);
    }

    /**
     * 获取facebook头像
     *
     * @param id
     * @param token
     * @return
     */
    private String getAvatar(String id, String token) {
        return "https://graph.facebook.com/v2.0/" + id + "/picture?width=1024&access_token=" + token + "&height=1024";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 登录账号
     */
    private void login(final User user, String userForm) {
        if (ConnectionUtil.haveConnection(this)) {
            RequestParams params = new RequestParams();
            params.addBodyParameter("user_from", userForm);
            params.addBodyParameter("from_id", user.getFrom_id());
            params.addBodyParameter("device_type", "android");
            params.addBodyParameter("lang", Lang.current().getType());
            params.addBodyParameter("nickname", user.getNickname());
            params.addBodyParameter("sex", user.getSex());
            params.addBodyParameter("mversion", AndroidUtil.getApplicationVersion(activity));
            params.addBodyParameter("head_img", user.getHead_img());
            // ios_type is "1" only when the current language type is "en", otherwise "0";
            // EmailLogin sends the same rule.
            if ("en".equals(Lang.current().getType())) {
                params.addBodyParameter("ios_type", "1");
            } else {
                params.addBodyParameter("ios_type", "0");
            }
            if (userForm.equals("0")) {
                params.addBodyParameter("union_id", user.getUnion_id());
            }

            // The handler is kept so onDestroy can cancel the request.
            loginHandler = HttpManger.HttpSend(this, HttpRequest.HttpMethod.POST,
                    BaseService.SERVER_URL + "/user/login",params, new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                // A "code" field that is missing or not a string makes getString
                                // throw, which lands in the JSONException branch and only hides
                                // the loading indicator.
                                if (object.getString("code").equals("200")) {
                                    User mUser = User.parseModel(object.optString("user"), User.class);
                                    // When code is 200 but "user" does not parse, nothing happens
                                    // and the loading indicator stays shown.
                                    if (mUser != null) {
                                        // The third-party token is not in the server's user
                                        // object, so it is copied from the user built from the
                                        // platform data before caching.
                                        mUser.setFrom_token(user.getFrom_token());
                                        // Must come before loginHX, which reads uuid and token
                                        // back from CacheService.
                                        CacheService.saveLoginUser(mUser);
                                        loginHX();
                                        JPushInterface.resumePush(getApplicationContext());

                                        Util.hasIdeas2(activity, mUser);
                                    }
                                } else if (object.getString("code").equals("666")) {   //new version
                                    // Code 666 means the server wants a newer app version; the
                                    // dialog offers an app-store page through ACTION_VIEW or a
                                    // plain dismiss.
                                    hideHoldLoading();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(getResources().getString(R.string.updateMsg));
                                    builder.setTitle(getResources().getString(R.string.updateTitle));
                                    builder.setPositiveButton(getResources().getString(R.string.updateNow), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            Uri u = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.alvaria.cn");
                                            intent.setData(u);
                                            startActivity(intent);

                                        }
                                    });
                                    builder.setNegativeButton(getResources().getString(R.string.updateCancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog noticeDialog = builder.create();
                                    noticeDialog.show();              //通知更新


                                } else {
                                    hideHoldLoading();
                                    UIUtil.toast(context, object.getString("message"));
                                }
                            } catch (JSONException e) {
                                hideHoldLoading();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // context may be null once the activity is gone; in that case the
                            // loading indicator is left as is.
                            if (context != null) {
                                hideHoldLoading();
                                UIUtil.toast(context, getResources().getString(R.string.server_problem));
                            }
                        }
                    });
        } else {
            // With no connection the request is never sent.
            if (context != null) {
                UIUtil.toast(context, getResources().getString(R.string.netword_fail));
                hideHoldLoading();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any login request still in flight when the screen is destroyed.
        if (loginHandler != null) {
            loginHandler.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private class MSingleClickListener extends OnSingleClickListener {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                // WeChat login: a stored authorization is removed first so showUser(null) always
                // asks the user to authorize again, and the result arrives in WechatLoginListener.
                case R.id.login_button:
                    showHoldLoading();
                    Platform plat = ShareSDK.getPlatform(context, Wechat.NAME);
                    plat.setPlatformActionListener(new WechatLoginListener());
                    if (plat.isValid())
                        plat.removeAccount();
                    plat.showUser(null);
                    // Called after showUser has already been requested.
                    plat.SSOSetting(true);
                    break;
                // The registration entry validates input here: empty email, email not matching
                // RegistActivity.EMAIL_PATTERN, or a password under 6 characters each stop with a
                // toast. The email is cached as soon as it passes, before the password is checked;
                // the password is cached only when it has 6 or more characters.
                case R.id.tv_regist_welcomeactivity:
                    if (TextUtils.isEmpty(emailView.getText())) {
                        emailView.requestFocus();
                        UIUtil.toast(context, getResources().getString(R.string.please_input_email));
                    } else if (!emailView.getText().toString().matches(RegistActivity.EMAIL_PATTERN)) {
                        UIUtil.toast(context, getResources().getString(R.string.email_wrong));
                    } else {
                        CacheService.setEmail(emailView.getText().toString());
                        if (passwordView.getText().toString().length()<6) {
                            passwordView.requestFocus();
                            UIUtil.toast(context, getResources().getString(R.string.please_input_password));
                        } else {
                            CacheService.setPassword(passwordView.getText().toString());
                            // The keyboard is hidden before moving on to ToCompleteActivity.
                            if (imm.isActive()) {
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                            startActivity(new Intent(WelcomeActivity.this, ToCompleteActivity.class));
                        }
                    }
                    break;
                case R.id.btn_login:     //发送登陆请求
                    // Both fields must be non-empty, and the email must match the inline
                    // local-part@domain pattern, before EmailLogin is called; otherwise only a
                    // toast is shown.
                    if (!TextUtils.isEmpty(emailView.getText()) && !TextUtils.isEmpty(passwordView.getText())) {
                        if (!emailView.getText().toString().matches("[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?")) {
                            UIUtil.toast(activity, getResources().getString(R.string.email_wrong));
                        } else {
                            showHoldLoading(getResources().getString(R.string.logining));
                            EmailLogin();
                        }
                    } else {
                        UIUtil.toast(activity, getResources().getString(R.string.complete_input));
                    }
                    break;
                case R.id.tv_forgetpsd:      //前往忘记密码页面
                    startActivity(new Intent(WelcomeActivity.this, ForgetActivity.class));

            }
        }
    }


    /**
     * Receives the ShareSDK WeChat authorization result started from the login button.
     */
    private class WechatLoginListener implements PlatformActionListener {
        @Override
        public void onCancel(Platform platform, int action) {
            hideHoldLoading();
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            // Profile data is read from the platform's local store rather than from the result
            // map.
            PlatformDb db = platform.getDb();
            // Empty or null user id means no usable profile, and the method returns without hiding
            // the loading indicator.
            if (StringUtils.isNotEmpty(db.getUserId())) {
                final User mUser = new User();
                // The gender string is upper-cased before it is sent as "sex".
                mUser.setSex((db.getUserGender()).toUpperCase());
                mUser.setNickname(db.getUserName().trim());
                mUser.setFrom_id(db.getUserId());
                mUser.setHead_img(db.getUserIcon());
                String jason = db.exportData();
                // A missing "unionid" in the exported data is caught here; union_id stays unset
                // and the login still goes ahead.
                try {
                    JSONObject jsonObject = new JSONObject(jason);
                    mUser.setUnion_id(jsonObject.getString("unionid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // login is posted to the UI thread because it touches views, toasts and dialogs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login(mUser, "0");
                    }
                });
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            t.printStackTrace();

            // Throwable.toString() returns the bare class name only when the message is null; with
            // a message appended the comparison fails and the else branch runs.
            if (t.toString().equals("cn.sharesdk.wechat.utils.WechatClientNotExistException")) {
                // run() executes on the calling thread, which only schedules the delayed message;
                // the toast itself appears on the UI thread about 1000 ms later through MyHandler.
                mThread.run();
                hideHoldLoading();
            } else {
                hideHoldLoading();
            }
        }
    }

    /**
     * Same flow as the WeChat listener but with user source "2" and no union_id.
     */
    private class FacebookLoginListener implements PlatformActionListener {
        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            hideHoldLoading();
        }

        @Override
        public void onCancel(Platform platform, int i) {
            hideHoldLoading();
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            PlatformDb db = platform.getDb();
            if (db.getUserId() != null) {
                final User mUser = new User();
                mUser.setSex((db.getUserGender()).toUpperCase());
                mUser.setNickname(db.getUserName().trim());
                // The id is read from the "weibo" key; concatenating with "" turns a missing value
                // into the text "null" instead of throwing.
                mUser.setFrom_id("" + db.get("weibo"));
                mUser.setHead_img(db.getUserIcon());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login(mUser, "2");
                    }
                });
            }
        }
    }

    /**
     * Logs into the chat SDK with the uuid and token of the cached user, so it must run only after
     * CacheService.saveLoginUser. Progress and errors are ignored.
     */
    private void loginHX() {
        EMChatManager.getInstance().login(CacheService.getLoginUser().getUuid(), CacheService.getLoginUser().getToken(), new EMCallBack() {

            @Override
            public void onSuccess() {
                // On success, local groups and conversations are loaded on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 第一次登录或者之前logout后，加载所有本地群和回话
                        EMGroupManager.getInstance().loadAllGroups();
                        EMChatManager.getInstance().loadAllConversations();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }


    /**
     * Handles the empty message posted by mThread's Runnable: toasts that the WeChat client must
     * be installed and hides the loading indicator.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UIUtil.toast(WelcomeActivity.this.activity, "请安装微信客户端！");
            hideHoldLoading();
        }
    }

    /**
     * 邮箱登录
     */
    private void EmailLogin() {
        if (ConnectionUtil.haveConnection(this)) {
            // The click handler has already shown the loading indicator with a "logining" message
            // before calling here.
            showHoldLoading();
            RequestParams params = new RequestParams();
            params.addBodyParameter("email", emailView.getText().toString());
            params.addBodyParameter("password", passwordView.getText().toString());
            params.addBodyParameter("lang", Lang.current().getType());
            params.addBodyParameter("mversion", AndroidUtil.getApplicationVersion(activity));
            params.addBodyParameter("device_type", "android");
            if(Lang.current().getType().equals("en"))
            {
                params.addBodyParameter("ios_type", "1");
            }else {
                params.addBodyParameter("ios_type", "0");
            }


            loginHandler = HttpManger.HttpSend(activity, HttpRequest.HttpMethod.POST,
                    BaseService.SERVER_URL + "/user/emaillogin",params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                if (object.getString("code").equals("200")) {
                                    User mUser = User.parseModel(object.optString("user"), User.class);
                                    if (mUser != null) {
                                        CacheService.saveLoginUser(mUser);
                                        loginHX();
                                        JPushInterface.resumePush(getApplicationContext());

                                        Util.hasIdeas2(activity, mUser);
                                    }
                                } else if (object.getString("code").equals("666")) {   //new version
                                    hideHoldLoading();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(getResources().getString(R.string.updateMsg));
                                    builder.setTitle(getResources().getString(R.string.updateTitle));
                                    builder.setPositiveButton(getResources().getString(R.string.updateNow), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            Uri u = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.alvaria.cn");
                                            intent.setData(u);
                                            startActivity(intent);

                                        }
                                    });
                                    builder.setNegativeButton(getResources().getString(R.string.updateCancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog noticeDialog = builder.create();
                                    noticeDialog.show();              //通知更新


                                } else {
                                    hideHoldLoading();
                                    UIUtil.toast(context, object.getString("message"));
                                }
                            } catch (JSONException e) {
                                hideHoldLoading();
                                UIUtil.toast(context, getResources().getString(R.string.server_problem));
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // Unlike login(), the loading indicator is hidden even when context is
                            // null.
                            hideHoldLoading();
                            if (context != null) {
                                UIUtil.toast(context, getResources().getString(R.string.server_problem));
                            }
                        }
                    }, true);
        } else {
            hideHoldLoading();
            if (context != null) {
                UIUtil.toast(context, getResources().getString(R.string.netword_fail));
            }
        }
    }
}
