/*
 * Last step of email sign-up: the user enters a nickname, picks a sex and sets a head image, then
 * the data is sent to the server. The head image is chosen through a bottom popup, and
 * onActivityResult takes the pick through a crop step. After that it sets the preview image, the
 * file to upload and a flag the complete button needs. Pressing complete checks the three inputs
 * in order and calls UpLoadRegistInfo. That method posts /user/emailregister with the email and
 * password held in CacheService; on code 200 EmailLogin logs in with the same credentials. A
 * successful login saves the user, starts the chat login in loginHX, resumes push and hands the
 * user to Util.hasIdeas2. Code 666 from either request opens the same update dialog.
 */
package com.quabelor.mindate.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.jpush.android.api.JPushInterface;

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
import com.quabelor.mindate.service.PhotoService;
import com.quabelor.util.AndroidUtil;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.L;
import com.quabelor.util.PhotoUtil;
import com.quabelor.util.UIUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ToCompleteActivity extends BaseActivity {

    private EditText nickNameView;

    /**
     * M_Sex and F_Sex act as a two-way toggle; whichever was tapped last shows its "choose" image,
     * and the other shows its "normal" image.
     */
    private ImageView M_Sex,F_Sex,addView;

    /**
     * Holds "M", "F" or null. Null means no choice yet, which blocks the complete button.
     */
    private String sexSelection;

    private MSingleClickListener mSingleClickListener = new MSingleClickListener();

    private View view;

    /**
     * Set only after a crop result arrives; it becomes the "head_img" part of the register
     * request.
     */
    private File file;

    private PopupWindow popWindow;

    /**
     * Kept only so onDestroy can cancel the register request; the login request is not stored and
     * so is not cancelled.
     */
    private HttpHandler<String> uploadRegistInfo;

    private User user;

    /**
     * 0 until a crop result with data arrives, then 1. The complete button refuses to proceed
     * while it is 0.
     */
    private int isSetHeadImg = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_to_complete);
        super.onCreate(savedInstanceState);


        initView();
        initPopWindown();


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, gallery or crop step returns early and leaves the current head image
        // and flag unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        File picFile = null;

        switch (requestCode) {
            case 1:
                // Case 1 crops the image stored at PhotoUtil's save file. Case 2 crops the Uri
                // carried in the returned intent. Case 3 reads the cropped result back from that
                // same save file.
                picFile = PhotoUtil.getSaveFile(this);

                PhotoService.cropPhoto(this, Uri.fromFile(picFile));
                break;
            case 2:
                picFile = PhotoUtil.getSaveFile(this);

                PhotoService.cropPhoto(this, data.getData());
                break;
            case 3:
                picFile = PhotoUtil.getSaveFile(this);

                // Only a crop result with data updates the preview, points file at the saved image
                // and sets isSetHeadImg, so a crop that returns no data does not unlock the
                // complete button.
                if (data != null) {
                    Bitmap bitmap = PhotoService.getImageToView(this, Uri.fromFile(picFile));
                    Drawable drawable = new BitmapDrawable(bitmap);
                    addView.setImageDrawable(drawable);
                    file = PhotoUtil.getSaveFile(this);
                    isSetHeadImg = 1;
                    
                }
                
                
                break;

        }

    }

    private void initView() {
        // The keyboard stays hidden when the screen opens, even though the nickname field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        findViewById(R.id.complete).setOnClickListener(mSingleClickListener);
        findViewById(R.id.back).setOnClickListener(mSingleClickListener);
        findViewById(R.id.complete).setFocusable(true);

        nickNameView = (EditText)findViewById(R.id.nickname);
        // Returning false lets the EditText still handle the touch and open the keyboard; the
        // listener only schedules the scroll that keeps the complete button visible.
        nickNameView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                changeScrollView();
                return false;
            }
        });

        addView = (ImageView)findViewById(R.id.add_head);
        addView.setOnClickListener(mSingleClickListener);

        // The popup content is inflated here, and initPopWindown builds the PopupWindow around
        // this view, so initView must run before initPopWindown.
        view = LayoutInflater.from(context).inflate(R.layout.popwindow_camera, null);
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));

        M_Sex = (ImageView)findViewById(R.id.M_chooseSex);
        M_Sex.setOnClickListener(mSingleClickListener);
        F_Sex = (ImageView)findViewById(R.id.F_chooseSex);
        F_Sex.setOnClickListener(mSingleClickListener);

    }


    private void UpLoadRegistInfo(){
        // The loading indicator is shown before the connection check, so the offline branch below
        // must hide it again.
        showHoldLoading();

        if (ConnectionUtil.haveConnection(this)) {

            // 上传注册信息
            RequestParams params = new RequestParams();
            // Email and password come from CacheService, not from this screen, and the same values
            // are reused by EmailLogin.
            params.addBodyParameter("email", CacheService.getEmail());
            params.addBodyParameter("password", CacheService.getPassword());
            params.addBodyParameter("nickname",nickNameView.getText().toString().trim());
            params.addBodyParameter("lang", Lang.current().getType());
            params.addBodyParameter("device_type", "android");
            params.addBodyParameter("mversion",  AndroidUtil.getApplicationVersion(context));
            // The complete button already requires a sex and a head image, so these guards only
            // matter if the method is called by another route.
            if (sexSelection!=null){
                params.addBodyParameter("sex",sexSelection);
            }
            if (file!=null){
                params.addBodyParameter("head_img", file);
            }
            // "ios_type" is "1" only when the current language type is "en" and "0" for every
            // other language; EmailLogin sends the same rule.
            if ("en".equals(Lang.current().getType())) {
                params.addBodyParameter("ios_type", "1");
            } else {
                params.addBodyParameter("ios_type", "0");
            }

            // The handle is stored so that leaving the screen mid-upload cancels the request in
            // onDestroy.
            uploadRegistInfo = HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/emailregister", params, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {

                    try {
                        JSONObject object = new JSONObject(responseInfo.result);

                        if (object.getString("code").equals("200")) {

                            // 登录会再显示一个loading，先关掉注册这个
                            hideHoldLoading();
                            EmailLogin();

                        } else if (object.getString("code").equals("666")){
                            hideHoldLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ToCompleteActivity.this.context);
                            builder.setMessage(getResources().getString(R.string.updateMsg));
                            builder.setTitle(getResources().getString(R.string.updateTitle));
                            builder.setPositiveButton(getResources().getString(R.string.updateNow), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.alvaria.cn");
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.updateCancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }else {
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

                    // The loading indicator is hidden only when context is non-null.
                    if (context!=null){
                        L.e(msg);
                        hideHoldLoading();
                        UIUtil.toast(context, getResources().getString(R.string.server_problem));
                    }
                }
            });



        } else {

            if (context!=null){
                hideHoldLoading();
                UIUtil.toast(context, getResources().getString(R.string.netword_fail));
            }

        }
    }


    /**
     * 登陆
     */
    private void EmailLogin(){

        // Unlike UpLoadRegistInfo, the loading indicator is shown only after the connection check,
        // because the register step has already hidden its own.
        if(ConnectionUtil.haveConnection(this)){

            showHoldLoading();

            // 邮箱登录
            RequestParams params = new RequestParams();
            params.addBodyParameter("email", CacheService.getEmail());
            params.addBodyParameter("password", CacheService.getPassword());
            params.addBodyParameter("lang", Lang.current().getType());
            params.addBodyParameter("device_type", "android");
            params.addBodyParameter("mversion", AndroidUtil.getApplicationVersion(context));
            if (Lang.current().getType().equals("en")) {
                params.addBodyParameter("ios_type", "1");
            }else{
                params.addBodyParameter("ios_type", "0");
            }

            HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/emaillogin", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(final ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject object = new JSONObject(responseInfo.result);
                        if (object.getString("code").equals("200")) {

                            // 将服务器返回值转为User对象
                            user = User.parseModel(object.optString("user"),User.class);
                            if (user==null) {
                                hideHoldLoading();
                                UIUtil.toast(context, getResources().getString(R.string.server_problem));
                                return;
                            }
                            
                            // The user must be saved before loginHX, because loginHX reads uuid
                            // and token back through CacheService.getLoginUser().
                            CacheService.saveLoginUser(user);
                            loginHX();
                            //恢复推送
                            JPushInterface.resumePush(getApplicationContext());

                            // Util.hasIdeas2 receives the new user, and the loading indicator is
                            // hidden only after that call returns.
                            Util.hasIdeas2((BaseActivity) context, user);
                            hideHoldLoading();
                        } else if (object.getString("code").equals("666")){
                            hideHoldLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ToCompleteActivity.this.context);
                            builder.setMessage(getResources().getString(R.string.updateMsg));
                            builder.setTitle(getResources().getString(R.string.updateTitle));
                            builder.setPositiveButton(getResources().getString(R.string.updateNow), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.alvaria.cn");
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.updateCancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }else {
                            hideHoldLoading();
                            UIUtil.toast(context, object.getString("message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideHoldLoading();
                        UIUtil.toast(context, getResources().getString(R.string.server_problem));
                    }

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (context != null) {
                        hideHoldLoading();
                        UIUtil.toast(context, getResources().getString(R.string.server_problem));
                    }
                }

            },true);
        }else {
            if (context!=null){
                hideHoldLoading();
                UIUtil.toast(context, getResources().getString(R.string.netword_fail));
            }
        }


    }


    /**
     * 解决遮住完成按钮问题
     */
    private void changeScrollView() {

        Handler mHandler = new Handler();
        // The 300 ms delay gives the keyboard opened by the touch time to appear before
        // scroll_layout is scrolled down by its own height, so the complete button is not covered.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.scroll_layout).scrollTo(0, findViewById(R.id.scroll_layout).getHeight());

            }
        }, 300);


    }


    /**
     * 初始化弹出菜单
     */
    private void initPopWindown() {

        // The popup spans the full width, is only as tall as its content and is shown at the
        // bottom by the add_head click.
        popWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // 获取焦点，Button可点击
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
        popWindow.setBackgroundDrawable(null);

        // 设置布局的缩放效果
        LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.pop);
        ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in));

        // ACTION_OUTSIDE taps close the popup. Returning false still passes every touch on, so the
        // buttons inside keep working.
        popWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popWindow.dismiss();
                }

                return false;
            }
        });

        Button takePhotoButton = (Button) view.findViewById(R.id.toCamera);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popWindow.isShowing()) {
                    popWindow.dismiss();
                }
                // The camera is used only when external storage is mounted; otherwise a toast with
                // the R.string.OOM text is shown.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    PhotoUtil.takePhotoByCamera((Activity) context);
                } else {
                    UIUtil.toast(context, getResources().getString(R.string.OOM));
                }
            }
        });
        Button thumbButton = (Button) view.findViewById(R.id.toThumb);
        thumbButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popWindow != null && popWindow.isShowing()) {
                    popWindow.dismiss();
                }
                PhotoUtil.pickPhoto((Activity) context);

            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popWindow != null && popWindow.isShowing()) {
                    popWindow.dismiss();
                }
            }

        });

    }


    @Override
    protected void onDestroy() {
        // Cancelling the stored register request keeps its callbacks from touching a destroyed
        // activity; an EmailLogin request in flight is not cancelled.
        super.onDestroy();

        if (uploadRegistInfo != null) {
            uploadRegistInfo.cancel(true);
        }


    }
    
    /**
     * 登陆环信
     */
    private void loginHX(){

        // The chat login uses the cached uuid as the user name and the token as the password.
        // Errors and progress are ignored, so sign-up goes on whether or not this login works.
        EMChatManager.getInstance().login(CacheService.getLoginUser().getUuid(), CacheService.getLoginUser().getToken(), new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                // The success callback posts the group and conversation loading to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {

                        EMGroupManager.getInstance().loadAllGroups();

                        // 加载会话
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
     * One listener serves every clickable view on the screen and dispatches on the view id. Its
     * OnSingleClickListener base is where repeated fast clicks would be filtered.
     */
    private class MSingleClickListener extends OnSingleClickListener {

        @Override
        public void onSingleClick(View v) {

            switch (v.getId()){


                case R.id.back:

                    finish();

                    break;

                case R.id.add_head:

                    // The keyboard is closed before the popup is shown at the bottom so it does
                    // not cover the popup.
                    AndroidUtil.closeInput(ToCompleteActivity.this);

                    popWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

                    break;

                case R.id.M_chooseSex:

                    sexSelection = "M";
                    M_Sex.setImageResource(R.drawable.choosemale);
                    F_Sex.setImageResource(R.drawable.normalfemale);

                    break;

                case R.id.F_chooseSex:

                    sexSelection = "F";
                    F_Sex.setImageResource(R.drawable.choosefemale);
                    M_Sex.setImageResource(R.drawable.normalmale);
                    break;

                case R.id.complete:

                    // The checks run in a fixed order: nickname, then head image, then sex. Only
                    // the first missing input is reported, and nothing is sent until all three
                    // pass.
                    if (TextUtils.isEmpty(nickNameView.getText().toString().trim())){
                        UIUtil.toast(context,getResources().getString(R.string.please_input_your_nickname));
                        return;
                    }

                    if (isSetHeadImg==0){
                        UIUtil.toast(context,getResources().getString(R.string.please_input_your_headImg));
                        return;
                    }

                    if (sexSelection==null){
                        UIUtil.toast(context,getResources().getString(R.string.select_sex));
                        return;
                    }

                    UpLoadRegistInfo();
                    break;
            }

        }
    }
}
