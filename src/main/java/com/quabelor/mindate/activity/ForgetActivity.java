/*
 * Asks the server to reset the password for an entered email address. initView loads a custom font
 * onto the reset button and registers the activity itself as click listener for that button and
 * for back. onClick checks that the field is non-empty and calls reSetPassWord, which posts the
 * email and current language to the forget-password endpoint. Code 200 shows a success text and
 * opens WelcomeActivity; other codes show the server's message.
 */
package com.quabelor.mindate.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.L;
import com.quabelor.util.UIUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends BaseActivity {
	private EditText emailView;
	private TextView forgetView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		initView();
	}

	private void initView() {
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/mindate_default.ttf");
		emailView = (EditText) findViewById(R.id.email_input);
		forgetView = (TextView) findViewById(R.id.forget);
		forgetView.setTypeface(tf);
		// The activity itself is the listener, so these clicks land in onClick below, which first
		// passes them to BaseActivity.
		forgetView.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

	}

	// 重置密码
	private void reSetPassWord() {
		if (ConnectionUtil.haveConnection(this)) {
			RequestParams params = new RequestParams();
			// Concatenating with "" turns the field's Editable into its text; unlike the login
			// screen, no format check is made.
			params.addBodyParameter("email", "" + emailView.getText());
			params.addBodyParameter("lang", Lang.current().getType());
			HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/forgetPassword", params, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject object = new JSONObject(responseInfo.result);
								if (object.getString("code").equals("200")) {
									UIUtil.toast(context, ForgetActivity.this.getResources().getString(R.string.reset_success));
									// This screen is not finished, so it stays below
									// WelcomeActivity in the back stack.
									startActivity(new Intent(context, WelcomeActivity.class));
								} else {
									UIUtil.toast(context, object.getString("message"));
								}
							} catch (JSONException e) {
								// Reached when the reply is not JSON, has no code, or carries an
								// error code without a message.
								UIUtil.toast(context, ForgetActivity.this.getResources().getString(R.string.server_problem));
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Both the log entry and the toast happen only when context is
							// non-null.
							if (context != null) {
								L.e(msg);
								UIUtil.toast(context, ForgetActivity.this.getResources().getString(R.string.server_problem));
							}
						}
					}
			);
		} else {
			// No request is sent without a connection; only the network-failure toast is shown.
			UIUtil.toast(context, getResources().getString(R.string.netword_fail));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.forget:
				// Only emptiness is checked, so whitespace-only input is sent as is.
				if (TextUtils.isEmpty(emailView.getText())) {
					UIUtil.toast(this, getResources().getString(R.string.please_input_email));
				} else {
					reSetPassWord();

				}
				break;
			default:
				break;
		}
	}
}
