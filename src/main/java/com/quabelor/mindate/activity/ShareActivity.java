/*
 * Shows four share entries that slide in. When one is tapped it opens a OnekeyShare dialog for the
 * chosen platform, with text built from the Share object passed in the intent, and records the
 * choice as a MobclickAgent event. Each layout slot serves one of two platforms, picked by
 * comparing the slot's label text. The Weibo slot switches to Facebook, the WeChat slot to Twitter
 * and the Moments slot to WhatsApp. Views, ShareSDK and listeners are only set up when the Share
 * extra is present; without it the activity finishes at once. Cancelling plays slide-out
 * animations and finishes after a short delay.
 */
package com.quabelor.mindate.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;

import com.quabelor.mindate.Config;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.model.Share;
import com.alvaria.cn.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = ShareActivity.class.getName();

    // 以下是分享item
    
    /**微信分享*/
    private TextView wechatButton;
    /**分享到朋友圈*/
    private TextView wechatMomentsButton;
    /**分享到新浪微博*/
    private TextView sinaWeiboButton;
    /**分享到短信息*/
    private TextView shortMessageButton;


    /**分享取消。点击后关闭本页面。*/
    private View shareCancelView;

    /**
     * This is only read from the intent in onCreate. Listeners are attached only when it is
     * non-null, so every share method can dereference it.
     */
    private Share shareObject;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_zh);

        shareObject = (Share) getIntent().getSerializableExtra(Constants.PARAM_SHARE_OBJECT);

        // Finishing here skips initView and initListener, so no view ever gets a click listener on
        // this path.
        if(shareObject == null) {
            finish();
        } else {

            // ShareSDK is initialised before any OnekeyShare is built in the click handlers.
            ShareSDK.initSDK(this);

            initView();
            initListener();
        }
    }

    protected void initView() {
        shareCancelView = findViewById(R.id.v_back);

        // Each view gets its own Animation instance because each has its own duration. With 250,
        // 200, 250 and 200 ms, the Moments and Weibo slots slide in more slowly than the WeChat
        // and message slots.
        Animation	animation	=	AnimationUtils.loadAnimation(this,	R.anim.anim_right_in);
        /*改變動畫的播放的速度*/
        wechatMomentsButton = (TextView)findViewById(R.id.tv_wechat_moments);
        animation.setDuration(250);
        wechatMomentsButton.startAnimation(animation);
         Animation animation2	=	AnimationUtils.loadAnimation(this,	R.anim.anim_right_in);
        wechatButton = (TextView)findViewById(R.id.tv_wechat);
        animation2.setDuration(200);
        wechatButton.startAnimation(animation2);

        sinaWeiboButton = (TextView)findViewById(R.id.tv_sina);
        Animation animation3	=	AnimationUtils.loadAnimation(this,	R.anim.anim_right_in);
        animation3.setDuration(250);
        sinaWeiboButton.startAnimation(animation3);


        shortMessageButton = (TextView)findViewById(R.id.tv_message);
        Animation animation4	=	AnimationUtils.loadAnimation(this,	R.anim.anim_right_in);
        animation4.setDuration(200);
        shortMessageButton.startAnimation(animation4);
    }

    protected void initListener() {
        shareCancelView.setOnClickListener(this);
        wechatMomentsButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        sinaWeiboButton.setOnClickListener(this);
        shortMessageButton.setOnClickListener(this);
            
    }

    /**
     * The slide-out animations last 200 and 140 ms, but finish is posted after 100 ms, so it runs
     * before either one ends. overridePendingTransition, called right after finish, swaps the
     * window exit for the alpha pair.
     */
    private void share_cancel() {
        Animation	animation1	=	AnimationUtils.loadAnimation(this,	R.anim.anim_right_out);
        Animation	animation2	=	AnimationUtils.loadAnimation(this,	R.anim.anim_right_out);
        Animation	animation3	=	AnimationUtils.loadAnimation(this,	R.anim.anim_right_out);
        Animation	animation4	=	AnimationUtils.loadAnimation(this,	R.anim.anim_right_out);

        animation1.setDuration(200);
        wechatMomentsButton.startAnimation(animation1);
        animation2.setDuration(140);
        wechatButton.startAnimation(animation2);
        animation3.setDuration(200);
        sinaWeiboButton.startAnimation(animation3);
        animation4.setDuration(140);
        shortMessageButton.startAnimation(animation4);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
            }
        }, 100);
    }

    /**
     * The title joins the Share title and its weibo text with a newline. For a title "T" and text
     * "W", the title becomes "T\nW".
     */
    private void share_wechatMoments(boolean silent, String platform) {
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(shareObject.getTitle() + "\n" + shareObject.getWeibotext());
        oks.setText(shareObject.getWeibotext());
        oks.setImagePath(shareObject.getImage());
        oks.setUrl(shareObject.getUrl());
        oks.disableSSOWhenAuthorize();
        // The platform is set only when non-null, and every caller in this class passes a platform
        // NAME constant.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 启动分享GUI
        oks.show(ShareActivity.this);
    }

    /**
     * Unlike the Moments variant, the title here is the Share title alone.
     */
    private void share_wechatFriend(boolean silent, String platform) {
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(shareObject.getTitle());
        oks.setText(shareObject.getWeibotext());
        oks.setImagePath(shareObject.getImage());
        oks.setUrl(shareObject.getUrl());
        oks.disableSSOWhenAuthorize();
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 启动分享GUI
        oks.show(ShareActivity.this);
    }

    /**
     * No separate title is set; title, weibo text and url each take one line of the text. For
     * example "T", "W" and "U" give "T\nW\nU", so the link sits inside the posted text.
     */
    private void share_sinaWeiboFriend(boolean silent, String platform) {
        OnekeyShare oks = new OnekeyShare();
        oks.setText(shareObject.getTitle() + "\n" + shareObject.getWeibotext() + "\n" + shareObject.getUrl());
        oks.setImagePath(shareObject.getImage());
        oks.setUrl(shareObject.getUrl());
        oks.disableSSOWhenAuthorize();
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 启动分享GUI
        oks.show(ShareActivity.this);
    }
    
    /**
     * removeCookieOnAuthorize(true) is set on ShareSDK before the share is built, so it applies to
     * this Facebook authorization.
     */
    private void share_facebook(boolean silent, String platform) {
		ShareSDK.removeCookieOnAuthorize(true);

			OnekeyShare oks = new OnekeyShare();
			oks.setNotification(com.umeng.R.drawable.ic_launcher, "sdfsd");
			// The text is the weibo text, two spaces and the url; "W" and "U" give "W  U".
			oks.setText(shareObject.getWeibotext() + "  "
					+ shareObject.getUrl());
			oks.setUrl(shareObject.getUrl());
			oks.setImagePath(shareObject.getImage());
			oks.disableSSOWhenAuthorize();
			if (platform != null) {
				oks.setPlatform(platform);
			}
			// 启动分享GUI
			oks.show(ShareActivity.this);

		}
    
  /**
   * This uses the same "text  url" body as Facebook, with no title and no notification setting.
   */
  private void share_twitter(boolean silent, String platform) {
    	
		OnekeyShare oks = new OnekeyShare();
		oks.setText(shareObject.getWeibotext() + "  "
				+ shareObject.getUrl());
		oks.setUrl(shareObject.getUrl());
		oks.setImagePath(shareObject.getImage());
		oks.disableSSOWhenAuthorize();
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.show(ShareActivity.this);

	}
  
  /**
   * No setUrl call is made, so the link reaches WhatsApp only inside the text body.
   */
  private void share_whatsapp(boolean silent, String platform) {
	    	
			OnekeyShare oks = new OnekeyShare();
			oks.setText(shareObject.getWeibotext() + "  "
					+ shareObject.getUrl());
			oks.setImagePath(shareObject.getImage());
			oks.disableSSOWhenAuthorize();
			if (platform != null) {
				oks.setPlatform(platform);
			}
			oks.show(ShareActivity.this);

		}
/**
 * This is the only variant that sets both a title and the "text  url" body.
 */
private void share_message(boolean silent, String platform) {
		OnekeyShare oks = new OnekeyShare();
		oks.setText(shareObject.getWeibotext() + "  "
				+ shareObject.getUrl());
		oks.setUrl(shareObject.getUrl());
		oks.setTitle(shareObject.getTitle());
		oks.disableSSOWhenAuthorize();
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.show(ShareActivity.this);

	}
  
@Override
    public void onClick(View v) {
  
	   // Fresh maps are built on every click, so earlier taps leave no entries behind.
	   HashMap<String, String> map = new HashMap<String, String>();
	   HashMap<String, String> mapshareGroup = new HashMap<String, String>();
	   // The "type" extra is used as the event id in every MobclickAgent.onEvent call below.
	   String type = getIntent().getStringExtra("type");
        switch (v.getId()) {
            case R.id.v_back:
                share_cancel();
                break;
            case R.id.tv_sina:

                // The label must equal the exact lowercase string "facebook" for the Facebook
                // branch; any other label shares to Weibo.
                if(sinaWeiboButton.getText().equals("facebook")){
                	 map.put("Channel", "Facebook");
                     map.put("Idea", Config.getString(Constants.USER_LAST_SELECTED_IDEA));
                   
                	 share_facebook(true, Facebook.NAME);
                }else{
                	map.put("Channel","SinaWeibo" );
                    map.put("Idea", Config.getString(Constants.USER_LAST_SELECTED_IDEA));
                   share_sinaWeiboFriend(true, SinaWeibo.NAME);
                }
              
                // The event is recorded when the share dialog is opened, not when a share
                // completes.
                MobclickAgent.onEvent(this,type,map);
                   // A second "shareGroup" event is sent only when the intent carries an "action"
                   // extra, and its GroupName value comes from the intent.
                   if(getIntent().getStringExtra("action")!=null)
                   {
                 	  mapshareGroup.put("GroupName", getIntent().getStringExtra("GroupName"));
                   	   MobclickAgent.onEvent(this,"shareGroup",mapshareGroup); 
                   }
                break;
            case R.id.tv_wechat:
            	
                // The exact label "twitter" switches this slot to Twitter; any other label shares
                // to WeChat friends.
                if(wechatButton.getText().equals("twitter")){
               	 map.put("Channel", "Twitter");
                    map.put("Idea", Config.getString(Constants.USER_LAST_SELECTED_IDEA));
                  
               	 share_twitter(true, Twitter.NAME);
               }else{
               	map.put("Channel","Wechat" );
                   map.put("Idea", Config.getString(Constants.USER_LAST_SELECTED_IDEA));
                 
                  share_wechatFriend(true, Wechat.NAME);
                  
               }
                MobclickAgent.onEvent(this,type,map);
                if(getIntent().getStringExtra("action")!=null)
                {
              	  mapshareGroup.put("GroupName", getIntent().getStringExtra("GroupName"));
                MobclickAgent.onEvent(this,"shareGroup",mapshareGroup); 
                }
                break;
            case R.id.tv_wechat_moments:
                
        	
                // The exact label "whatsapp" switches this slot to WhatsApp; any other label
                // shares to WeChat Moments.
                if(wechatMomentsButton.getText().equals("whatsapp")){
               	 map.put("Channel", "WhatsApp");
                    map.put("Idea", Config.getString(Constants.USER_LAST_SELECTED_IDEA));
                 
               	 share_whatsapp(true, WhatsApp.NAME);
               }else{
               	map.put("Channel","WechatMoment" );
                   map.put("Idea", Config.getString(Constants.USER_LAST_SELECTED_IDEA));
                  share_wechatMoments(true, WechatMoments.NAME);
               }
                MobclickAgent.onEvent(this,type,map);	
                if(getIntent().getStringExtra("action")!=null)
                {
              	  mapshareGroup.put("GroupName", getIntent().getStringExtra("GroupName"));
                MobclickAgent.onEvent(this,"shareGroup",mapshareGroup); 
                }
                break;
            case R.id.tv_message:
                	// The Channel is fixed to "SMS", and both branches below share through
                	// ShortMessage, whatever the Weibo slot's label says.
                	map.put("Channel","SMS" );
                    map.put("Idea", Config.getString(Constants.USER_LAST_SELECTED_IDEA));
           
                    if(sinaWeiboButton.getText().equals("message")){
                    	 share_message(true, ShortMessage.NAME);
                   }else{
                 	  share_message(true, ShortMessage.NAME);
                   }
                    MobclickAgent.onEvent(this,type,map);
                    if(getIntent().getStringExtra("action")!=null)
                    {
                  	  mapshareGroup.put("GroupName", getIntent().getStringExtra("GroupName"));
                    MobclickAgent.onEvent(this,"shareGroup",mapshareGroup); 
                    }
                break;
        }
    }
}
