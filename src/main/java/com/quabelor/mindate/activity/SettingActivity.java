/*
 * Runs the settings screen: it shows a version label, applies a bundled font to three entries, and
 * routes their clicks to the agreement page, a contact dialog or a logout confirmation. Logout
 * continues only after the server accepts a POST to /user/logout. It then ends the IM session,
 * clears the push alias and stops push, and empties the cached user, location and idea list. After
 * that it starts WelcomeActivity and finishes this screen. Clearing the alias goes through
 * cleanJPushHandler and cleanAliasCallback, which resend the request after a delay when the
 * callback reports code 6002.
 */
package com.quabelor.mindate.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.easemob.chat.EMChatManager;
import com.quabelor.http.HttpManger;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.util.AndroidUtil;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.UIUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import java.util.Set;

public class SettingActivity extends BaseActivity {

	/**
	 * This is the only message id cleanJPushHandler acts on; any other id falls through its
	 * switch.
	 */
	private static final int MSG_CLEAN_ALIAS = 1002;
	
	public static final String TAG = SettingActivity.class.getName(); 
	private Context mContext;
	private TextView contact;
	private TextView logout;
	private TextView agree;
	private ImageView back;
	private RelativeLayout rl_button_left;
	private Activity activity;
	/**
	 * This field holds only the contact dialog, so that dialog's OK button can reach it. logOut
	 * builds its own local dialog and never stores it here.
	 */
	private AlertDialog alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both references must be set before initView, which reads assets through activity and the
		// version through mContext.
		activity = this;
		mContext = this;
		
		setContentView(R.layout.activity_setting);

		initView();
		initListener();
		
	}

	public void initView() {
		// A single Typeface instance is shared by the contact, logout and agree labels.
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/mindate_default.ttf"); 
		
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		back = (ImageView) findViewById(R.id.button_leftPageback);
		rl_button_left = (RelativeLayout)findViewById(R.id.rl_button_left);
		contact = (TextView)findViewById(R.id.contact_textView);
		contact.setTypeface(tf);
		logout = (TextView)findViewById(R.id.logout_textView);
		logout.setTypeface(tf);
		agree = (TextView)findViewById(R.id.agree_textView);
		agree.setTypeface(tf);
		((ImageView) findViewById(R.id.logo_setting)).setImageResource(R.drawable.logo_menu_zh);
		
		// The label reads "Version " followed by whatever AndroidUtil returns for this
		// application.
		tv_version.setText("Version " + AndroidUtil.getApplicationVersion(mContext));
	}
	
	public void initListener() {
		// The activity itself is the listener for all five views, and onClick identifies the
		// tapped one by comparing view references.
		back.setOnClickListener(this);
		rl_button_left.setOnClickListener(this);
		contact.setOnClickListener(this);
		logout.setOnClickListener(this);
		agree.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Either the back icon or its surrounding layout closes the screen, so the tap target is
		// larger than the icon.
		if (v == back || v == rl_button_left ) {
			finish();
		}else if (v == agree) {
			Intent intent = new Intent();
			intent.setClass(mContext, AgreementActivity.class);
			startActivity(intent);
		} else if (v == contact ) {
	        
			showDialog();  // alertDialog
		}else if (v == logout) {

			logOut();
			
		}
	}

	private void logOut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// 设置对话框的消息
		builder.setMessage(getResources().getString(R.string.log_out));
		// 设置标题
		builder.setTitle(getResources().getString(R.string.warning));

		
		builder.setPositiveButton(getResources().getString(R.string.logout_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						
						// Without a connection the button only closes the dialog. The IM session
						// is ended only once the server took the logout; a failed request keeps
						// the whole login and shows the server-problem text.
						if (ConnectionUtil.haveConnection(activity)) {
							// The uuid and token are read when the request is built, before
							// onSuccess runs cleanLoginUser and removes the cached user.
							RequestParams params = new RequestParams();
			        		params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
							params.addBodyParameter("token",CacheService.getLoginUser().getToken() );
							HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST,  BaseService.SERVER_URL + "/user/logout", params,
									new RequestCallBack<String>() {

										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo) {
											// 先清除环信IM登录信息
											EMChatManager.getInstance().logout();

											// 极光推送
											cleanJPush();
											
											// The cached user is cleared only after the IM logout
											// and cleanJPush, so those steps run while the login
											// still exists.
											CacheService.cleanLoginUser(getApplicationContext()); // 清除登录用户信息
											CacheService.cleanLoactionInfo(); //删除缓存地址数据
											BaseApplication.clearMIdeaList();

											// WelcomeActivity is started before clearBackActivity
											// and finish, so a new screen is already queued when
											// this one closes.
											Intent intent = new Intent(SettingActivity.this, WelcomeActivity.class);
											startActivity(intent);
											BaseApplication.clearBackActivity(activity);
											finish();
											dialog.dismiss();
										}

										@Override
										public void onFailure(HttpException error, String msg) {
											// Nothing is cleared on this path, so pressing logout
											// again sends a fresh request with the same uuid and
											// token.
											UIUtil.toast(context, getResources().getString(R.string.server_problem));
										}
									}, true);	
						}
					}
				});

		// 添加一个按钮
		builder.setNegativeButton(getResources().getString(R.string.logout_not),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		});

		AlertDialog alert = builder.create();
		alert.show();
		
	}
		
	
	/**
	 * dispatchMessage runs handleMessage on the calling thread, while the 6002 retry in
	 * cleanAliasCallback is delivered later through the handler's queue.
	 */
	private void cleanJPush () {
		 // An empty alias clears the device alias, and null tags leave tags unchanged. The alias
		 // message is handled at once, so the alias call goes out before stopPush.
		 cleanJPushHandler.dispatchMessage(
                 cleanJPushHandler.obtainMessage(MSG_CLEAN_ALIAS, ""));
		 
		 JPushInterface.stopPush(getApplicationContext());
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so delayed retries also run there.
	 */
	private final Handler cleanJPushHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);


            switch (msg.what) {
                case MSG_CLEAN_ALIAS:
                	
                	// The alias comes from msg.obj; cleanJPush passes "" and a retry passes back
                	// the alias the callback reported.
                	JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, cleanAliasCallback);
                	
                    break;

                default:
            }
        }
    };
    
    private final TagAliasCallback cleanAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            // Code 0 ends the sequence. Code 6002 re-queues MSG_CLEAN_ALIAS after 1000 * 60 =
            // 60000 ms, which calls setAliasAndTags again with this same callback. The retry can
            // therefore repeat for as long as 6002 keeps coming back, and any other code is
            // dropped.
            switch (code) {
            case 0:
                break;

            case 6002:
                // 延迟 60 秒来调用 Handler 设置别名
                cleanJPushHandler.sendMessageDelayed(cleanJPushHandler.obtainMessage(MSG_CLEAN_ALIAS, alias), 1000 * 60);
                break;

            default:

            }


        }

    };
    
    
    @SuppressWarnings("deprecation")
	private void showDialog() {  
//     display dialog   
         AlertDialog.Builder builder = new AlertDialog.Builder(this);  
         builder.setMessage("contact@support.example")  
                .setCancelable(false)  
                .setPositiveButton(getResources().getString(R.string.oo),  
                        new DialogInterface.OnClickListener() {  
                           public void onClick(DialogInterface dialog, int id) {  
                                // The field is assigned by builder.create() below, before show(),
                                // so it is already set by the time the button can be pressed.
                                SettingActivity.this.alert.cancel();  
                           }  
                       });  
         alert = builder.create();  
        
        alert.show();  
     }  

}
