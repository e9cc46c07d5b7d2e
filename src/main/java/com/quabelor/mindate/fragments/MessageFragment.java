/*
 * Shows the user's notifications in a paged pull-to-refresh XListView. A refresh is triggered
 * shortly after the activity is created. A refresh asks for page 1 and replaces the list, while
 * load-more asks for the next page and appends it; PageUtil tracks the page number and whether the
 * last page has been reached. getMessage sends the request, and its callback handles success, a
 * forced-update code, an expired login and other server messages, then stops both spinners. The
 * request handle is kept so that a new refresh and onDestroy can cancel it.
 */
package com.quabelor.mindate.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.activity.BaseSlideActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.adapter.MessageFragmentAdapter;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.custom.maxwin.view.XListView;
import com.quabelor.mindate.model.MessageEntity;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.util.AndroidUtil;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.PageUtil;
import com.quabelor.util.UIUtil;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment {

    private ImageButton buttonLeft;
    private ImageView backHome;
    private RelativeLayout rl_left,rl_right;

    private BaseSlideActivity activity;
    private XListView listView;
    private MessageFragmentAdapter messageAdapter;//消息主页

    /**
     * The adapter wraps this list directly, so changes to it appear only after
     * notifyDataSetChanged.
     */
    private List<MessageEntity> mdata = new ArrayList<MessageEntity>();

    /**
     * Handle of the latest request; a refresh and onDestroy cancel it.
     */
    private HttpHandler<String> messageHandler;

    /**
     * Holds the page size, the current page number and the last-page flag, which the list listener
     * and the response callback share.
     */
    private PageUtil pageUtil = new PageUtil();
    private boolean isRequesting = false;

    /**
     * Key passed to changeFragmentAnOnResume to select this fragment.
     */
    public static final String TAG = MessageFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are bound before listeners, and the delayed refresh comes last because it uses
        // listView and its listener.
        activity = (BaseSlideActivity) getActivity();
        initView();
        initListener();
        getData();
        super.onActivityCreated(savedInstanceState);
    }

    private void initView() {

        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/mindate_default.ttf");

        // Set before the first request is made.
        pageUtil.setPageSize(20);
        buttonLeft = (ImageButton) getView().findViewById(R.id.button_left);
        backHome = (ImageView) getView().findViewById(R.id.message_home);
        listView = (XListView) getView().findViewById(R.id.listview_message);
        // Load-more stays off until a response reports more pages than the current one.
        listView.setPullLoadEnable(false);
        rl_left = (RelativeLayout) getView().findViewById(R.id.rl_button_left);
        rl_right = (RelativeLayout) getView().findViewById(R.id.rl_message_home);
        TextView title = (TextView)getView().findViewById(R.id.title);
        title.setTypeface(tf);
        
        messageAdapter = new MessageFragmentAdapter(activity, mdata);
        listView.setAdapter(messageAdapter);
    }

    private void initListener() {
        backHome.setOnClickListener(this);
        buttonLeft.setOnClickListener(this);
        rl_right.setOnClickListener(this);
        rl_left.setOnClickListener(this);

        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes onSuccess replace the list instead of appending; a
                // load-more still in flight is cancelled, so its later page cannot replace the list.
                if (messageHandler != null)
                    messageHandler.cancel(true);
                pageUtil.setPageNo(1);
                getMessage();
            }

            @Override
            public void onLoadMore() {
                // On the last page load-more does nothing. Otherwise the page number moves forward
                // before the request, and onFailure takes it back if the request fails.
                if (!pageUtil.isLastPage()) {
                    pageUtil.setPageNo(pageUtil.getNextPage());
                    getMessage();
                }
            }
        });
    }

    private void getData() {
        // 延迟触发首次刷新
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.goRefresh();
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        // The left button and its layout open or close the menu; the home button and its layout
        // switch to IdeaFragment without touching the menu.
        if (v == buttonLeft||v == rl_left) {
            toggleMenu(activity);
        } else if (v == backHome || v==rl_right) {
            activity.changeFragmentAnOnResume(IdeaFragment.TAG, null);
        }
    }

    /**
     * 获取通知消息列表
     */
    private void getMessage() {
        // A call that finds isRequesting set clears it and sends nothing. The flag is cleared
        // again at the end of this method, before any answer arrives.
        if (isRequesting) {
            isRequesting = false;
            return;
        }
        isRequesting = true;

        // Without a connection only a toast is shown and no request goes out.
        if (ConnectionUtil.haveConnection(activity)) {
            RequestParams params = new RequestParams();
            // The body carries the login user's uuid and token, the current language, the page
            // number as text and the app version.
            params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
            params.addBodyParameter("lang", Lang.current().getType());
            params.addBodyParameter("page", pageUtil.getPageNo() + "");
            params.addBodyParameter("token", CacheService.getLoginUser().getToken());
            params.addBodyParameter("mversion", AndroidUtil.getApplicationVersion(activity));
            // HttpSend returns the handle kept in messageHandler; the callbacks below run when the
            // answer or the failure comes in.
            messageHandler = HttpManger.HttpSend(
                    activity, HttpRequest.HttpMethod.POST,
                    BaseService.SERVER_URL + "/user/notification",
                    params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                // getString throws JSONException when code is missing, and so does
                                // the constructor above on a body that is not JSON; both end in
                                // the catch below.
                                if (object.getString("code").equals("200")) {
                                    List<MessageEntity> messageEntities = MessageEntity.parseList(object.optString("notification"), new TypeToken<List<MessageEntity>>() {
                                    });
                                    // The page is the last one when totalPage equals currentPage
                                    // or is 0. With totalPage 3 and currentPage 3, or with
                                    // totalPage 0, load-more is turned off; with currentPage 2 it
                                    // is turned on.
                                    if (object.optJSONObject("page").optInt("totalPage") == object.optJSONObject("page").optInt("currentPage")
                                            || object.optJSONObject("page").optInt("totalPage") == 0) {
                                        pageUtil.setLastPage(true);
                                        listView.setPullLoadEnable(false);
                                    } else {
                                        pageUtil.setLastPage(false);
                                        listView.setPullLoadEnable(true);
                                    }
                                    // An empty page leaves mdata as it was, also on page 1; only
                                    // the spinners are stopped.
                                    if ((messageEntities == null || messageEntities.isEmpty())) {
                                        listView.stopLoadMore();
                                        listView.stopRefresh();
                                    } else {
                                        // Page 1 replaces the list and any later page is appended:
                                        // after page 1 with 20 items and page 2 with 7, mdata
                                        // holds 27.
                                        if (pageUtil.getPageNo() == 1) {
                                            mdata.clear();
                                            mdata.addAll(messageEntities);
                                        } else {
                                            mdata.addAll(messageEntities);
                                        }
                                        messageAdapter.notifyDataSetChanged();
                                        listView.stopLoadMore();
                                        listView.stopRefresh();
                                    }
                                }else if (object.getString("code").equals("666")){
                                    // Code 666 asks the user to update. The positive button opens
                                    // the fixed update address through Intent.ACTION_VIEW; the
                                    // negative button only closes the dialog.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(getResources().getString(R.string.updateMsg));
                                    builder.setTitle(getResources().getString(R.string.updateTitle));
                                    builder.setPositiveButton(getResources().getString(R.string.updateNow), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            Uri uri = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.alvaria.cn");
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                                    builder.setNegativeButton(getResources().getString(R.string.updateCancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }else if(object.getString("code").equals("402")){
                                    // Code 402 hides the activity's loading overlay before the
                                    // session is ended below.
                                    activity.hideHoldLoading();
                                    //提示
                                    UIUtil.toast(activity, getResources().getString(R.string.login_outdate));
                                    //登录已过期，跳转到欢迎界面
                                    //清除本地存活数据
                                    CacheService.cleanLoginUser(activity.getApplicationContext()); //清除登录状态
                                    Intent outToken = new Intent(getActivity(), WelcomeActivity.class);
                                    getActivity().startActivity(outToken);
                                    getActivity().finish();
                                }
                                else{
                                    // Any other code shows the message text from the server.
                                    UIUtil.toast(activity, object.optString("message"));
                                }


                                // Runs after the first response that parsed, whatever its code.
                                // setEmptyView makes the list show this view while the adapter has
                                // no items.
                                if (activity != null && listView.getEmptyView() == null) {
                                    View emptyView = LayoutInflater.from(activity).inflate(
                                            R.layout.empty_view, null);
                                    TextView text = (TextView) emptyView
                                            .findViewById(R.id.tv_no_result);
                                    text.setText(getResources().getString(
                                            R.string.no_information));
                                    emptyView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                                    ((ViewGroup) listView.getParent()).addView(emptyView);
                                    listView.setEmptyView(emptyView);
                                    messageAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                // The spinners are still stopped after this, below.
                                e.printStackTrace();
                            }
                            // Whatever the answer, the refresh and load-more spinners end here.
                            listView.stopLoadMore();
                            listView.stopRefresh();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // Checked because the fragment may be detached when the failure
                            // arrives, and getResources needs an attached fragment.
                            if (getActivity() != null) {
                                UIUtil.toast(getActivity(), getResources().getString(R.string.server_problem));
                            }
                            // A failed load-more gives its page back, so the next one asks for it again.
                            if (pageUtil.getPageNo() > 1)
                                pageUtil.setPageNo(pageUtil.getPageNo() - 1);
                            listView.stopLoadMore();
                            listView.stopRefresh();
                        }

                        @Override
                        public boolean onBeforeSuccess() {
                            // True once onActivityCreated has set activity.
                            return activity != null;
                        }
                    }, true);
        } else {
            // Only toasts when activity is set; the spinners are left as they are in this branch.
            if (activity != null)
                UIUtil.toast(activity,getResources().getString(R.string.netword_fail));
        }

        isRequesting = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the request kept in messageHandler, if one was ever sent.
        if (messageHandler != null)
            messageHandler.cancel(true);
    }
}
