/*
 * Drives the slide-out menu of a BaseSlideActivity. Once the activity exists it finds the menu
 * views, applies the bundled font and fills in the login user's name, gender icon and avatar from
 * CacheService; every click then goes through onClick. Message, explore and home clicks swap the
 * activity's main fragment and close the menu, while profile, settings and invite open other
 * activities. Dots on the explore, invite and message entries come from Config keys and the cached
 * unread flag, and a receiver registered in onActivityCreated and unregistered in onDestroy keeps
 * the message dot current.
 */
package com.quabelor.mindate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelor.mindate.Config;
import com.quabelor.mindate.activity.BaseSlideActivity;
import com.quabelor.mindate.activity.ProfileActivity;
import com.quabelor.mindate.activity.SettingActivity;
import com.quabelor.mindate.activity.ShareActivity;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.custom.CircleView;
import com.quabelor.mindate.custom.Util;
import com.quabelor.mindate.model.Share;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.quabelor.mindate.util.FileUtils;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.AndroidUtil;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MenuFragment extends BaseFragment {

    /**
     * Set in onActivityCreated; used for the fragment switches and toggleMenu, and as the Context
     * for assets, colors and cache calls.
     */
    private BaseSlideActivity activity;
    private ImageView rightButton, profileIcon;
    private RelativeLayout rl_button_Pageback, rly_exp, rly_inv, rly_msg;
    private View layoutProfile;
    private TextView homeView, messageView, exploreView, settingView, invateView;

    /**
     * Avatar size in pixels, 65 dp on each side. setUserImg adds both numbers to the avatar URL,
     * so the image is requested at this size.
     */
    private int width;
    private int height;

    /**
     * Public and static, like the three dots below, so code without a reference to this fragment
     * can reach them; each initView call overwrites them with the latest views.
     */
    public static ImageView sex;
    public static final String TAG = MenuFragment.class.getName();

    /**
     * The message dot follows the cached unread flag and the broadcast below; the invite and
     * explore dots follow the Config keys invite and explore.
     */
    public static ImageView notifyPoint_in, notifyPoint_ex, notifyPoint_msg;

    /**
     * Created and registered in onActivityCreated, and unregistered in onDestroy on the same
     * activity.
     */
    private BroadcastReceiver isShowNotifyReceiver; //广播接收器

    @Override
    public void onResume() {
        // Re-reads the login user on every resume and redraws the avatar and gender icon; this
        // relies on onActivityCreated having bound profileIcon and sex before the first resume.
        super.onResume();
        setUserImg();
        // Appending an empty string compares the value as text: only an exact "F" picks the woman
        // icon, and every other value gets the man icon.
        if ((CacheService.getLoginUser().getSex() + "").equals("F")) {
            sex.setImageResource(R.drawable.icon_woman_menu);
        } else {
            sex.setImageResource(R.drawable.icon_man_menu);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout_ attributes of the root element have no parent
        // to apply to.
        return inflater.inflate(R.layout.fragment_menu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (BaseSlideActivity) getActivity();
        // Both sides are 65 dp converted to pixels for this activity's screen.
        width = AndroidUtil.dpToPx(65, activity);
        height = AndroidUtil.dpToPx(65, activity);
        // initView must run first, because initListener attaches listeners to the views it finds
        // and the receiver below writes to notifyPoint_msg.
        initView();
        initListener();

        //添加通知消息监听,判断是否显示小圆点
        IntentFilter intentFilter = new IntentFilter();
        // A sender of this action sets the boolean extra isShowNotify to show or hide the message
        // dot.
        intentFilter.addAction("action.unreadNotify");
        isShowNotifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as false, so the dot is hidden.
                if (intent.getBooleanExtra("isShowNotify", false)) {
                    notifyPoint_msg.setVisibility(View.VISIBLE);
                } else {
                    notifyPoint_msg.setVisibility(View.GONE);
                }
            }

        };
        // Registered on the activity, not on the fragment, so onDestroy has to unregister on
        // getActivity() as well.
        getActivity().registerReceiver(isShowNotifyReceiver, intentFilter);//注册广播
    }

    public void initView() {
        // The font is loaded from assets on each call and applied to every menu label and to the
        // user name.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/mindate_default.ttf");
        sex = (ImageView) getView().findViewById(R.id.sex_img_profile);
        notifyPoint_ex = (ImageView) getView().findViewById(R.id.notify_explore);
        notifyPoint_msg = (ImageView) getView().findViewById(R.id.notify_message);
        notifyPoint_in = (ImageView) getView().findViewById(R.id.notify_invite);
        homeView = (TextView) getView().findViewById(R.id.text_home);
        homeView.setTypeface(tf);
        layoutProfile = getView().findViewById(R.id.layout_profile);
        messageView = (TextView) getView().findViewById(R.id.text_message);
        messageView.setTypeface(tf);
        exploreView = (TextView) getView().findViewById(R.id.text_explore);
        exploreView.setTypeface(tf);
        rly_exp = (RelativeLayout) getView().findViewById(R.id.rly_exp_menu);
        rly_inv = (RelativeLayout) getView().findViewById(R.id.rly_inv_menu);
        rly_msg = (RelativeLayout) getView().findViewById(R.id.rly_msg_menu);
        rightButton = (ImageView) getView().findViewById(R.id.button_Pageback);
        settingView = (TextView) getView().findViewById(R.id.text_setting);
        settingView.setTypeface(tf);
        invateView = (TextView) getView().findViewById(R.id.text_invite);
        invateView.setTypeface(tf);
        profileIcon = (ImageView) getView().findViewById(R.id.RoundImage_profile);
        rl_button_Pageback = (RelativeLayout) getView().findViewById(R.id.rl_button_Pageback);
        TextView UserName = (TextView) getView().findViewById(R.id.textview_menuName);
        UserName.setTypeface(tf);
        // A name longer than 25 characters is cut to its first 25 plus "...": a 30-character name
        // shows as 28 characters, and a name of exactly 25 is shown whole.
        UserName.setText(CacheService.getLoginUser().getNickname().length() > 25 ? CacheService.getLoginUser().getNickname().substring(0, 25) +"..." : CacheService.getLoginUser().getNickname());

        if ((CacheService.getLoginUser().getSex() + "").equals("F")) {
            sex.setImageResource(R.drawable.icon_woman_menu);
        } else {
            sex.setImageResource(R.drawable.icon_man_menu);
        }


        // 判断是否显示消息小圆点
        if (CacheService.getUnReadNotify(activity)) {
            notifyPoint_msg.setVisibility(View.VISIBLE);
        } else {
            notifyPoint_msg.setVisibility(View.GONE);
        }

        // An unset or empty value shows the dot. onClick stores "gone" under the same key, and
        // after that this check leaves the dot as the layout set it; these lines only ever make
        // the dots visible.
        String isinvite = Config.getString("invite");
        String isexplore = Config.getString("explore");
        if (isinvite==null||isinvite.equals("")){
            notifyPoint_in.setVisibility(View.VISIBLE);
        }
        if (isexplore==null||isexplore.equals("")){
            notifyPoint_ex.setVisibility(View.VISIBLE);
        }
    }

    public void initListener() {
        // Every source goes to this fragment's onClick, which tells them apart by identity. Both
        // the label and the surrounding layout of each entry are registered, so a tap on either
        // part reacts.
        homeView.setOnClickListener(this);
        settingView.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        rl_button_Pageback.setOnClickListener(this);
        exploreView.setOnClickListener(this);
        profileIcon.setOnClickListener(this);
        messageView.setOnClickListener(this);
        layoutProfile.setOnClickListener(this);
        invateView.setOnClickListener(this);
        rly_inv.setOnClickListener(this);
        rly_msg.setOnClickListener(this);
        rly_exp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The profile layout and the avatar both open ProfileActivity. It is started from the
        // activity with request code 20, so the result goes to the activity's onActivityResult,
        // not to this fragment's.
        if (v == layoutProfile) {
            Intent profileactivityIntent = new Intent(getActivity(), ProfileActivity.class);
            getActivity().startActivityForResult(profileactivityIntent, 20);
        } else if (v == messageView || v == rly_msg) {
            //重置小气泡
            CacheService.setUnReadNotify(activity, false);
            notifyPoint_msg.setVisibility(View.GONE);
            //进入消息
            activity.changeFragmentAnOnResume(MessageFragment.TAG, null);
            toggleMenu(activity);
        } else if (v == exploreView || v == rly_exp) {
            // With "gone" stored, initView no longer shows the explore dot.
            Config.putString("explore", "gone");
            notifyPoint_ex.setVisibility(View.GONE);
            activity.changeFragmentAnOnResume(ExploreFragmentGrid.TAG, null);
            toggleMenu(activity);
        } else if (v == profileIcon) {
            Intent profileactivityIntent = new Intent(getActivity(), ProfileActivity.class);
            getActivity().startActivityForResult(profileactivityIntent, 20);
        } else if (v == rightButton || v == rl_button_Pageback) {
            // The back button and its larger surrounding layout only close the menu.
            toggleMenu(activity);
        } else if (v == settingView) {
            // Settings opens without closing the menu.
            Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
            getActivity().startActivity(settingIntent);
        } else if (v == homeView) {
            activity.changeFragmentAnOnResume(IdeaFragment.TAG, null);
            toggleMenu(activity);
        } else if (v == invateView || v == rly_inv) {
            // With "gone" stored, initView no longer shows the invite dot.
            Config.putString("invite", "gone");
            notifyPoint_in.setVisibility(View.GONE);
            share();
        } 

    }

    /**
     * Shows either the remote avatar or, when the user has no head image, the CircleView in its
     * place, never both. The CircleView is coloured by Util.randomColor from the user's uuid and
     * titled with the first letter of the nickname. The default drawable is set first, so it shows
     * while a new image loads.
     */
    private void setUserImg() {
        profileIcon.setImageResource(R.drawable.head_default);
        if (null != CacheService.getLoginUser() && StringUtils.isNotEmpty(CacheService.getLoginUser().getHead_img())) {
            // The icon comes back in place of a letter circle shown while the user had no avatar.
            profileIcon.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_img_profile).setVisibility(View.GONE);
            // The pixel width and height from onActivityCreated go after w/ and h/ in the query
            // added to the avatar URL.
            ImageLoader.getInstance().displayImage(
                    CacheService.getLoginUser().getHead_img() + "?imageView/1/w/" + width + "/h/" + height,
                    profileIcon, UniversalImageLoaderOption.DEFAULT_ROUND_AVATAR_DISPLAY_OPTION);
        } else {
            CircleView noHeadView = (CircleView) getView().findViewById(R.id.no_img_profile);
            profileIcon.setImageResource(R.drawable.head_default);
            profileIcon.setTag(null);
            // INVISIBLE rather than GONE, so the icon keeps its space in the layout while the
            // circle is shown.
            profileIcon.setVisibility(View.INVISIBLE);
            noHeadView.setStrokeColor(Util.randomColor(CacheService.getLoginUser().getUuid(), activity));
            noHeadView.setBackgroundColor(Util.randomColor(CacheService.getLoginUser().getUuid(), activity));
            noHeadView.setFillColor(Util.randomColor(CacheService.getLoginUser().getUuid(), activity));
            noHeadView.setTitleText(Util.getNameFirstLetter(CacheService.getLoginUser().getNickname()));
            noHeadView.setVisibility(View.VISIBLE);
        }
    }

    //邀请好友
    private void share() {
        // Builds a Share with a fixed title, a second short text, an empty text, an image path
        // made from the bundled asset icon_mindate_share.png and the share URL. It hands this to
        // ShareActivity with the type Invitation.
        String url = "http://share.example";
        String title = "聊天就要对口";
        String weiboText = "两个字就能找到共鸣";
        String text = "";

        Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
        final Share shareObject = new Share();
        shareObject.setTitle(title);
        shareObject.setWeibotext(weiboText);
        shareObject.setText(text);
        shareObject.setImage(FileUtils.getAssetsToPath(getActivity(), "icon_mindate_share.png"));
        shareObject.setUrl(url);
        shareIntent.putExtra(Constants.PARAM_SHARE_OBJECT, shareObject);
        shareIntent.putExtra("type", "Invitation");
        // Started from the fragment itself, without asking for a result.
        startActivity(shareIntent);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onActivityCreated on the same activity.
        super.onDestroy();
        // 注销广播接收器
        getActivity().unregisterReceiver(isShowNotifyReceiver);
    }

}
