/*
 * Shows the people who share the user's selected idea word, paged from /idea/chatList into an
 * XListView. onResume compares the stored selection with word and, when they differ, calls
 * goRefresh. The list's onRefresh resets pageUtil to page 1 and its onLoadMore moves to the next
 * page; both then call getUsers. getUsers posts the user, location and page, and its callback sets
 * pageUtil's last-page flag, the footer and mdata, which the adapter shows. onActivityCreated must
 * run before onResume, since onResume uses listView and its listener.
 */
package com.quabelor.mindate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.Config;
import com.quabelor.mindate.activity.BaseSlideActivity;
import com.quabelor.mindate.activity.IdeaNoMatchActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.adapter.IdeaFragmentListAdapter;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.custom.maxwin.view.XListView;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.MLocation;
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

/**
 * Home screen: the people near who share the selected idea word, from /idea/chatList, paged like
 * MessageFragment. When nobody shares it, IdeaNoMatchActivity lets the user pick another word.
 */
public class IdeaFragment extends BaseFragment {

    public static final String TAG = IdeaFragment.class.getName();

    private BaseSlideActivity activity;
    private View menuButton;
    private XListView listView;
    private IdeaFragmentListAdapter adapter;
    /**
     * Handed to the adapter once and changed only in place, with notifyDataSetChanged after each
     * change.
     */
    private List<IdeaAroundUser> mdata = new ArrayList<IdeaAroundUser>();
    private HttpHandler<String> ideaHandler;
    /**
     * Shared by the list listener, which sets the page number, and by the getUsers callback, which
     * sets the last-page flag.
     */
    private PageUtil pageUtil = new PageUtil();

    /**
     * The word the list shows.
     */
    private String word;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent given, the layout attributes of the layout's root are not applied.
        return inflater.inflate(R.layout.fragment_idea, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (BaseSlideActivity) getActivity();
        // Sent as pageSize with every request.
        pageUtil.setPageSize(20);
        menuButton = getView().findViewById(R.id.button_left);
        menuButton.setOnClickListener(this);
        listView = (XListView) getView().findViewById(R.id.listview_idea);
        // The footer stays hidden until a response reports more pages.
        listView.setPullLoadEnable(false);
        adapter = new IdeaFragmentListAdapter(activity, mdata);
        listView.setAdapter(adapter);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Page 1 makes the next response replace mdata rather than add to it.
                pageUtil.setPageNo(1);
                getUsers();
            }

            @Override
            public void onLoadMore() {
                // On the last page nothing is requested.
                if (!pageUtil.isLastPage()) {
                    pageUtil.setPageNo(pageUtil.getNextPage());
                    getUsers();
                }
            }
        });
    }

    /**
     * Loads the list when the selected word is not the one shown: the first time, on return from a
     * screen that chose a word (IdeaNoMatchActivity among them), and when
     * BaseSlideActivity.changeFragmentAnOnResume brings this fragment back.
     */
    @Override
    public void onResume() {
        super.onResume();
        // word starts as null, so the first resume loads unless the stored selection is null too.
        if (!TextUtils.equals(word, Config.getString(Constants.USER_LAST_SELECTED_IDEA))) {
            word = Config.getString(Constants.USER_LAST_SELECTED_IDEA);
            setTitle(word);
            // goRefresh shows the header and calls onRefresh above, which starts again at page 1.
            listView.goRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == menuButton) {
            toggleMenu(activity);
        }
    }

    /**
     * Checks in with the word and gets one page of the people who share it, nearest first.
     */
    private void getUsers() {
        // Without a network nothing is sent; the user is told, and the header is hidden.
        if (ConnectionUtil.haveConnection(activity)) {
            MLocation location = CacheService.getLocationInfo();
            RequestParams params = new RequestParams();
            params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
            params.addBodyParameter("token", CacheService.getLoginUser().getToken());
            params.addBodyParameter("lang", Lang.current().getType());
            params.addBodyParameter("word", word);
            params.addBodyParameter("sex", CacheService.getLoginUser().getSex());
            params.addBodyParameter("latitude", location.getLatitude() + "");
            params.addBodyParameter("longitude", location.getLongtitude() + "");
            params.addBodyParameter("country", location.getCountry());
            params.addBodyParameter("province", location.getProvince());
            params.addBodyParameter("city", location.getCity());
            // Page number and size pick the slice the server returns: page 1 with size 20 is the
            // first 20 people.
            params.addBodyParameter("page", pageUtil.getPageNo() + "");
            params.addBodyParameter("pageSize", pageUtil.getPageSize() + "");
            params.addBodyParameter("mversion", AndroidUtil.getApplicationVersion(activity));
            ideaHandler = HttpManger.HttpSend(activity, HttpRequest.HttpMethod.POST,
                    BaseService.SERVER_URL + "/idea/chatList", params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // Both indicators stop before parsing, so they end even when the JSON
                            // is malformed.
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                // "200" is success and "402" an expired login; any other code
                                // shows the server's message.
                                if (object.getString("code").equals("200")) {
                                    List<IdeaAroundUser> users = IdeaAroundUser.parseList(object.optString("users"),
                                            new TypeToken<List<IdeaAroundUser>>() {
                                            });
                                    JSONObject page = object.optJSONObject("page");
                                    // Paging ends when the current page equals the total or the
                                    // total is 0: currentPage 3 of totalPage 3 ends it, and so
                                    // does a result with no pages, which also hides the footer.
                                    pageUtil.setLastPage(page.optInt("totalPage") == page.optInt("currentPage")
                                            || page.optInt("totalPage") == 0);
                                    listView.setPullLoadEnable(!pageUtil.isLastPage());
                                    // Page 1 replaces the list, so people of another word never stay.
                                    if (pageUtil.getPageNo() == 1) {
                                        mdata.clear();
                                    }
                                    // parseList gives null for malformed users JSON; the page then
                                    // adds nobody, but the list is still redrawn.
                                    if (users != null) {
                                        mdata.addAll(users);
                                    }
                                    adapter.notifyDataSetChanged();
                                    // An empty list after any page opens IdeaNoMatchActivity; on
                                    // return, onResume reloads only if the stored word changed.
                                    if (mdata.isEmpty()) {
                                        startActivity(new Intent(activity, IdeaNoMatchActivity.class));
                                    }
                                } else if (object.getString("code").equals("402")) {
                                    UIUtil.toast(activity, getResources().getString(R.string.login_outdate));
                                    // An expired login clears the cached user, opens
                                    // WelcomeActivity and finishes the current activity, so the
                                    // user signs in again.
                                    CacheService.cleanLoginUser(activity.getApplicationContext());
                                    getActivity().startActivity(new Intent(getActivity(), WelcomeActivity.class));
                                    getActivity().finish();
                                } else {
                                    UIUtil.toast(activity, object.optString("message"));
                                }
                            } catch (JSONException e) {
                                // A parse error is only logged; mdata and the adapter keep what
                                // they had.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // getActivity is null once the fragment is detached, and the toast is
                            // skipped then.
                            if (getActivity() != null) {
                                UIUtil.toast(getActivity(), getResources().getString(R.string.server_problem));
                            }
                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }

                        @Override
                        public boolean onBeforeSuccess() {
                            return activity != null;
                        }
                    });
        } else {
            UIUtil.toast(activity, getResources().getString(R.string.netword_fail));
            listView.stopRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ideaHandler != null) {
            // Cancels the latest request when the fragment is destroyed.
            ideaHandler.cancel(true);
        }
    }
}
