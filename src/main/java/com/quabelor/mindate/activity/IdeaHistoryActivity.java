/*
 * Shows one user's idea and a paged list of its chat history fetched from the server. The header
 * (avatar, name, time, content, like count) comes from the launching intent. onCreate reads the
 * extras, then runs initView, initListener and getData in that order. getIdeasHistory is called
 * only from the list's refresh and load-more callbacks, and its response callback replaces or
 * extends mdata and sets whether more pages can load. pageUtil is the single page counter shared
 * by both callbacks and the response handler.
 */
package com.quabelor.mindate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.Config;
import com.quabelor.mindate.adapter.IdeaHistoryAdapter;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.custom.maxwin.view.XListView;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.quabelor.util.AndroidUtil;
import com.quabelor.util.FuncUtil;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IdeaHistoryActivity extends BaseActivity {

    private Context mContext;
    private BaseActivity activity;

    private IdeaHistoryAdapter historyAdapter;
    /**
     * Backing list handed to the adapter in initView; it is changed in place and followed by
     * notifyDataSetChanged, so it must stay the same instance.
     */
    private List<IdeaAroundUser> mdata=new ArrayList<>();
    private IdeaAroundUser sUser;

    private XListView listView;
    /**
     * The page number is 1-based; the page size is set to 20 in onCreate before any request reads
     * it.
     */
    private PageUtil pageUtil=new PageUtil();
    /**
     * Holds only the most recent request, because each call to getIdeasHistory overwrites it.
     */
    private  HttpHandler historyHandler;
    private ImageView head_img;
    private TextView distance,time,name,content;
    private TextView title;
    private TextView chatBtn;
    private TextView likenum;
    private ImageButton back;
    /**
     * Avatar size in pixels for the resize query in the image URL.
     */
    private int width,height;
    private String word,likeNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ideahistory);

        Intent intent = getIntent();
        word =intent.getStringExtra("word");
        // sUser must be present, since initView reads its uuid straight away.
        sUser=(IdeaAroundUser)intent.getSerializableExtra("userinfo");
        likeNum=intent.getStringExtra("likenum");

        pageUtil.setPageSize(20);
        mContext = this;
        activity = this;
        // initListener attaches to views that initView looks up, and getData writes into them, so
        // this order must hold.
        initView();
        initListener();
        getData();
    }

    private void initView() {

        title =(TextView)findViewById(R.id.title);
        title.setText("·"+word);
        // 65dp in pixels; e.g. at density 2.0 both values are 130.
        width=AndroidUtil.dpToPx(65, mContext);
        height=AndroidUtil.dpToPx(65, mContext);

        time=(TextView)findViewById(R.id.textview_ideahistory_profiletime);
        distance=(TextView)findViewById(R.id.textview_ideahistory_profiledistance);
        chatBtn=(TextView)findViewById(R.id.textview_ideahistory_chat);
        head_img=(ImageView)findViewById(R.id.RoundImage_ideaHistory_image);
        name=(TextView)findViewById(R.id.textview_ideaHistory_name);
        content=(TextView)findViewById(R.id.textview_ideaHistory_details);
        likenum=(TextView)findViewById(R.id.textview_ideahistory_activitylikenum);
        back=(ImageButton)findViewById(R.id.button_left);

        listView=(XListView)findViewById(R.id.listview_ideahistory);

        historyAdapter =new IdeaHistoryAdapter(mContext,mdata);
        listView.setAdapter(historyAdapter);
        listView.setPullLoadEnable(true);
        // Viewing one's own idea hides the chat button; the same uuid check in onClick decides
        // which profile screen the avatar opens.
        if(sUser.getUuid().equals(CacheService.getLoginUser().getUuid())){
            chatBtn.setVisibility(View.GONE);
        }else{
            chatBtn.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        head_img.setOnClickListener(this);
        chatBtn.setOnClickListener(this);
        back.setOnClickListener(this);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A refresh always asks for page 1, so the response replaces the list rather than
                // appending to it.
                pageUtil.setPageNo(1);
                activity.startLocation(null);
                getIdeasHistory();
            }

            @Override
            public void onLoadMore() {
                // On the last page nothing is requested. Otherwise the page number is advanced
                // before the request, and onFailure steps it back.
                if(!pageUtil.isLastPage()) {
                    pageUtil.setPageNo(pageUtil.getNextPage());
                    getIdeasHistory();
                }
            }
        });


    }

    private void getData() {
        // Since getIdeasHistory is only reached through the list listener, the first page is
        // requested by this goRefresh, posted to run 100 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                 listView.goRefresh();
            }
        }, 100);

        // The default avatar stays when the user has no head image.
        head_img.setImageResource(R.drawable.head_default);
        if (sUser.getHead_img() != null) {
            // With 130-pixel sides the URL ends in "?imageView/1/w/130/h/130"; the tag records
            // that exact URL, or null when there is no image.
            head_img.setTag(sUser.getHead_img() + "?imageView/1/w/"+width+"/h/"+height);
            ImageLoader.getInstance().displayImage(sUser.getHead_img() + "?imageView/1/w/"+width+"/h/"+height, head_img,
                    UniversalImageLoaderOption.DEFAULT_ROUND_AVATAR_DISPLAY_OPTION);
        } else {
            head_img.setTag(null);
        }

        time.setText(FuncUtil.timeToText(sUser.getTime()));
        name.setText(sUser.getNickname());
        content.setText(sUser.getContent());
        likenum.setText(likeNum);
    }

    @Override
    public void onClick(View v) {
        if(v==back){
            // Saves word as the last selected idea before closing; getIdeasHistory sends that
            // saved value as its word parameter.
            BaseApplication.saveLastSelectIdea(word);
            finish();
        }else if (v == chatBtn) {
            Intent sData = new Intent(this, ChatMsgActivity.class);
            sData.putExtra("head", sUser.getHead_img());
            sData.putExtra("s_uuid", sUser.getUuid());
            sData.putExtra("name", sUser.getNickname());
            sData.putExtra("word", word);
            sData.putExtra("user",sUser);
            sData.putExtra("from", "idea");
            startActivity(sData);
        } else if(v==head_img){
            // Tapping one's own avatar opens ProfileActivity with no extras, while another user's
            // avatar opens OtherProfileActivity with word, s_uuid and the whole user object.
            if(sUser.getUuid().equals(CacheService.getLoginUser().getUuid())){
                Intent intent=new Intent(mContext,ProfileActivity.class);
                mContext.startActivity(intent);
            }else{
                Intent intent = new Intent(mContext,OtherProfileActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("word",word);
                bundle.putString("s_uuid",sUser.getUuid());
                bundle.putSerializable("userinfo",sUser);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    private void getIdeasHistory(){
        RequestParams params=new RequestParams();
        params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
        params.addBodyParameter("lang", Lang.current().getType());
        params.addBodyParameter("s_uuid", sUser.getUuid());
        params.addBodyParameter("token", CacheService.getLoginUser().getToken());
        // The word sent is the value saved under USER_LAST_SELECTED_IDEA, not the word field read
        // from the intent.
        params.addBodyParameter("word",Config.getString(Constants.USER_LAST_SELECTED_IDEA));
        // Both values go as decimal strings, e.g. "2" and "20".
        params.addBodyParameter("page", "" + pageUtil.getPageNo());
        params.addBodyParameter("pageSize", "" + pageUtil.getPageSize());

        historyHandler= HttpManger.HttpSend(mContext, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL+"/idea/ideachats", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("result", responseInfo.result);
                try {
                    JSONObject object= new JSONObject(responseInfo.result);
                    // Any other code shows the server's message as a toast and leaves mdata as it
                    // was.
                    if(object.getString("code").equals("200")) {
                        List<IdeaAroundUser> IdeasHistory= IdeaAroundUser.parseList(object.optString("chats"),new TypeToken<List<IdeaAroundUser>>() {});

                        // For example, totalPage 3 with currentPage 2 keeps pull-up loading on,
                        // while currentPage 3 marks the last page and turns it off.
                        if (object.optJSONObject("page").optInt("totalPage") == object.optJSONObject("page").optInt("currentPage")) {
                            pageUtil.setLastPage(true);
                            listView.setPullLoadEnable(false);
                        } else {
                            pageUtil.setLastPage(false);
                            listView.setPullLoadEnable(true);
                        }
                        // With a single page, pull-up stays off whatever currentPage says.
                        if(object.optJSONObject("page").optInt("totalPage")==1){
                            listView.setPullLoadEnable(false);
                        }

                        // An empty or missing "chats" list leaves the current items unchanged,
                        // but a refresh of page 1 then empties the list.
                        if(IdeasHistory!=null&&!IdeasHistory.isEmpty()){
                            // Page 1 replaces the items and later pages append; after pages 1 and
                            // 2 of 20 items each, mdata holds 40.
                            if (pageUtil.getPageNo() == 1) {
                                mdata.clear();
                                mdata.addAll(IdeasHistory);
                                historyAdapter.notifyDataSetChanged();
                                listView.stopRefresh();
                            }else{
                                mdata.addAll(IdeasHistory);
                                historyAdapter.notifyDataSetChanged();
                                listView.stopLoadMore();
                            }
                        } else if (pageUtil.getPageNo() == 1) {
                            mdata.clear();
                            historyAdapter.notifyDataSetChanged();
                        }
                    }else {
                        UIUtil.toast(mContext, object.getString("message"));
                    }
                    // The refresh and load-more indicators are stopped for every parsed response,
                    // including error codes.
                    listView.stopRefresh();
                    listView.stopLoadMore();
                } catch (JSONException e) {
                    // A malformed response is only logged, so the list keeps its previous
                    // contents; the indicators stop.
                    e.printStackTrace();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A failed request shows a toast, stops the indicators and rolls back the page
                // number a load-more has set, so the next pull-up asks for that page again.
                if (mContext!=null) {
                    UIUtil.toast(mContext, getResources().getString(R.string.netword_fail));
                }
                // Only a load-more raises the page above 1, so only that is undone; a failure on
                // page 3 returns the counter to 2, and a refresh stays on 1.
                if (pageUtil.getPageNo() > 1) {
                    pageUtil.setPageNo(pageUtil.getPageNo() - 1);
                }
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the last request started, if there was one.
        if(historyHandler!=null){
            historyHandler.cancel(true);
        }
    }
}
