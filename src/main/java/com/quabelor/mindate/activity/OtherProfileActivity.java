/*
 * Shows another user's profile. onCreate reads the target's extras, builds the views, wires clicks
 * and sends one profile request. That request's success callback fills the header (nickname, like
 * count, age, sex, initials avatar), an idea strip, a photo thumbnail strip paired with a photo
 * ViewPager, and a one-row chat list. The Activity itself handles clicks for back, like, chat and
 * a bottom popup menu whose block and report items each send their own POST. Every request carries
 * the logged-in user's uuid and token from CacheService and keeps its HttpHandler so onDestroy can
 * cancel it, while a Handler polls a horizontal scroll view after each touch release to toggle a
 * scroll-hint arrow.
 */
package com.quabelor.mindate.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.adapter.OtherProfileAdapter;
import com.quabelor.mindate.adapter.ProfileEditViewPagerAdapter;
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
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.AndroidUtil;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 他人详情页面
 */
public class OtherProfileActivity extends BaseActivity {
    public static final String TAG = OtherProfileActivity.class.getName();

    private RelativeLayout rl_imagebutton_profile_back;

    private TextView likeNumTextView, nickNameTextView, ageTextView, ideaNumtTextView;
    private ImageView sexImg, more, arrow;
    private CircleView noHead;
    private ImageButton likeIcon;
    private ViewPager viewPager;
    private HorizontalImg horizontalImg;
    private HorizontalIdea horizontalidea;
    private HorizontalScrollView horizontalScrollView;
    /**
     * Screen width read once in onCreate; it must be set before initView runs, because initView
     * divides it into finalWidth.
     */
    private int Screenwidth;

    private LinearLayout popwindowLayout;
    private TextView cancel;
    private TextView report;
    private TextView block;
    private TextView chat;

    private PopupWindow mpopupWindow;
    private View popwindowview;

    private Context mContext;

    private User user;
    /**
     * Profile handed in through the "userinfo" extra. The chat button builds its ChatMsgActivity
     * extras from this object, while user holds the copy parsed from the server response.
     */
    private User sUser;

    /**
     * word is only forwarded to ChatMsgActivity. s_uuid names the profile to load and is the
     * target of block and report. from decides what the chat button does.
     */
    private String word, s_uuid, from;
    private OtherProfileAdapter mAdapter;

    /**
     * Backs mAdapter. Each successful getData adds at most one entry, the last chat message
     * returned.
     */
    private List<IdeaAroundUser> proList = new ArrayList<>();
    /**
     * Photos backing the ViewPager adapter. Page i shows the same image as imageViews entry i,
     * which the thumbnail click handler relies on.
     */
    private List<UserImage> mdata = new ArrayList<>();

    private List<CustomIdeaView> ideaViews = new ArrayList<CustomIdeaView>();
    private List<CustomImageView> imageViews = new ArrayList<CustomImageView>();

    /**
     * True only when the server returned more than four ideas. While it is false the
     * scroll-polling handler does nothing.
     */
    private boolean isScoll = false;

    /**
     * Width of one photo thumbnail: a fifth of the screen width.
     */
    private int finalWidth;
    /**
     * Kept so onDestroy can cancel whichever requests are still in flight.
     */
    private HttpHandler<String> dataHandler, deleteFriendHandler, reportHandler, blockHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_other);

        // Must come before initView, which needs Screenwidth to compute finalWidth.
        Screenwidth = AndroidUtil.getScreenWidth(this);

        mContext = this;
        // Order matters: initListener needs the views found here, and getData's callback writes
        // into those views and into mAdapter, so both must exist before the request is sent.
        this.initView();
        this.initListener();
        this.getData();
        // Focus is requested after the request is sent, so the pager holds focus while the data
        // loads.
        goToHeader();
    }

    /**
     * 将ViewPager页面显示在前面
     */
    private void goToHeader() {
        viewPager.setFocusable(true);
        viewPager.setFocusableInTouchMode(true);
        viewPager.requestFocus();
    }

    public void initView() {

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/mindate_default.ttf");

        // Five thumbnails span the screen. For example, a 1080 px wide screen gives finalWidth
        // 216.
        finalWidth = Screenwidth / 5;

        //页面传值
        word = this.getIntent().getExtras().getString("word");
        // getExtras() must be non-null here, so the starting Intent must carry at least one extra.
        // Missing keys just leave the field null.
        s_uuid = this.getIntent().getExtras().getString("s_uuid");

        // Requires the "userinfo" extra to hold a Serializable User.
        sUser = (User) this.getIntent().getExtras().getSerializable("userinfo");
        from = this.getIntent().getExtras().getString("from");

        //未上传头像显示
        noHead = (CircleView) findViewById(R.id.no_head);


        rl_imagebutton_profile_back = (RelativeLayout) findViewById(R.id.rl_imagebutton_profile_back);

        //聊天按钮
        arrow = (ImageView) findViewById(R.id.arrow_img1);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.layout_horscol);
        chat = (TextView) findViewById(R.id.textview_chatbutton);

        //用户点赞数了
        nickNameTextView = (TextView) findViewById(R.id.textview_profile_mid);
        likeIcon = (ImageButton) findViewById(R.id.imagebutton_profile_likeicon);
        ChildListView listView = (ChildListView) findViewById(R.id.childlistview_otherprofile);
        likeNumTextView = (TextView) findViewById(R.id.likeTextView);
        likeNumTextView.setTypeface(tf);
        ageTextView = (TextView) findViewById(R.id.ageTextView);

        //想法数量
        ideaNumtTextView = (TextView) findViewById(R.id.ideaNum_textView);
        ideaNumtTextView.setTypeface(tf);
        sexImg = (ImageView) findViewById(R.id.imageview_profile_icon_sex);


        //更多弹出菜单视图
        popwindowview = View.inflate(getApplicationContext(), R.layout.popwindow_other, null);
        popwindowLayout = (LinearLayout) popwindowview.findViewById(R.id.layout_popwindow_other);
        cancel = (TextView) popwindowview.findViewById(R.id.textview_popwindow_cancel);
        block = (TextView) popwindowview.findViewById(R.id.block_textView);
        report = (TextView) popwindowview.findViewById(R.id.report_textView);
        more = (ImageView) findViewById(R.id.imagebutton_profile_more);

        horizontalidea = (HorizontalIdea) findViewById(R.id.layout_horizontalScrollview);
        horizontalidea.setDeleteIconVisibility(true);
        horizontalImg = (HorizontalImg) findViewById(R.id.layout_horizontalScrollview_image);

        viewPager = (ViewPager) findViewById(R.id.viewPager_profile_other);

        // Age and sex are display-only on another user's profile, so their views do not react to
        // taps.
        ageTextView.setEnabled(false);
        sexImg.setClickable(false);


        // The adapter is created over the still-empty proList. getData fills it later and calls
        // notifyDataSetChanged.
        mAdapter = new OtherProfileAdapter(mContext, proList, s_uuid);
        listView.setAdapter(mAdapter);

        Util util = new Util();
        util.fixMove(viewPager);
    }

    //初始化头像ViewPager
    public void initViewPager() {
        // Called from the getData callback only after mdata has been refilled, so the pager is
        // created over the loaded photo list.
        ProfileEditViewPagerAdapter viewpagerAdapter = new ProfileEditViewPagerAdapter(mContext, mdata);


        viewPager.setAdapter(viewpagerAdapter);

    }

    public void initListener() {
        rl_imagebutton_profile_back.setOnClickListener(this);

        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getAction();
                switch (eventAction) {
                    case MotionEvent.ACTION_UP:
                        // The first check runs 5 ms after the finger lifts. From there the handler
                        // keeps re-posting itself to follow any fling.
                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls
                // normally.
                return false;
            }
        });

        likeIcon.setOnClickListener(this);
        chat.setOnClickListener(this);
        more.setOnClickListener(this);
        cancel.setOnClickListener(this);
        block.setOnClickListener(this);
        report.setOnClickListener(this);

    }

/*
实现点击事件
 */

    @Override
    public void onClick(View v) {

        // Views are told apart by reference, so one listener serves the page buttons and the popup
        // items alike.
        if (v == rl_imagebutton_profile_back) {
            finish();
        } else if (v == more) {
            showPopMenu();
        } else if (v == cancel) {
            // cancel only exists inside the popup, and the popup is created on the first tap on
            // more, so mpopupWindow is set by the time cancel can be tapped.
            mpopupWindow.dismiss();
        } else if (v == block) {
            blockUser(s_uuid);
        } else if (v == report) {
            reportUser(s_uuid);
        } else if (v == likeIcon) {
            // The like request is only sent when user.getIs_like() is 0. The broadcast below is
            // sent on every tap, liked or not. Before getData succeeds, user is still null and the
            // tap sends no request.
            updateMyLike();
            Intent intent = new Intent();
            intent.setAction("action.updateMyLike");
            sendBroadcast(intent);
        } else if (v == chat) {

            // When the page was opened with from equal to "chat", finish() returns to the previous
            // screen instead of starting another ChatMsgActivity.
            if (!TextUtils.isEmpty(from) && from.equals("chat")) {
                finish();
            } else {
                // Extras come from sUser, the object passed in, not from the server copy. from is
                // set to "idea" for the chat screen.
                Intent sData = new Intent(this, ChatMsgActivity.class);
                sData.putExtra("head", sUser.getHead_img());
                sData.putExtra("s_uuid", sUser.getUuid());
                sData.putExtra("name", sUser.getNickname());
                sData.putExtra("word", word);
                sData.putExtra("user", sUser);
                sData.putExtra("from", "idea");
                startActivity(sData);

            }

        }
    }

    /**
     * 点赞操作
     */
    private void updateMyLike() {
        // Util.Like is only called while the parsed profile reports is_like as 0. It receives
        // likeIcon and likeNumTextView to update.
        if (user != null && user.getIs_like() == 0) {
            Util.Like(CacheService.getLoginUser().getUuid(), CacheService.getLoginUser().getToken(), user, "", this, likeIcon, 0, likeNumTextView);
        }
    }

    /**
     * 获取网络数据
     */
    public void getData() {

        // The hold loading shown here is hidden at the end of onSuccess and inside onFailure's
        // context check.
        this.showHoldLoading();
        RequestParams params = new RequestParams();
        params.addBodyParameter("uuid",CacheService.getLoginUser().getUuid());
        params.addBodyParameter("lang", Lang.current().getType());
        params.addBodyParameter("s_uuid", s_uuid);
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());
        dataHandler = HttpManger.HttpSend(mContext, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/profile", params, new RequestCallBack<String>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject object;
                try {
                    object = new JSONObject(responseInfo.result);
                    // The status code is compared as the string "200". If the key is missing,
                    // getString throws JSONException, which the catch below swallows.
                    if (object.getString("code").equals("200")) {
                        // Each section is parsed from its own key. optString yields an empty
                        // string for a missing key, and the parse result for that decides whether
                        // the null checks below skip the section.
                        user = User.parseModel(object.optString("user"), User.class);
                        List<IdeaAroundUser> proFileChatMessagesList = IdeaAroundUser.parseList(object.optString("chat"), new TypeToken<List<IdeaAroundUser>>() {
                        });
                        List<UserImage> imgList = UserImage.parseList(object.optString("images"), new TypeToken<List<UserImage>>() {
                        });
                        List<Idea> ideaList = Idea.parseList(object.optString("ideas"), new TypeToken<List<Idea>>() {
                        });

                        if (user != null) {
                            // Nicknames longer than 25 characters are cut to 25 and get "...". A
                            // 30-character name shows as 28 characters, while a 25-character name
                            // shows whole.
                            nickNameTextView.setText(user.getNickname() != null && user.getNickname().length() > 25 ? user.getNickname().substring(0, 25) + "..." : user.getNickname());
                            likeNumTextView.setText(String.valueOf(user.getLike()));

                            if (user.getIs_like() == 0) {
                                likeIcon.setImageResource(R.drawable.icon_favorites_0);
                            }

                            // An age of 0 hides the age view rather than showing "0".
                            if (user.getAge() == 0) {
                                ageTextView.setVisibility(View.INVISIBLE);
                            } else {
                                ageTextView.setText(String.valueOf(user.getAge()));
                            }

                            // The male icon is the default. It stays for any sex value other than
                            // "F", including "M".
                            sexImg.setImageResource(R.drawable.icon_man_profile);


                            if (user.getSex().equals("M")) {
                                sexImg.setImageResource(R.drawable.icon_man_profile);
                            } else if (user.getSex().equals("F")) {
                                sexImg.setImageResource(R.drawable.icon_woman_profile);
                            }


                            // With no head image, the initials circle is shown, with its stroke,
                            // background and fill colors all taken from Util.randomColor of the
                            // user's uuid.
                            if (TextUtils.isEmpty(user.getHead_img())) {
                                noHead.setVisibility(View.VISIBLE);
                                noHead.setStrokeColor(Util.randomColor(user.getUuid(), mContext));
                                noHead.setBackgroundColor(Util.randomColor(user.getUuid(), mContext));
                                noHead.setFillColor(Util.randomColor(user.getUuid(), mContext));
                                if (user.getNickname() != null && !StringUtils.isEmpty(user.getNickname())) {
                                    noHead.setTitleText(Util.getNameFirstLetter(user.getNickname()));
                                } else {
                                    // A null or empty nickname falls back to the letter taken from
                                    // "e".
                                    noHead.setTitleText(Util.getNameFirstLetter("e"));
                                }
                            } else {
                                noHead.setVisibility(View.GONE);
                            }


                        }


                        // A null idea list hides the arrow. An empty list shows "0 " plus the
                        // label, builds no views and leaves the arrow as it is.
                        if (ideaList != null) {

                            if (ideaList.size() == 0) {
                                ideaNumtTextView.setText("0 " + getResources().getString(R.string.text_comom_idea));
                            } else {
                                ideaNumtTextView.setText(String.valueOf(ideaList.size()) + " " + getResources().getString(R.string.text_comom_idea));

                                // Each idea becomes a CustomIdeaView carrying its word and id,
                                // collected in ideaViews before the strip is initialised.
                                for (int i = 0; i < ideaList.size(); i++) {

                                    CustomIdeaView customIdeaView = new CustomIdeaView(mContext);
                                    customIdeaView.setText(ideaList.get(i).getWord());
                                    customIdeaView.setIdeaID(ideaList.get(i).getId());
                                    ideaViews.add(customIdeaView);

                                }
                                // More than four ideas enables scroll polling and shows the arrow.
                                // With 5 ideas the arrow appears; with 4 it is hidden and isScoll
                                // stays false.
                                if (ideaList.size() > 4) {
                                    isScoll = true;
                                    arrow.setVisibility(View.VISIBLE);
                                } else {
                                    isScoll = false;
                                    arrow.setVisibility(View.GONE);
                                }

                                horizontalidea.initData(ideaViews);
                                horizontalidea.setIdeaClickListener();

                            }


                        } else {
                            arrow.setVisibility(View.GONE);
                        }

                        // mdata is replaced only when images were parsed. A null list keeps
                        // whatever mdata already held.
                        if (imgList != null) {
                            mdata.clear();
                            mdata.addAll(imgList);
                        }

                        // Each chat row is stamped with the profile owner's nickname and head
                        // image before display.
                        if (proFileChatMessagesList != null) {
                            for (int i = 0; i < proFileChatMessagesList.size(); i++) {
                                //为每条消息设置用户昵称和头像
                                proFileChatMessagesList.get(i).setNickname(user.getNickname());
                                proFileChatMessagesList.get(i).setHead_img(user.getHead_img());
                            }
                            //子列表仅显示最后一条信息
                            if (proFileChatMessagesList.size() != 0) {
                                // Only the final element is added to proList, so the child list
                                // shows one message at most per load.
                                proList.add(proFileChatMessagesList.get(proFileChatMessagesList.size() - 1));
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                        // The pager is built after mdata is updated and before the thumbnails
                        // below, which index into the same order.
                        initViewPager();

                        for (int i = 0; imgList != null && i < imgList.size(); i++) {
                            CustomImageView customImageView = new CustomImageView(mContext);
                            customImageView.setImgId(imgList.get(i).getId());
                            customImageView.setImgUrl("" + imgList.get(i).getImage_url());
                            customImageView.setTag("" + imgList.get(i).getImage_url());
                            customImageView.getImg().setImageResource(R.color.line);
                            // Each thumbnail is finalWidth wide with a 10 dp top margin and a 1 dp
                            // right margin. The delete button sits 20 dp left of the thumbnail's
                            // right edge: with finalWidth 216 and 20 dp at 60 px, its left margin
                            // is 156.
                            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(finalWidth, AndroidUtil.dpToPx(58, mContext));
                            lp1.topMargin = AndroidUtil.dpToPx(10, mContext);
                            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            //设置按钮显示位置
                            lp2.setMargins(finalWidth - AndroidUtil.dpToPx(20, mContext), 0, 0, 0);
                            lp1.rightMargin = AndroidUtil.dpToPx(1, mContext);

                            customImageView.getImg().setLayoutParams(lp1);
                            customImageView.getMImageButton().setLayoutParams(lp2);

                            imageViews.add(customImageView);

                            // The thumbnail is inserted at its position in imageViews, so the
                            // strip order follows imgList and matches the pager pages.
                            horizontalImg.addView(customImageView, imageViews.indexOf(customImageView));

                            // The R.color.line resource set above shows until ImageLoader finishes
                            // loading the URL. The "" prefix turns a null URL into the text "null"
                            // rather than passing null.
                            ImageLoader.getInstance().displayImage("" + imgList.get(i).getImage_url(), customImageView.getImg(), UniversalImageLoaderOption.DEFAULT_DISPLAY_OPTION);
                            //隐藏删除按钮
                            customImageView.getMImageButton().setVisibility(View.GONE);

                            //给每个图片按钮设置监听
                            customImageView.setOnClickListener(new View.OnClickListener() {
                                // The tapped thumbnail's index in imageViews is used as the pager
                                // page, which works because both lists were filled in imgList
                                // order.
                                @Override
                                public void onClick(View view) {
                                    //设置显示指定图片
                                    viewPager.setCurrentItem(imageViews.indexOf(view));

                                }
                            });

                        }
                    } else {
                        // For a non-200 code the server's message text is shown and no views are
                        // touched.
                        UIUtil.toast(mContext, object.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the catch, so the loading indicator is hidden on success, on a
                // non-200 code and on malformed JSON alike.
                hideHoldLoading();
            }


            @Override
            public void onFailure(HttpException error, String msg) {
                // The failure toast and hiding of the loading indicator happen only while mContext
                // is set.
                if (mContext != null) {
                    UIUtil.toast(mContext, getResources().getString(R.string.netword_fail));
                    hideHoldLoading();
                }
            }
        });


    }


    //屏蔽用户
    private void blockUser(final String f_uuid) {

        // Sends the block request for the profile's uuid as f_uuid, with the current user's uuid
        // and token.
        this.showHoldLoading();
        RequestParams params = new RequestParams();
        params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("f_uuid", f_uuid);
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());

        blockHandler = HttpManger.HttpSend(mContext, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/addToBlackList", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject object;
                try {
                    object = new JSONObject(responseInfo.result);
                    if (object.getString("code").equals("200")) {
                        UIUtil.toast(mContext, getResources().getString(R.string.block));
                    } else {
                        UIUtil.toast(mContext, object.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The popup is dismissed and loading hidden after any parsed or unparsable reply.
                // On network failure the popup stays open.
                mpopupWindow.dismiss();
                hideHoldLoading();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (mContext != null) {
                    UIUtil.toast(mContext, getResources().getString(R.string.netword_fail));
                    hideHoldLoading();
                }

            }
        });


    }

    //举报用户
    private void reportUser(final String report_uuid) {

        // Same shape as blockUser, but it posts report_uuid and the current language to the report
        // endpoint.
        this.showHoldLoading();
        RequestParams params = new RequestParams();
        params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("report_uuid", report_uuid);
        params.addBodyParameter("lang", Lang.current().getType());
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());

        reportHandler = HttpManger.HttpSend(mContext, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/report", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject object;
                try {
                    object = new JSONObject(responseInfo.result);

                    if (object.getString("code").equals("200")) {
                        UIUtil.toast(mContext, getResources().getString(R.string.report_c));
                    } else {
                        UIUtil.toast(mContext, object.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // As in blockUser, the popup closes only when a response arrives, not on network
                // failure.
                mpopupWindow.dismiss();
                hideHoldLoading();
            }


            @Override
            public void onFailure(HttpException error, String msg) {
                if (mContext != null) {
                    UIUtil.toast(mContext, getResources().getString(R.string.netword_fail));
                    hideHoldLoading();
                }
            }
        });
    }


    private void showPopMenu() {

        // The slide-in animation is started on the popup's inner layout before the window is
        // shown, so it plays on every opening.
        popwindowLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_popwindow_bottomin));


        // The window is created lazily on the first tap and reused afterwards, filling the whole
        // screen.
        if (mpopupWindow == null) {
            mpopupWindow = new PopupWindow(this);
            mpopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            mpopupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            // A background drawable is set together with setOutsideTouchable, which PopupWindow
            // needs before touches outside its content dismiss it on older platform versions.
            mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mpopupWindow.setFocusable(true);
            mpopupWindow.setOutsideTouchable(true);
        }
        // The same inflated view is set as content on every opening, then shown at the bottom
        // anchored to more.
        mpopupWindow.setContentView(popwindowview);
        //显示在底部
        mpopupWindow.showAtLocation(more, Gravity.BOTTOM, 0, 0);
        mpopupWindow.update();
    }


    /**
     * Scroll-hint poller: each message carries the scroll view and reads its horizontal offset.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            View scroller = (View) msg.obj;
            // Messages are ignored while isScoll is false, which also ends the chain, because
            // nothing is re-posted.
            if (msg.what == touchEventId && isScoll == true) {
                int lastX = scroller.getScrollX();
                // While isScoll is true, each message re-posts itself after 1 ms, so polling
                // continues until onDestroy clears the queue.
                handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);

                // Any offset of 1 px or more hides the arrow. Scrolling back to 0 shows it again.
                if (lastX >= 1)
                    arrow.setVisibility(View.INVISIBLE);
                else {
                    arrow.setVisibility(View.VISIBLE);
                }


            }

        }
    };
    /**
     * Message id that marks the poller's messages; handleMessage acts only on this what value.
     */
    private int touchEventId = -9983761;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops pending callbacks from updating views or showing toasts after the
        // Activity is gone.
        if (dataHandler != null) {
            dataHandler.cancel(true);
        }

        if (deleteFriendHandler != null) {
            deleteFriendHandler.cancel(true);
        }
        if (reportHandler != null) {
            reportHandler.cancel(true);
        }
        if (blockHandler != null) {
            blockHandler.cancel(true);
        }
        // 停止滚动检测的轮询
        handler.removeCallbacksAndMessages(null);
    }
}
