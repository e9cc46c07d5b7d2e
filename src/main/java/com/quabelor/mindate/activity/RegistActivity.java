/*
 * Collects an email and a password on the registration screen, checks them, stores them in
 * CacheService and then opens ToCompleteActivity. Two paths run the same checks in the same order:
 * the Next button, through the single-click listener, and the Next action on the password
 * keyboard. Each value is cached as soon as it passes its check. initView refills the fields from
 * that cache, so values entered earlier show up again when the screen is rebuilt.
 */
package com.quabelor.mindate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabelor.mindate.interfaces.OnSingleClickListener;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.UIUtil;
import com.alvaria.cn.R;

public class RegistActivity extends BaseActivity{
	
	private EditText emailView;
	private EditText passwordView;

	private InputMethodManager imm;//键盘管理类
	
	/**
	 * One listener instance serves both the back and next views, and onSingleClick tells them
	 * apart by view id.
	 */
	private MSingleClickListener mSingleClickListener = new MSingleClickListener();

	// 邮箱格式（注册页和欢迎页共用）：点号不可省，免得嵌套重复反复回溯
	static final String EMAIL_PATTERN = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_regist);
		super.onCreate(savedInstanceState);
		
		initView();
	}
	
	// 按下返回键方法

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	private void initView() {
		// The keyboard manager is fetched here, and both button branches use it later to hide the
		// keyboard, so initView must run in onCreate before any click can arrive.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		findViewById(R.id.next).setOnClickListener(mSingleClickListener);
		findViewById(R.id.back).setOnClickListener(mSingleClickListener);
		
		emailView = (EditText) findViewById(R.id.email_input);
		passwordView = (EditText) findViewById(R.id.password_input);
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard action checks and caches email and password as the Next button does.
				// Returning false in every case leaves the action to the default IME handling.
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					if(TextUtils.isEmpty(emailView.getText())){
						UIUtil.toast(context, getResources().getString(R.string.please_input_email));
						return false;
					}else if(!emailView.getText().toString().matches(EMAIL_PATTERN)){
						UIUtil.toast(context, getResources().getString(R.string.email_wrong));
						return false;
					}else{
						// The email is cached before the password is checked, so a valid email
						// stays cached even when the password turns out empty. It is stored
						// exactly as typed, including any surrounding spaces the pattern accepted.
						CacheService.setEmail(emailView.getText().toString());
					}
					if(TextUtils.isEmpty(passwordView.getText())){
						UIUtil.toast(context, getResources().getString(R.string.please_input_password));
						return false;
					}else{
						CacheService.setPassword(passwordView.getText().toString());
					}
					
					//跳转
					startActivity(new Intent(context, ToCompleteActivity.class));
					
					// Finishing here means this screen is not kept underneath ToCompleteActivity.
					finish();
				}
				return false;
			}
		});
		// The cached values are only written back when they are non-empty, so on a first visit the
		// fields keep whatever the layout gives them.
		if(StringUtils.isNotEmpty(CacheService.getEmail())) {
			emailView.setText(CacheService.getEmail());
		}
		if(StringUtils.isNotEmpty(CacheService.getPassword())) {
			passwordView.setText(CacheService.getPassword());
		}
		
	}
	
	private class MSingleClickListener extends OnSingleClickListener {

		@Override
		public void onSingleClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				// Hides the soft keyboard so it closes before the activity finishes.
				if(imm.isActive()){
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				
				finish();
				break;case R.id.next:
					if(TextUtils.isEmpty(emailView.getText())){
						UIUtil.toast(context, getResources().getString(R.string.please_input_email));
						break;
					}else{
						// 使用正则表达式 判断邮箱是否合法
						String emailStrings = emailView.getText().toString();
						if (!emailStrings
								.matches(EMAIL_PATTERN)) {
							UIUtil.toast(context, getResources().getString(R.string.email_wrong));
							break;
						} else {
							CacheService.setEmail(emailView.getText().toString());
						}
					}
					
					// The return ends onSingleClick just as the break in the email branches does,
					// because nothing follows the switch.
					if(TextUtils.isEmpty(passwordView.getText())){
						UIUtil.toast(context, getResources().getString(R.string.please_input_password));
						return;
					}else{
						CacheService.setPassword(passwordView.getText().toString());

						
					}
				
					// Only the button path hides the keyboard before leaving; the keyboard-action
					// path in initView does not use imm.
					if(imm.isActive()){
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					
					startActivity(new Intent(RegistActivity.this, ToCompleteActivity.class));
					
					finish();
					
				break;
			}
		}

	}

}
