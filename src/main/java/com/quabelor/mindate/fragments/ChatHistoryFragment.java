/*
 * Shows the logged-in user's friends as a paged list read from the local database through
 * DbService, 20 rows per page, and lets a search box narrow it. The adapter draws nowList, which
 * holds either the full list or the search results, while users keeps every full-list row loaded
 * so far, so clearing the search restores it without another query. pageUtil pages the full list
 * and searchPage pages the search; each advances one page per successful load and stops once a
 * page comes back short. When the database has no first page, friends are fetched from the server,
 * stored, and then read back from the database.
 */
package com.quabelor.mindate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.activity.BaseSlideActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.adapter.ChatHistoryAdapter;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.custom.maxwin.view.XListView;
import com.quabelor.mindate.event.AfterInsertMsg;
import com.quabelor.mindate.event.NotifyDbChangEvent;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.DbService;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistoryFragment extends BaseFragment{


    private boolean isLoading = false;
    private ChatHistoryAdapter adapter;
    private BaseSlideActivity activity;
    private ImageButton button_left;
    private XListView listView;
    private HttpHandler<String> friendHandler;

    Map<String,User> userMap = new HashMap<String,User>();

    /**
     * Every full-list row loaded since the last reset, in page order; copied back into nowList
     * when the search box is emptied.
     */
    private List<IdeaAroundUser> users = new ArrayList<IdeaAroundUser>();
    /**
     * Passed to the adapter and never reassigned: it is cleared and refilled in place, then the
     * adapter is notified.
     */
    private List<IdeaAroundUser> nowList = new ArrayList<IdeaAroundUser>();

    /**
     * Paging for the full list; page numbers start at 1, and once lastPage is set no further pages
     * are read.
     */
    private PageUtil pageUtil = new PageUtil();
    /**
     * Separate paging for search results, reset to page 1 on every text change, refresh or reload
     * event.
     */
    private PageUtil searchPage = new PageUtil();
    private DbService dbService;
    /**
     * Search text from the last non-empty edit, reused by searchFriends for later pages and for
     * reloads triggered by events.
     */
    private String keyword;
    private EditText searchView;

    public static final String TAG = ChatHistoryFragment.class.getName();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_chat_history, null);
    }

    /**
     * A message was inserted, so its sender's friend row is updated, then the shown rows are
     * rebuilt from page 1: the full list when the search box is empty, otherwise the current
     * search.
     */
    public void onEventMainThread(AfterInsertMsg event){

        // Updated before the reload so that the pages read back already reflect the change.
        dbService.updateFriend(CacheService.getLoginUser().getUuid(), event.getImEntity().getSendUser());

        nowList.clear();

        if(TextUtils.isEmpty(searchView.getText())){

            users.clear();
            pageUtil.setLastPage(false);
            pageUtil.setPageNo(1);
            getMyFriends();

        }else{
            searchPage.setPageNo(1);
            searchPage.setLastPage(false);
            searchFriends();
        }
    }

    public void onEventMainThread(NotifyDbChangEvent event){

        // Only friend-table changes count. The full list is reloaded from page 1; while a search
        // is shown, the search is then run again from page 1 in its place.
        if(event.mTable != NotifyDbChangEvent.Table.FRIEND)
            return;


        nowList.clear();

        users.clear();
        pageUtil.setLastPage(false);
        pageUtil.setPageNo(1);
        getMyFriends();

        // users is rebuilt even while a search is shown, so emptying the search box later shows
        // fresh rows.
        if(!TextUtils.isEmpty(searchView.getText())){
            nowList.clear();
            searchPage.setPageNo(1);
            searchPage.setLastPage(false);
            searchFriends();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Log.e("chat_h create","in");

        // The host is assumed to be a BaseSlideActivity; its showContent and hideHoldLoading are
        // used later.
        activity = (BaseSlideActivity) getActivity();

        // dbService must exist before initView hands it to the adapter; views must exist before
        // listeners are attached and the first load runs.
        dbService = new DbService(activity);

        initView();
        initListener();
        initData();
    }

    private void initData() {

        // Matches the threshold of 20 hard-coded in getMyFriends and searchFriends for spotting
        // the last page.
        pageUtil.setPageSize(20);

        listView.goRefresh();
    }

    private void initListener() {

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Any edit restarts search paging, so the next search reads page 1.
                searchPage.setPageNo(1);
                searchPage.setLastPage(false);


                nowList.clear();

                if(TextUtils.isEmpty(searchView.getText())){

                    // An empty box shows the already loaded full list again with no database read.
                    nowList.addAll(users);

                    adapter.notifyDataSetChanged();
                }else{
                    keyword = searchView.getText().toString();

                    searchFriends();

                }
            }
        });

        button_left.setOnClickListener(this);

        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

                isLoading = false;

                // Refresh always starts over from page 1 of whichever list is shown.
                nowList.clear();
                if(TextUtils.isEmpty(searchView.getText())){

                    users.clear();
                    pageUtil.setLastPage(false);
                    pageUtil.setPageNo(1);
                    getMyFriends();
                }else{

                    searchPage.setPageNo(1);
                    searchPage.setLastPage(false);
                    searchFriends();
                }


            }

            @Override
            public void onLoadMore() {

                // Load-more pages the search while search results are shown, else the full list;
                // either appends to nowList.
                if(!TextUtils.isEmpty(searchView.getText())){
                    // No last-page check here; searchFriends checks searchPage.isLastPage itself.
                    searchFriends();
                }else if(!pageUtil.isLastPage()) {
                    getMyFriends();
                    isLoading = true;
                }
            }
        });
    }

    private void initView() {

        button_left = (ImageButton)getView().findViewById(R.id.button_left_chatHistory);
        listView =(XListView)getView().findViewById(R.id.lv_list);

        searchView = (EditText)getView().findViewById(R.id.search);

        adapter = new ChatHistoryAdapter(activity, nowList, dbService);

        listView.setAdapter(adapter);
        // The empty view is added to the list's parent layout so that setEmptyView can show it
        // while nowList is empty.
        View emptyView=LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        ((TextView)emptyView.findViewById(R.id.tv_no_result)).setText(R.string.no_message);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup)listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
    }

    /**
     * 获得服务器的朋友
     */
    private void getServiceFriends() {

        // Without a connection only a toast is shown and the refresh indicator is stopped.
        if (ConnectionUtil.haveConnection(activity)) {
            RequestParams params = new RequestParams();
            params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
            params.addBodyParameter("token", CacheService.getLoginUser().getToken());

            params.addBodyParameter("lang", Lang.current().getType());

            params.addBodyParameter("page", "-1");

            friendHandler = HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/friendlist", params,
                    new RequestCallBack<String>() {
                        @Override
                        public boolean onBeforeSuccess() {
                            // Returns false once the fragment no longer has a context.
                            if(context == null)
                                return false;
                            return true;
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {

                            try {

                                JSONObject object = new JSONObject(responseInfo.result);

                                if(object.getString("code").equals("200")) {

                                    List<IdeaAroundUser> friends = IdeaAroundUser.parseList(object.optString("friends"),new TypeToken<List<IdeaAroundUser>>() {});

                                    if(friends != null && !friends.isEmpty()) {

                                        // Friends are stored in reverse order of the response, the
                                        // last entry first.
                                        for(int i = friends.size()-1; i >= 0; i--){

                                            dbService.addFriend(CacheService.getLoginUser().getUuid(), friends.get(i));
                                        }


                                        // pageNo is still 1 here, because the empty-first-page
                                        // path never advances it, so this rereads page 1 from the
                                        // now filled database.
                                        getMyFriends();

                                    }else{
                                        // An empty server list only stops the refresh, leaving the
                                        // empty view showing.
                                        listView.stopRefresh();
                                    }

                                }else if(object.getString("code").equals("402")){

                                    // Code 402 ends the session: loading is hidden, a
                                    // login-outdated toast is shown, the stored login user is
                                    // cleared, then WelcomeActivity is started and this activity
                                    // finished.
                                    activity.hideHoldLoading();

                                    UIUtil.toast(activity, getResources().getString(R.string.login_outdate));

                                    CacheService.cleanLoginUser(activity);

                                    Intent outToken = new Intent(getActivity(), WelcomeActivity.class);
                                    getActivity().startActivity(outToken);
                                    getActivity().finish();

                                }else{
                                    // Any other code shows the server's own message and stops the
                                    // refresh.
                                    UIUtil.toast(context, object.optString("message"));
                                    listView.stopRefresh();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {

                            // The failure toast needs a context, but the refresh indicator is
                            // stopped either way.
                            if(context != null)
                                UIUtil.toast(context, getResources().getString(R.string.server_problem));
                            listView.stopRefresh();
                        }
                    }, true);
        }else{

            UIUtil.toast(context,
                    activity.getResources().getString(R.string.netword_fail)
            );
            listView.stopRefresh();
        }

    }


    /**
     * 获得本地朋友，如果本地没有再去服务器获取
     */
    private void getMyFriends(){

        // Nothing is read once the last page is reached, so a further load-more adds nothing.
        if(!pageUtil.isLastPage()) {

            List<IdeaAroundUser> getList = dbService.getDbFriends(CacheService.getLoginUser().getUuid(), pageUtil.getPageNo());

            // An empty first page means nothing is stored yet, so the server is asked instead; an
            // empty later page simply ends paging below.
            if(pageUtil.getPageNo() == 1 && (getList == null || getList.isEmpty())){

                getServiceFriends();

            }else {

                // A short page marks the end: with 45 friends, pages 1 and 2 give 20 each and page
                // 3 gives 5, so load-more is disabled after page 3; with exactly 40, page 3 comes
                // back empty and ends paging while adding nothing.
                if(getList == null || getList.size() < 20){
                    pageUtil.setLastPage(true);
                }

                // Appended to both lists so the full list survives a later search and its
                // clearing.
                nowList.addAll(getList);
                users.addAll(getList);

                adapter.notifyDataSetChanged();
                // Points at the next page to read; it is advanced only after rows were added.
                pageUtil.setPageNo(pageUtil.getPageNo() + 1);
                listView.stopRefresh();
                listView.stopLoadMore();
                listView.setPullLoadEnable(!pageUtil.isLastPage());
            }
        }
    }


    /**
     * 搜索
     */
    private void searchFriends() {

        List<IdeaAroundUser> getList = dbService.searchFriend(CacheService.getLoginUser().getUuid(), keyword, searchPage.getPageNo());

        if(!searchPage.isLastPage()) {

            if(getList != null && !getList.isEmpty()) {

                // A short page ends the search, e.g. 7 matches on page 1 give a single page and
                // disable load-more.
                if (getList.size() < 20) {
                    searchPage.setLastPage(true);
                }

                // The first search page replaces the shown rows; later pages append to them.
                if (searchPage.getPageNo() == 1) {
                    nowList.clear();
                }
                nowList.addAll(getList);

                // Advanced only when rows came back, so an empty result leaves the page number
                // unchanged.
                searchPage.setPageNo(searchPage.getPageNo() + 1);
            }
        }

        // Told even when nothing matched, so rows that the caller cleared leave the screen.
        adapter.notifyDataSetChanged();
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setPullLoadEnable(!searchPage.isLastPage());
    }


    @Override
    public void onClick(View v) {

        // The left button returns the slide activity to its content view.
        if(v == button_left){

            activity.showContent();
        }
    }


    @Override
    public void onResume() {

        Log.e("chat_h onresum","in");
        // Clears the shared BaseApplication.chatUuid on each resume, then redraws the rows from
        // nowList.
        BaseApplication.chatUuid = null;

        adapter.notifyDataSetChanged();

        super.onResume();
    }


    @Override
    public void onDestroy() {

        //取消网络连接
        Log.e("onDestroy","in");

        // friendHandler is set only once a server friend request has been sent; that request is
        // cancelled when the fragment is destroyed.
        if(friendHandler != null){
            friendHandler.cancel(true);
        }
        super.onDestroy();

    }

}
