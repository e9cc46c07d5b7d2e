/*
 * Runs the signed-in user's own profile screen: it loads the profile from the server, shows the
 * user's photos as a pager above a thumbnail strip, lists their ideas and their latest chat entry,
 * and lets them edit nickname, age, sex and photos. Edit mode is a toggle driven by the edit
 * button; leaving it sends the edits to the server, and the visual switch back to view mode
 * happens only in that request's success callback. Photos are added through an activity-result
 * chain of camera or gallery, then crop, then upload, and each upload's result is appended to the
 * pager data and the thumbnail strip. mdata and imageViews are parallel lists kept in the same
 * order, so thumbnail i always opens pager page i. Leaving through the back controls saves any
 * edits and then opens either the main screen or the idea explore screen, depending on whether the
 * user has any ideas.
 */
package com.quabelor.mindate.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.Config;
import com.quabelor.mindate.adapter.ProfileEditViewPagerAdapter;
import com.quabelor.mindate.adapter.ProfileRecentChatAdapter;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.custom.ChildListView;
import com.quabelor.mindate.custom.CircleView;
import com.quabelor.mindate.custom.CustomIdeaView;
import com.quabelor.mindate.custom.CustomImageView;
import com.quabelor.mindate.custom.HorizontalIdea;
import com.quabelor.mindate.custom.HorizontalImg;
import com.quabelor.mindate.custom.Util;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.model.UserImage;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.PhotoService;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.quabelor.mindate.util.CollectionUtils;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.AndroidUtil;
import com.quabelor.util.PhotoUtil;
import com.quabelor.util.UIUtil;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    /**
     * Holds the photo count from the latest profile response, recorded before the photos are
     * reordered; it is public static, so other classes can read it without holding this activity.
     */
    public static int imgListCount;
    private static final String TAG = ProfileActivity.class.getName();
    private  List<CustomIdeaView> ideaViews = new ArrayList<CustomIdeaView>();
    /**
     * Holds one thumbnail per photo, in the same order as mdata, so a thumbnail's index in this
     * list is also its pager page.
     */
    private List<CustomImageView> imageViews=new ArrayList<CustomImageView>();
    private ImageButton likenum,sex;
    private Context mContext;
    private TextView likeTextView, ideaNum;
    private EditText nameTextView,ageTextView;
    private HorizontalIdea horizontalIdea;
    private HorizontalImg horizontalimg;
    private HorizontalScrollView horizontalScrollView;
    private ImageView plusidea,arrow,edit,done;
    private ImageButton back;
    private RelativeLayout rl_imagebutton_profile_back,rl_textview_profile_edit;
    private TranslateAnimation translateAnimationEdit,translateAnimationDone;
    private HttpHandler<String> updateProfile, dataHandler;
    private HttpHandler<String> updateProfileImage;
    private User user;
    private ViewPager viewPager;
    private CircleView noHead;
    /**
     * Sets the width in pixels of each thumbnail, one fifth of the screen width; initView computes
     * it, so Screenwidth must already be set by then.
     */
    private  int finalWidth;
    private ProfileEditViewPagerAdapter viewpagerAdapter;
    /**
     * Screenwidth is read once in onCreate, before initView derives finalWidth from it.
     */
    private int COUNT=0,Screenwidth;
    /**
     * Holds bitmaps decoded locally for newly uploaded photos; onDestroy recycles each one.
     */
    private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    /**
     * Backs childListAdapter; the profile response adds at most one entry to it, the newest chat
     * item.
     */
    private List<IdeaAroundUser> proList = new ArrayList<IdeaAroundUser>();
    //引入ChildAdapter
    private ProfileRecentChatAdapter childListAdapter;
    /**
     * Set to true when there are more than four ideas; while it is false the scroll poll stops at
     * its next message.
     */
    private boolean isScoll = false;
    /**
     * Serves as the message code that tags scroll-poll messages, shared by the touch listener that
     * starts the poll and the handler that repeats it.
     */
    private int touchEventId = -9983761;

    // Keeps polling the scroll position after a touch ends to show or hide the arrow
    private Handler handler = new Handler() {
        // Each poll message reposts itself 1 ms later for as long as isScoll stays true, so
        // polling runs until isScoll turns false or onDestroy clears the queue. The arrow is
        // hidden once the strip has moved at least one pixel from its left edge: scrollX 0 shows
        // it, and scrollX 40 hides it.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            View scroller = (View) msg.obj;
            if (msg.what == touchEventId && isScoll) {
                int x = scroller.getScrollX();
                // The repost comes before the visibility update, so the loop keeps going whichever
                // branch runs next.
                handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);
                if (x >= 1) {
                    arrow.setVisibility(View.INVISIBLE);
                } else {
                    arrow.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    //设置当前nickname

    private String nikeName,userHeadImgId,userHeadImgUrl = null;
    /**
     * Backs the pager adapter; it is rebuilt from each profile response and appended to by
     * savePic, always in the same order as imageViews.
     */
    private List<UserImage> mdata = new ArrayList<UserImage>();
    /**
     * Holds a copy of the idea list from the latest profile load; the save callback uses its size
     * to decide whether the scroll arrow shows.
     */
    private List<Idea> cacheList = new ArrayList<Idea>();
    /**
     * Becomes true on entering edit mode and false when a done click is accepted; saveSettings
     * reads it to decide whether leaving the screen must send a save.
     */
    private boolean editing = false; // 是否是编辑状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_personal);
        // Captured before initView, because initView derives finalWidth from it.
        Screenwidth=AndroidUtil.getScreenWidth(this);
        mContext = this;
        // initView must run before getProfileData and initListener, since both use the view fields
        // it assigns; the profile request is asynchronous and fills the views in its callback.
        initView();
        getProfileData();
        initListener();
        goToHeader();
        showGuideView();
    }

    /**
     * Opens the guide screen once per app version: it runs when no version is stored or the stored
     * one differs from the running one, then stores the running version. For example, a first
     * launch has no stored value, so the guide shows; a second launch on the same version skips
     * it.
     */
    private void showGuideView() {
        String oldAppVersion = Config.getString(Constants.GET_APP_VERSION);
        String nowAppVersion = AndroidUtil.getApplicationVersion(this);
        if(StringUtils.isEmpty(oldAppVersion) || !oldAppVersion.equals(nowAppVersion)) {
            Intent intent = new Intent(this,GuideActivity.class);
            intent.putExtra(GuideActivity.GUIDE_FLAG, GuideActivity.INDEX_PROFILE);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
            Config.putString(Constants.GET_APP_VERSION, nowAppVersion);
        }
    }

    /**
     * Gives the pager input focus when the screen opens, so initial focus lands there rather than
     * on any later focusable view.
     */
    private void goToHeader() {
        viewPager.setFocusable(true);
        viewPager.setFocusableInTouchMode(true);
        viewPager.requestFocus();
    }

    /**
     * Builds a fresh adapter over mdata each time it is called; the profile callback calls it
     * after refilling mdata.
     */
    public void initViewPager(){
        viewpagerAdapter = new ProfileEditViewPagerAdapter(mContext,mdata);
        viewPager.setAdapter(viewpagerAdapter);
    }

    private void initView() {
        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/mindate_default.ttf");
        // For example, a 1080-pixel-wide screen gives 216-pixel thumbnails.
        finalWidth = Screenwidth / 5;
        horizontalIdea = (HorizontalIdea) findViewById(R.id.layout_horizontalScrollview);
        noHead = (CircleView) findViewById(R.id.no_head);
        viewPager = (ViewPager) findViewById(R.id.viewPager_profile_person);
        arrow = (ImageView)findViewById(R.id.arrow_img1);
        horizontalScrollView = (HorizontalScrollView)findViewById(R.id.layout_horscol);

        horizontalimg = (HorizontalImg) findViewById(R.id.layout_horizontalScrollview_image);
        horizontalimg.setVisibility(View.VISIBLE);
        rl_imagebutton_profile_back = (RelativeLayout) findViewById(R.id.rl_imagebutton_profile_back);
        rl_textview_profile_edit = (RelativeLayout) findViewById(R.id.rl_textview_profile_edit);

        ChildListView childListView = (ChildListView) findViewById(R.id.childlistview_profile);

        back = (ImageButton) findViewById(R.id.imagebutton_profile_back);
        edit = (ImageView) findViewById(R.id.textview_profile_edit);
        done = (ImageView) findViewById(R.id.textview_profile_done);
        likenum = (ImageButton)findViewById(R.id.imageview_profile_icon);
        plusidea = (ImageView)findViewById(R.id.plusidea);
        nameTextView = (EditText)findViewById(R.id.textview_profile_mid);
        sex=(ImageButton)findViewById(R.id.imageview_profile_icon_sex);
        ageTextView = (EditText)findViewById(R.id.textview_age);
        ageTextView.setTypeface(tf);
        likeTextView = (TextView)findViewById(R.id.textview_like);
        likeTextView.setTypeface(tf);
        ideaNum = (TextView)findViewById(R.id.ideanum);
        ideaNum.setTypeface(tf);
        // The name, age and sex controls stay disabled until edit mode turns them on, and the save
        // callback disables them again.
        nameTextView.setEnabled(false);
        ageTextView.setEnabled(false);
        sex.setEnabled(false);
        //设置适配器
        childListAdapter = new ProfileRecentChatAdapter(mContext,proList);
        childListView.setAdapter(childListAdapter);
        Util util=new Util();
        util.fixMove(viewPager);
        // The edit animation slides the strip up from one of its own heights below into place, the
        // done animation slides it down by its own height, and both last 500 ms.
        translateAnimationEdit=new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translateAnimationEdit.setDuration(500);
        translateAnimationDone=new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        translateAnimationDone.setDuration(500);

        //初始化取得key,s=set,用于判断当前点击状态；
        String isset = Config.getString("set");
        // Entering edit mode stores "gone" under this key, so the plain settings icon is chosen
        // only while the key has never been stored.
        if(isset==null||isset.equals("")){
            edit.setImageResource(R.drawable.icon_setting);
        }
    }


    private void initListener() {
        // When the finger lifts, the scroll poll starts 5 ms later and tracks the fling until the
        // arrow state settles; returning false leaves normal scrolling to the scroll view.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getAction();
                switch (eventAction) {
                    case MotionEvent.ACTION_UP:
                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                        break;
                }
                return false;
            }
        });

        // Every click here is routed to this activity's onClick, which tells the views apart by
        // identity.
        sex.setOnClickListener(this);

        back.setOnClickListener(this);

        plusidea.setOnClickListener(this);

        rl_textview_profile_edit.setOnClickListener(this);
        rl_imagebutton_profile_back.setOnClickListener(this);

        // Both animation listeners leave the thumbnail strip visible when their slide ends.
        translateAnimationEdit.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                horizontalimg.setVisibility(View.VISIBLE);
            }
        });

        translateAnimationDone.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                horizontalimg.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onClick(View v) {
        if(v == sex) {
            // The cached sex cycles M to F and F to M; any other value, including a null that
            // concatenates to "null", becomes F. Only the cached login user changes here, and the
            // server receives the value with the next updateProfile.
            if((CacheService.getLoginUser().getSex()+"").equals("M")){
                sex.setImageResource(R.drawable.icon_woman_profile);
                CacheService.getLoginUser().setSex("F");

            }else if((CacheService.getLoginUser().getSex()+"").equals("F")){
                sex.setImageResource(R.drawable.icon_man_profile);
                CacheService.getLoginUser().setSex("M");
            }else{
                sex.setImageResource(R.drawable.icon_woman_profile);
                CacheService.getLoginUser().setSex("F");
            }
        } else if(v == plusidea){
            // Hands result code 10 back to the activity that opened this screen, then closes.
            setResult(10);
            this.finish();
        } else if(v == back || v == rl_imagebutton_profile_back) {
            saveSettings();
        } else if(v == rl_textview_profile_edit){
            // COUNT parity holds the toggle state: an even count enters edit mode, an odd count
            // finishes it. COUNT advances on every click of this button but a done click whose
            // nickname is refused, which stays in edit mode.
            if(COUNT%2 == 0){
                // Storing "gone" makes initView keep the edit icon on later visits, instead of the
                // plain settings icon.
                Config.putString("set", "gone");
                editing = true;
                arrow.setVisibility(View.INVISIBLE);
                edit.setImageResource(R.drawable.comp_profile);
                horizontalIdea.setDeleteIconVisibility(true);
                horizontalIdea.setIdeaClickable(false);
                horizontalimg.plusideavisi(imageViews);
                horizontalimg.setDeleteIconVisibility(true);
                horizontalimg.startAnimation(translateAnimationEdit);
                horizontalimg.setOnItemDisplayListen(viewPager);
                // The strip receives the same mdata, pager, adapter, placeholder and user
                // references that this activity uses, so both sides work on one set of objects.
                horizontalimg.setOnDeleteItemListener(mdata, viewPager, viewpagerAdapter, noHead, user);
                // The size check keeps get(0) from running on a profile with no photos.
                if(imageViews.size()!=0){
                    imageViews.get(0).getSelect().setVisibility(View.VISIBLE);
                }
                ageTextView.setVisibility(View.VISIBLE);

                // Restores the full nickname, because the view mode may show a 15-character
                // truncation followed by "...".
                nameTextView.setText(nikeName);
                nameTextView.setEnabled(true);
                ageTextView.setEnabled(true);
                sex.setEnabled(true);
            }else{// 点击完成
                // The limit counts bytes in the platform default charset, which on Android is
                // UTF-8: ten three-byte characters make 30 bytes and pass, while eleven make 33
                // and are refused. ASCII names pass up to 30 characters.
                if(nameTextView.getText().toString().getBytes().length>30){
                    UIUtil.toast(mContext, getResources().getString(R.string.nickname_length));
                    return;
                }else{
                    // The visual return to view mode waits for the save request's success
                    // callback; only this flag changes immediately.
                    editing = false;

                    Util.updateIdeaList(this, CacheService.getLoginUser());
                    updateProfile();
                    // Refreshes the adapter made by initViewPager; savePic refreshes whatever
                    // adapter the pager currently holds.
                    viewpagerAdapter.notifyDataSetChanged();
                }
            }
            COUNT++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 means the camera has written the app's save file, 2 means a gallery
        // item was picked, and 3 means cropping has finished. Results that are not RESULT_OK are
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: // photo taken with the camera
                    // The camera photo is read from the same save-file path it was written to,
                    // then sent to cropping.
                    File picFromCameraFile = PhotoUtil.getSaveFile(this);
                    PhotoService.cropPhoto(this,
                            Uri.fromFile(picFromCameraFile));
                    break;
                case 2: // photo picked from the gallery
                    picFromCameraFile = PhotoUtil.getSaveFile(this);
                    // For a gallery pick, cropping works from the content Uri returned in the
                    // result Intent.
                    PhotoService.cropPhoto(this, data.getData());
                    break;
                case 3: // cropped photo ready to upload
                    // After cropping, the file at the save-file path is what gets uploaded, and
                    // its Uri is kept so savePic can decode it later.
                    picFromCameraFile = PhotoUtil.getSaveFile(this);
                    updateProfileImage(picFromCameraFile, Uri.fromFile(picFromCameraFile));
                    break;
            }
        }
    }

    /**
     * Runs after a successful upload. It decodes the local photo bounded by the screen width and
     * 300 dp, appends the server id and URL to mdata and a new thumbnail to imageViews at the same
     * index, reveals the pager, re-registers the strip listeners with the updated lists, and turns
     * to the new page.
     */
    private void savePic(Uri photoUri, String userImgID, String imgUrl) {
        // These layout values match the ones in the profile callback: each thumbnail is finalWidth
        // by 58 dp with a 10 dp top and 1 dp right margin, and the delete button sits 20 dp in
        // from the thumbnail's right edge. Changing one place without the other would give new and
        // loaded thumbnails different sizes.
        RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(finalWidth, AndroidUtil.dpToPx(58, mContext));
        para1.topMargin = AndroidUtil.dpToPx(10, mContext);
        RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        para2.setMargins(finalWidth - AndroidUtil.dpToPx(20, mContext), 0, 0, 0);
        para1.rightMargin = AndroidUtil.dpToPx(1, mContext);

        Bitmap pic = PhotoUtil.loadPhoto(photoUri, ProfileActivity.this, Screenwidth, AndroidUtil.dpToPx(300, mContext));
        bitmapList.add(pic);
        UserImage image = new UserImage();
        image.setId(userImgID);
        image.setImage_url(imgUrl);

        CustomImageView imageView = new CustomImageView(mContext);
        imageView.setImgBitmap(pic);
        imageView.setImgId(userImgID);
        imageView.setImgUrl(imgUrl);

        imageView.getImg().setLayoutParams(para1);
        imageView.getMImageButton().setLayoutParams(para2);

        imageViews.add(imageView);
        mdata.add(image);
        // Reads the new image's page index after appending, for the setItemOnPage call at the end.
        int position = mdata.indexOf(image);
        noHead.setVisibility(View.INVISIBLE);
        viewPager.setVisibility(View.VISIBLE);

        // HorizontalImg's resort may have given the pager a newer adapter than viewpagerAdapter.
        viewPager.getAdapter().notifyDataSetChanged();
        // The thumbnail is inserted at its imageViews index, which keeps strip order equal to
        // pager order.
        horizontalimg.addView(imageView, imageViews.indexOf(imageView));
        horizontalimg.setOnDeleteItemListener(mdata, viewPager, viewpagerAdapter, noHead, user);
        horizontalimg.setOnItemDisplayListen(viewPager);

        setItemOnPage(viewPager, position);
    }

    /**
     * 取得用户信息
     */
    private void getProfileData() {
        // Posts the user's own uuid as both uuid and s_uuid, along with token, language and
        // current location. A "200" code fills the whole screen, "402" clears the token and sends
        // the user to the welcome screen, and any other code shows the server message. The loading
        // overlay is hidden first on every parsed response.
        showHoldLoading();
        RequestParams params = new RequestParams();
        params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("s_uuid", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());
        params.addBodyParameter("lang", Lang.current().getType());
        params.addBodyParameter("latitude", "" + CacheService.getLocationInfo().getLatitude());
        params.addBodyParameter("longitude", "" + CacheService.getLocationInfo().getLongtitude());
        dataHandler = HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL
                + "/user/profile", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    hideHoldLoading();
                    JSONObject object = new JSONObject(responseInfo.result);
                    if (object.getString("code").equals("200")) {
                        // The user is parsed before sortUserImg, because the sort compares each
                        // image URL with user.getHead_img().
                        user = User.parseModel(object.optString("user"),
                                User.class);
                        List<UserImage> imgList = UserImage.parseList(object.optString("images"),
                                new TypeToken<List<UserImage>>(){});
                        imgListCount = imgList.size();
                        sortUserImg(imgList);
                        List<Idea> ideaListFromServer = Idea.parseList(object.optString("ideas"),
                                new TypeToken<List<Idea>>(){});
                        List<IdeaAroundUser> proFileChatMessagesList = IdeaAroundUser.parseList(object.optString("chat"),
                                new TypeToken<List<IdeaAroundUser>>(){});
                        if(user!=null){
                            nikeName = user.getNickname().trim();
                            // Only the display is shortened: a 20-character name shows its first
                            // 15 characters plus "...", while nikeName keeps the full trimmed text
                            // for edit mode and saving.
                            nameTextView.setText(nikeName.length()>15?nikeName.substring(0,15)+"...":user.getNickname());
                            likeTextView.setText(String.valueOf(user.getLike()));
                            if(user.getLike()==0){
                                likenum.setImageResource(R.drawable.icon_favorites_0);
                            }
                            // An age of 0 means no age has been given, and the field is hidden;
                            // updateProfile sends "0" for a blank age, so the two rules match.
                            if (user.getAge() == 0) {
                                ageTextView.setVisibility(View.GONE);
                            } else {
                                ageTextView.setVisibility(View.VISIBLE);
                                ageTextView.setText(String.valueOf(user.getAge()));
                            }
                            // A sex other than M or F leaves both the icon and the cached value
                            // unchanged.
                            if((user.getSex()+"").equals("M")){
                                sex.setImageResource(R.drawable.icon_man_profile);
                                CacheService.getLoginUser().setSex("M");
                            } else if((user.getSex()+"").equals("F")){
                                sex.setImageResource(R.drawable.icon_woman_profile);
                                CacheService.getLoginUser().setSex("F");
                            }
                        }
                        // With no photos, a placeholder circle takes its stroke, background and
                        // fill colours from the user's uuid and shows the first letter of the
                        // nickname.
                        if(imgList==null||imgList.size()==0){
                            noHead.setVisibility(View.VISIBLE);
                            noHead.setStrokeColor(Util.randomColor(user.getUuid(), mContext));
                            noHead.setBackgroundColor(Util.randomColor(user.getUuid(), mContext));
                            noHead.setFillColor(Util.randomColor(user.getUuid(), mContext));
                            noHead.setTitleText(Util.getNameFirstLetter(user.getNickname()));
                        }else{
                            noHead.setVisibility(View.GONE);
                        }
                        //取得头像列表，并且显示
                        if (imgList != null) {
                            // Rebuilds from scratch so that a repeated load does not duplicate
                            // thumbnails or pages: old strip views are removed, mdata is refilled,
                            // and a new adapter is built before the thumbnails are created.
                            horizontalimg.removeAllViews();
                            mdata.clear();
                            mdata.addAll(imgList);
                            initViewPager();
                            horizontalimg.initData(imageViews,Screenwidth,COUNT);
                            imageViews.clear();
                            CustomImageView imageView;
                            // Each thumbnail starts with a solid placeholder colour, and
                            // ImageLoader then fills in the real image asynchronously; a click
                            // opens the pager page at that thumbnail's index in imageViews.
                            for (int i = 0; i < imgList.size(); i++) {
                                imageView=new CustomImageView(mContext);
                                imageView.setImgId(imgList.get(i).getId());
                                imageView.setImgUrl(imgList.get(i).getImage_url()+"");
                                imageView.setTag(imgList.get(i).getImage_url()+"");
                                imageView.getImg().setImageResource(R.color.line);

                                RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(finalWidth, AndroidUtil.dpToPx(58, mContext));
                                para1.topMargin = AndroidUtil.dpToPx(10, mContext);
                                RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                                para2.setMargins(finalWidth - AndroidUtil.dpToPx(20, mContext), 0, 0, 0);
                                para1.rightMargin = AndroidUtil.dpToPx(1, mContext);


                                imageView.getImg().setLayoutParams(para1);
                                imageView.getMImageButton().setLayoutParams(para2);

                                imageViews.add(imageView);
                                horizontalimg.addView(imageView,imageViews.indexOf(imageView));
                                ImageLoader.getInstance()
                                        .displayImage(imgList.get(i).getImage_url()+"", imageView.getImg(), UniversalImageLoaderOption.DEFAULT_DISPLAY_OPTION);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewPager.setCurrentItem(imageViews.indexOf(v));
                                    }
                                });
                            }
                            // After sortUserImg the head image, if present, sits at index 0, so
                            // this loop usually marks and shows the first page. If several URLs
                            // matched, the last match would decide the page.
                            for (int i = 0; i < imageViews.size(); ++i) {
                                if((imgList.get(i).getImage_url()+"").equals(user.getHead_img())){
                                    imageViews.get(i).setSelect(true);
                                    ProfileActivity.this.setItemOnPage(viewPager, i);
                                }
                            }

                           horizontalimg.setDeleteIconVisibility(false);
                            // The idea list is stored application-wide first, then read back, so
                            // this screen and later checks such as saveSettings use the same list.
                            BaseApplication.resetMIdeaList(ideaListFromServer);
                            List<Idea> ideaList=BaseApplication.getMIdeaList();
                            if (ideaList != null) {
                                cacheList.clear();
                                cacheList.addAll(ideaList); // 缓存ideaList
                                if(ideaList.size() == 0) {
                                    ideaNum.setText("0 "+ getResources().getString(R.string.text_my_idea));
                                }else{
                                    ideaNum.setText(String.valueOf(ideaList.size()) + " "+ getResources().getString(R.string.text_my_idea));
                                    CustomIdeaView view;
                                    // 显示ideaList
                                    for (int i = 0; i < ideaList.size(); i++) {
                                        view = new CustomIdeaView(mContext);
                                        view.setText(ideaList.get(i).getWord());
                                        view.setIdeaID(ideaList.get(i).getId());
                                        view.setWord(ideaList.get(i).getWord());
                                        ideaViews.add(view);
                                    }
                                    // With 5 or 6 ideas, isScoll becomes true but the check below
                                    // hides the arrow again, so the arrow starts visible only from
                                    // 7 ideas on; in the 5 or 6 case it can reappear once a touch
                                    // starts the scroll poll.
                                    if (ideaList.size() > 4) {
                                        isScoll = true;
                                        arrow.setVisibility(View.VISIBLE);
                                    } else {
                                        isScoll = false;
                                        arrow.setVisibility(View.GONE);
                                    }
                                    horizontalIdea.initData(ideaViews);
                                    if(ideaViews!=null&&ideaViews.size()<7){
                                        arrow.setVisibility(View.GONE);
                                    }
                                    horizontalIdea.setIdeaClickListener();
                                    horizontalIdea.setOnDeleteItemListen(ideaNum);
                                }
                            }

                            // Each chat entry is stamped with the user's own nickname and head
                            // image, and only the last entry is added to proList.
                            if(proFileChatMessagesList!=null&&!proFileChatMessagesList.isEmpty()){
                                for (int i=0;i<proFileChatMessagesList.size();i++){
                                    proFileChatMessagesList.get(i).setNickname(nikeName);
                                    proFileChatMessagesList.get(i).setHead_img(user.getHead_img());
                                }
                                proList.add(proFileChatMessagesList.get(proFileChatMessagesList.size()-1));
                            }
                            childListAdapter.notifyDataSetChanged();
                        } else {
                            UIUtil.toast(context, object.getString("message"));
                        }
                    }else if(object.getString("code").equals("402")){
                        // A "402" code is treated as an expired login: the cached token is cleared
                        // and the user is sent to the welcome screen.
                        hideHoldLoading();
                        UIUtil.toast(mContext,
                                ProfileActivity.this.getResources().getString(R.string.login_outdate));
                        CacheService.getLoginUser().setToken("");
                        Intent i=new Intent(ProfileActivity.this,WelcomeActivity.class);
                        startActivity(i);
                        ProfileActivity.this.finish();

                    }else {
                        UIUtil.toast(context, object.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // The toast and the hiding of the loading overlay run only while context is
                // non-null.
                if (context != null) {
                    UIUtil.toast(context, getResources().getText(R.string.netword_fail)
                            .toString());
                    hideHoldLoading();
                }
            }
        }, true);
    }


    /**
     * Moves the image whose URL equals the user's head image to index 0 by swapping it with the
     * current first image; all other images keep their positions. For example, [a, b, c] with head
     * c becomes [c, b, a]. With no match, or an empty list, the order is unchanged.
     */
    private void sortUserImg(List<UserImage> imgList){
        if(CollectionUtils.isEmpty(imgList)) return;
        int current = -1;
        for(int i = 0; i < imgList.size(); ++i){
            if((imgList.get(i).getImage_url()+"").equals(user.getHead_img())){
                current = i;
                break;
            }
        }
        if(current >= 0){
            UserImage user0 = imgList.get(0);
            UserImage userCurrent = imgList.get(current);
            imgList.set(0, userCurrent);
            imgList.set(current, user0);
        }
    }

    public void setItemOnPage(ViewPager viewPager, int position){
        viewPager.setCurrentItem(position);
    }

    /** 开启线程更新用户信息 */
    private void updateProfile() {
        // Picks head_id from the thumbnails: with none it sends -1 and clears the stored head;
        // with one it uses that image; with several it keeps the stored head if its id and URL are
        // non-empty and its URL is still among the thumbnails, and otherwise falls back to the
        // first. For example, with thumbnails [x, y] and stored URL y it keeps y, but if the
        // stored URL is z it switches to x.
        showHoldLoading();
        RequestParams params = new RequestParams();
        if(imageViews.size() == 0){
            params.addBodyParameter("head_id", String.valueOf(-1));
            this.setUserHeadImgId("");
            this.setUserHeadImgUrl("");
        }else if(imageViews.size() == 1){
            params.addBodyParameter("head_id", imageViews.get(0).getImgId());
            imageViews.get(0).setSelect(true);
            this.setUserHeadImgId(imageViews.get(0).getImgId());
            this.setUserHeadImgUrl(imageViews.get(0).getImgUrl());
        }else{
            boolean isContains = false;
            for(CustomImageView imageView : imageViews){
                // While no head URL has been stored it is null, equals(null) is false, and the
                // first image is chosen.
                if(imageView.getImgUrl().equals(this.getUserHeadImgUrl())) {
                    isContains = true;
                   break;
                }
                isContains = false;
            }
            if (StringUtils.isNotEmpty(this.getUserHeadImgId()) && StringUtils.isNotEmpty(this.getUserHeadImgUrl())
                    && isContains) {
                params.addBodyParameter("head_id", this.getUserHeadImgId());
            }else {
                params.addBodyParameter("head_id", imageViews.get(0).getImgId());
                this.setUserHeadImgId(imageViews.get(0).getImgId());
                this.setUserHeadImgUrl(imageViews.get(0).getImgUrl());
            }
        }
        String age = ageTextView.getText().toString();
        // A blank or all-space age is sent as "0", the value that hides the age field when the
        // profile loads.
        if (TextUtils.isEmpty(age) || TextUtils.isEmpty(age.trim())) {
            params.addBodyParameter("age", "0");
        } else {
            params.addBodyParameter("age", age);
        }
        nikeName = nameTextView.getText().toString().trim();
        params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());
        params.addBodyParameter("nickname", nikeName.trim());
        params.addBodyParameter("lang", Lang.current().getType());
        // Sends the sex from the cached login user, which onClick may have toggled during edit
        // mode.
        params.addBodyParameter("sex", CacheService.getLoginUser().getSex() + "");

        updateProfile = HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL
                + "/user/updateProfile", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject object = new JSONObject(responseInfo.result);
                    String code = object.getString("code");
                    // Only a "200" code writes the head image URL and nickname into the cached
                    // user, saves that user, and switches the screen back to view mode; any other
                    // code just hides the loading overlay.
                    if (code.equals("200")) {
                        User mUser = CacheService.getLoginUser();
                        // The nickname is redisplayed, cut to 15 characters plus "...", only when
                        // a head image id is set.
                        if (ProfileActivity.this.userHeadImgId != null && !ProfileActivity.this.userHeadImgId.equals("")) {
                            nameTextView.setText(nikeName.length() > 15 ? (nikeName.substring(0, 15) + "...") : nikeName);
                        }
                        mUser.setHead_img(ProfileActivity.this.getUserHeadImgUrl());
                        mUser.setNickname(nikeName);
                        CacheService.saveLoginUser(mUser);
                        // The arrow rule here is simply more than four ideas, based on the ideas
                        // cached at load time.
                        if(cacheList!=null&&cacheList.size()>4){
                            arrow.setVisibility(View.VISIBLE);
                        }else{
                            arrow.setVisibility(View.GONE);
                        }
                        edit.setImageResource(R.drawable.icon_setting_nor);
                        horizontalIdea.setDeleteIconVisibility(false);
                        horizontalIdea.setIdeaClickable(true);
                        horizontalimg.plusideacancel(imageViews);
                        horizontalimg.setDeleteIconVisibility(false);
                        horizontalimg.startAnimation(translateAnimationDone);

                        // Once the strip's edit-mode item listener is removed, updateImageListen
                        // rebinds plain page-selecting clicks to every thumbnail.
                        horizontalimg.cancelItemDisplayListen(viewPager);
                        updateImageListen();

                        if(imageViews.size()!=0){
                            imageViews.get(0).getSelect().setVisibility(View.GONE);
                        }

                        nameTextView.setEnabled(false);
                        ageTextView.setEnabled(false);
                        sex.setEnabled(false);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both a parsed response and a JSON error; network failures are handled
                // in onFailure instead.
                hideHoldLoading();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (context != null) {
                    UIUtil.toast(context, getResources().getString(R.string.netword_fail));
                    hideHoldLoading();
                }
            }
        }, true);
    }

    /**
     * 开启线程更新用户头像
     */
    private void updateProfileImage(File imgFile, final Uri photoUri) {
        // Uploads the file as the multipart field "pic" with uuid, token and language. On a "200"
        // code the server's image id and URL go to savePic along with the local Uri, so the new
        // page shows the decoded local file rather than a download; other codes show the server
        // message.
        showHoldLoading();
        RequestParams params = new RequestParams();
        params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());
        params.addBodyParameter("lang", Lang.current().getType());
        params.addBodyParameter("pic", imgFile);
        updateProfileImage = HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL
                + "/user/uploadPic", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject object = new JSONObject(responseInfo.result);
                    // The image is parsed before the code check but is used only on the "200"
                    // branch.
                    UserImage image = UserImage.parseModel(object.optString("image"), UserImage.class);
                    if (object.getString("code").equals("200")) {
                        savePic(photoUri, image.getId(), image.getImage_url() + "");
                    } else {
                        UIUtil.toast(context, object.optString("message"));
                    }
                    // Runs on both branches; the catch hides it when the JSON fails to parse.
                    hideHoldLoading();
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideHoldLoading();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (context != null) {
                    UIUtil.toast(context, getResources().getString(R.string.netword_fail));
                    hideHoldLoading();
                }
            }
        }, true);
    }

    /**
     * Both back controls, and the hardware back key when there are no ideas, end up here; the save
     * runs only if edit mode was entered and no done click was accepted yet.
     */
    private void saveSettings() {
        if(editing) {
            // 如果编辑过，退出要保存；这次保存不随页面的销毁取消
            updateProfile();
            updateProfile = null;
        }

        // Users with no ideas go to the idea explore screen, and all others go to the main screen;
        // in both cases this activity finishes.
        if(CollectionUtils.isEmpty(BaseApplication.getMIdeaList())){
            Intent intent = new Intent(this, ExploreIdeaActivity.class);
            startActivity(intent);
            finish();
        }else{
            Intent intent=new Intent(ProfileActivity.this,MainActivity.class);
            startActivity(intent);
            finish();
        }
    }


    /**
     * userHeadImgId and userHeadImgUrl hold the head image that updateProfile chooses; the URL is
     * copied into the cached login user when the save succeeds.
     */
    public String getUserHeadImgId() {
        return userHeadImgId;
    }

    public void setUserHeadImgId(String userHeadImgId) {
        this.userHeadImgId = userHeadImgId;
    }

    public String getUserHeadImgUrl() {
        return userHeadImgUrl;
    }

    public void setUserHeadImgUrl(String userHeadImgUrl) {
        this.userHeadImgUrl = userHeadImgUrl;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps decoded by savePic are recycled only when non-null and not already recycled, and
        // each thumbnail view is then told to release its own image.
        if (CollectionUtils.isNotEmpty(bitmapList)) {
            for (Bitmap bitmap : bitmapList) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        //释放内存
        if (CollectionUtils.isNotEmpty(imageViews)) {
            for (CustomImageView imageView : imageViews) {
                if (imageView != null) {
                    imageView.recycle();
                }
            }
        }

        // Cancels any request still in flight once the screen is gone, but the save sent on leaving.
        if (updateProfile != null) {
            updateProfile.cancel(true);
        }
        if (updateProfileImage != null) {
            updateProfileImage.cancel(true);
        }
        if (dataHandler != null) {
            dataHandler.cancel(true);
        }
        // 停止滚动检测的轮询
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (CollectionUtils.isEmpty(BaseApplication.getMIdeaList())) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                saveSettings();
                return true;
            }else{
                return super.onKeyDown(keyCode, event);
            }
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Gives every thumbnail a click listener that finds the clicked view's position by an identity
     * scan of imageViews and turns the pager to that page; the listener reads the list when
     * clicked, so later additions or removals are reflected.
     */
    private void updateImageListen(){
        for(CustomImageView imageView : imageViews){
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for(int i=0;i< imageViews.size();i++){
                        CustomImageView imageView =  imageViews.get(i);
                        if(imageView==v){
                            viewPager.setCurrentItem(i);
                        }
                    }
                }
            });
        }
    }
}
