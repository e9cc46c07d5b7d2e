/*
 * Lays out a row of idea views and wires them for viewing and deleting. initData must run first,
 * since every other public method loops over the list it stores. Clicking a label opens the idea
 * screen of MainActivity. Clicking a delete button posts a server request that, on success,
 * removes the row, updates the app's idea cache and the count label, leaves the idea's chat room
 * and records an analytics event, with a blocking loading dialog covering the request.
 */
package com.quabelor.mindate.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.quabelor.http.HttpManger;
import com.quabelor.mindate.activity.MainActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.fragments.IdeaFragment;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.UIUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HorizontalIdea extends LinearLayout {

	private List<CustomIdeaView> mdata = new ArrayList<CustomIdeaView>();
	private Context context;
	public static final String TAG = HorizontalIdea.class.getName();
	private Dialog dialog;

	public HorizontalIdea(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public HorizontalIdea(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Keeps the caller's list object and adds its views in list order, so later removals from
	 * mdata also change the caller's list.
	 */
	public void initData(List<CustomIdeaView> data) {
		mdata = data;

		for (int i = 0; i < mdata.size(); i++) {
			this.addView(mdata.get(i));
		}
		
	}

	public void setDeleteIconVisibility(boolean v) {

		for (int j = 0; j < mdata.size(); j++) {
			mdata.get(j).setIconVisibility(v);
		}
	}

	public void setIdeaClickable(boolean clickable) {
		for (CustomIdeaView customIdeaView : mdata) {
			customIdeaView.findViewById(R.id.textview_profile_idea).setClickable(clickable);
		}
	}
	
	/**
	 * Each click records the word as the last selected idea, switches an existing MainActivity to
	 * IdeaFragment and shows its content, then starts MainActivity either way.
	 */
	public void setIdeaClickListener () {
		for (CustomIdeaView customIdeaView : mdata) {
			customIdeaView.findViewById(R.id.textview_profile_idea).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String word = customIdeaView.getText();
					Idea idea = new Idea();
					idea.setWord(word);
					BaseApplication.saveLastSelectIdea(word);
					MainActivity mainActivity = MainActivity
							.getInstance();
					if (mainActivity != null) {
						mainActivity
								.changeFragmentAnOnResume(IdeaFragment.TAG,
										null);
						mainActivity
								.showContent();
					}
					context.startActivity(new Intent(
							context,
							MainActivity.class));
				}
			});
			
		}
	}
	
	public void setOnDeleteItemListen(final TextView ideaNumTextView) {
		for (final CustomIdeaView customIdeaView : mdata) {
			customIdeaView.findViewById(R.id.imagebutton_idea_delete).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Looked up at click time rather than bound in the loop, so the index reflects
					// rows already removed.
					int position = mdata.indexOf(customIdeaView);
					deleteIdea(customIdeaView,position,ideaNumTextView);
				}
			});
			
		}
		
	}

	/**
	 * Without a connection only a toast is shown; no dialog opens and no request is sent.
	 */
	private void deleteIdea(final CustomIdeaView customIdeaView,final int position, final TextView ideaNumTextView) {
		if (ConnectionUtil.haveConnection(context)) {
			showHoldLoading();
			RequestParams params = new RequestParams();
			params.addBodyParameter("uuid",
					CacheService.getLoginUser().getUuid());
			params.addBodyParameter("token",
					CacheService.getLoginUser().getToken());
			// Sends the stored idea id, not the label text, as wordid, together with the login
			// uuid, token and current language.
			params.addBodyParameter("wordid", customIdeaView.getIdeaID());
			params.addBodyParameter("lang", Lang.current().getType());
			
			HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST,
					BaseService.SERVER_URL + "/user/delIdea", params,
					new RequestCallBack<String>() {

						@Override
						public boolean onBeforeSuccess() {
							if (null == context) {
								return false;
							} else {
								return true;
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {

							// 更新本地数据
							try {
								JSONObject object = new JSONObject(responseInfo.result);

								// Any code other than "200" leaves the row in place; the view is
								// removed before the list entry because removeView takes
								// mdata.get(position).
								if (object.getString("code").equals("200")) {
									removeView(mdata.get(position));
									mdata.remove(position);
									BaseApplication.removeIdea(customIdeaView.getWord());
									// Label example: with 3 ideas left it reads "3 ideas"; with
									// none it reads "0 idea".
									if (mdata.size() == 0) {
										ideaNumTextView
												.setText("0 idea");
									} else {
										ideaNumTextView.setText(String.valueOf(mdata.size())+" ideas");
									}
									
									// room_id comes from the delete response; a missing room_id or
									// code lands in the JSONException catch.
									EMChatManager.getInstance().leaveChatRoom(object.getString("room_id"));
									//离开房间上报友盟并在后台上报服务器剔除成员
									onLeaveChatRoom(customIdeaView.getIdeaID(),object.getString("room_id"));
									UMengLeaveGroup(customIdeaView.getWord());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Runs after the catch, so the dialog closes whether or not the code
							// was 200 and whether or not the JSON parsed.
							hideHoldLoading();

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Both the toast and the dismissal depend on context still being set.
							if (context != null) {
								UIUtil.toast(
										context,
										getResources()
												.getText(R.string.server_problem)
												.toString());
								hideHoldLoading();
							}
						}
					}, true);
		} else {
			UIUtil.toast(context,
					getResources().getText(R.string.netword_fail).toString());
		}	
	}
	
	/**
	 * Fire-and-forget: success only logs and failure is ignored.
	 */
	private void onLeaveChatRoom(String wordID,String roomID) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uuid",
		CacheService.getLoginUser().getUuid());
		params.addBodyParameter("token",
				CacheService.getLoginUser().getToken());
		params.addBodyParameter("id", wordID);
		params.addBodyParameter("room_id", roomID);
		HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST,
				BaseService.SERVER_URL
						+ "/chatroom/quitRoom", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("delIdea1","onLeaveChatRoom");
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				}, true);
	}
	
	/**
	 * 离开群组统计
	 * 
	 * @param ideaWord
	 */
	private void UMengLeaveGroup(String ideaWord) {
		// The "LeaveGroup" analytics event carries the idea word as the group name and the login
		// user's nickname.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("GroupName", ideaWord);
		map.put("UserName", CacheService.getLoginUser().getNickname());
		MobclickAgent.onEvent(context, "LeaveGroup", map);
	}

	/**
	 * Each call builds a new non-cancelable dialog and overwrites the field, so hideHoldLoading
	 * can only dismiss the latest one; calls must pair one to one.
	 */
	public void showHoldLoading() {
		dialog = new Dialog(context, R.style.dialog_loaing);
		View viewToLoad = LayoutInflater.from(context).inflate(
				R.layout.global_loading_dialog, null);
		dialog.setContentView(viewToLoad);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void hideHoldLoading() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
