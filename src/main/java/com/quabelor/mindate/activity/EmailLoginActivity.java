/*
 * Signs a user in by email and password. The login button checks that both fields are filled and
 * that the email matches a pattern, then shows a loading view. It then posts the form, with
 * language, app version and device fields, to the server's email-login endpoint. A code-200 reply
 * is parsed into a user, cached, used to sign in to the chat service and handed to Util.hasIdeas2.
 * Code 666 offers an update dialog, and any other code shows the server's message. The pending
 * request handle is kept so onDestroy can cancel it.
 */
package com.quabelor.mindate.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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

import org.json.JSONException;
import org.json.JSONObject;

//邮箱登录
public class EmailLoginActivity extends BaseActivity {
    private static final String TAG = EmailLoginActivity.class.getName();

    /**
     * Set to this activity in onCreate; it serves as the owner of the update dialog, as the source
     * for the app version and as the activity cast passed to Util.hasIdeas2.
     */
    private Context mContext;
    private EditText emailView;
    private EditText passwordView;
    /**
     * Handle of the latest login request, replaced on each send; onDestroy cancels it when it is
     * set.
     */
    private HttpHandler loginHandler;

    /**
     * A single listener instance serves the login, back and forgot buttons, dispatching on the
     * clicked view's id.
     */
    private MSingleClickListener mSingleClickListener = new MSingleClickListener();

    /**
     * Filled only by a code-200 reply; when parseModel returns null it stays null and nothing is
     * cached or signed in.
     */
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_email_login);
        super.onCreate(savedInstanceState);

        mContext = this;
        initView();
    }

    private void initView() {
        findViewById(R.id.login).setOnClickListener(mSingleClickListener);
        findViewById(R.id.back).setOnClickListener(mSingleClickListener);
        findViewById(R.id.forget).setOnClickListener(mSingleClickListener);
        
        emailView = (EditText) findViewById(R.id.email_input);
        passwordView = (EditText) findViewById(R.id.password_input);
    }

    /**
     * Sends the login form only when a connection exists; the inputs are read at send time without
     * trimming. Without a connection it hides the loading view the click handler showed and toasts
     * a network failure.
     */
    private void EmailLogin() {
        if (ConnectionUtil.haveConnection(this)) {
            showHoldLoading();

            RequestParams params = new RequestParams();
            params.addBodyParameter("email", emailView.getText().toString());
            params.addBodyParameter("password", passwordView.getText().toString());
            params.addBodyParameter("lang", Lang.current().getType());
            params.addBodyParameter("mversion", AndroidUtil.getApplicationVersion(mContext));
            params.addBodyParameter("device_type", "android");
            // ios_type follows the current language type: "en" sends 1, and any other type sends
            // 0.
            if (Lang.current().getType().equals("en")) {
                params.addBodyParameter("ios_type", "1");
            } else {
                params.addBodyParameter("ios_type", "0");
            }
            
            loginHandler = HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/emaillogin", params, 
            		new RequestCallBack<String>(){
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // If the reply has no code field, or an unhandled code comes without a
                            // message, JSONException is thrown and the catch below hides the loading
                            // view and shows the server-problem text.
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                // The user must be cached before loginHX runs, because loginHX
                                // reads the uuid and token back from CacheService rather than from
                                // mUser.
                                if (object.getString("code").equals("200")) {
                                	mUser = User.parseModel(object.optString("user"), User.class);
                                    if (mUser != null) {
                                    	CacheService.saveLoginUser(mUser);
                                        loginHX();
                                        // Receives this activity and the parsed user once the user
                                        // is cached and the chat login has started.
                                        Util.hasIdeas2((BaseActivity) mContext,mUser);
                                    }

                                } else if (object.getString("code").equals("666")) { // goto update

                                    hideHoldLoading();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setMessage(EmailLoginActivity.this.getResources().getString(R.string.updateMsg));
                                    builder.setTitle(EmailLoginActivity.this.getResources().getString(R.string.updateTitle));
                                    builder.setPositiveButton(EmailLoginActivity.this.getResources().getString(R.string.updateNow), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the update page with a view intent, leaving
                                            // the choice of app to the system; the dialog and this
                                            // screen are left as they are.
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.alvaria.cn"));
                                            startActivity(intent);
                                        }
                                    });
                                    builder.setNegativeButton(EmailLoginActivity.this.getResources().getString(R.string.updateCancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();

                                } else {
                                    // For any other code the server's own message text is shown
                                    // unchanged.
                                    hideHoldLoading();
                                    UIUtil.toast(context, object.getString("message"));
                                }
                            } catch (JSONException e) {
                                hideHoldLoading();
                                UIUtil.toast(context, EmailLoginActivity.this.getResources().getString(R.string.server_problem));
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // On a transport failure loading is always hidden, but the toast is
                            // skipped when context is null.
                            hideHoldLoading();
                            if (context != null) {
                                UIUtil.toast(context, EmailLoginActivity.this.getResources().getString(R.string.server_problem));
                            }
                        }
                    }, true
            );
        } else {
            hideHoldLoading();
            if (context != null) {
                UIUtil.toast(context, EmailLoginActivity.this.getResources().getString(R.string.netword_fail));
            }
        }
}

    private class MSingleClickListener extends OnSingleClickListener {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.login:
                    // Both fields only have to be non-empty; nothing is trimmed, so a password of
                    // spaces passes this check.
                    if (!TextUtils.isEmpty(emailView.getText()) && !TextUtils.isEmpty(passwordView.getText().toString())) {
                        if (emailView.getText().toString().matches("[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?"))
                        {
                            // Loading is shown here with the signing-in text; EmailLogin then
                            // calls showHoldLoading again without text.
                            showHoldLoading(EmailLoginActivity.this.getResources().getString(R.string.logining));
                            EmailLogin();
                        } else {
                            UIUtil.toast(context, EmailLoginActivity.this.getResources().getString(R.string.email_wrong));
                        }
                    } else {
                        UIUtil.toast(context, EmailLoginActivity.this.getResources().getString(R.string.complete_input));
                    }
                    break;
                case R.id.forget:
                    startActivity(new Intent(EmailLoginActivity.this, ForgetActivity.class));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the last login request, if one was sent, when the screen is destroyed.
        if (loginHandler != null) {
            loginHandler.cancel(true);
        }
    }

    // 登录环信
    private void loginHX() {
        // Logs in to the chat service with the cached user's uuid and the token the server issued
        // to this user at login. Progress and errors are ignored.
        EMChatManager.getInstance().login(CacheService.getLoginUser().getUuid(), CacheService.getLoginUser().getToken(), new EMCallBack() {

            @Override
            public void onSuccess() {
                // Group and conversation loading is posted to the UI thread rather than run on the
                // callback's thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // 加载群组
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
}
