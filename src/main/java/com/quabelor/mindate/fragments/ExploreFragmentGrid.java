/*
 * Shows a grid of ideas fetched from the server a page at a time, three per row, and a drop-down
 * popup where the user types or picks an idea before the host activity switches to IdeaFragment.
 * Pull-to-refresh resets to page 1 (finding a location first if none is cached), and load-more
 * asks for the next page; both go through getMostWanted, whose success callback regroups the new
 * ideas into rows through chageData2List. The popup list mirrors the application's idea list
 * through refreshPopData, both at start and whenever a notify event arrives. Choosing in the popup
 * saves the choice with BaseApplication.saveLastSelectIdea, dismisses the popup and changes
 * fragment 700 ms later.
 */
package com.quabelor.mindate.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.activity.BaseSlideActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.adapter.ExploreFragmentGridAdapter;
import com.quabelor.mindate.adapter.PopWinListAdapter;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.custom.maxwin.view.XListView;
import com.quabelor.mindate.event.PopListAdapterNotifyEvent;
import com.quabelor.mindate.interfaces.HLocationListener;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.model.MostWantIdea;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.util.MindateUtil;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Idea列表界面
 */
public class ExploreFragmentGrid extends BaseFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = ExploreFragmentGrid.class.getName();
	/**
	 * Host activity, set in onActivityCreated; used for resources, toasts, location requests and
	 * fragment changes.
	 */
	private BaseSlideActivity activity;

	// 添加标签的窗口
	private PopupWindow mpopupWindow;
	/**
	 * Popup content, inflated once in initView and reused each time showPopMenu sets it on the
	 * window.
	 */
	private View popwindowview;
	private ExploreFragmentGridAdapter listAdapter;
	/**
	 * Handle of the latest ideas-list request; kept so onRefresh and onDestroy can cancel it.
	 */
	private HttpHandler<String> mostWantHandler;
	private InputMethodManager imm;
	/**
	 * Grid rows for the adapter: each inner list is one row of at most three ideas, built by
	 * chageData2List.
	 */
	private List<List<MostWantIdea>> exploreDataLine = new ArrayList<List<MostWantIdea>>();//数据
	private PopWinListAdapter popListAdapter;
	/**
	 * Copy of BaseApplication.getMIdeaList() shown in the popup list; rebuilt in place so the
	 * adapter keeps the same list object.
	 */
	private List<Idea> popData = new ArrayList<Idea>();

	private XListView listView;
	/**
	 * Tracks the current page, page size and last-page flag; shared with the grid adapter and
	 * updated by the list listener and the response handler.
	 */
	private PageUtil pageUtil = new PageUtil();
	private View header;

	private TextView titleExplore;//标题

	private ListView poplistView;

	private EditText etInputIdeaPopwin;//标签的EditText
	private RelativeLayout inputideaRlPopwin;//标签的RelativeLayout
	private RelativeLayout rl_left, rl_right;//点击切换
	private RelativeLayout btnPopwinDismiss;//左侧留白点击关闭窗口
	private RelativeLayout btnPopwinDismiss2;//右侧留白点击关闭窗口
	private RelativeLayout rl_title;
	private LinearLayout popwindowLayout;
	/**
	 * Coordinates and place names sent with each request; a latitude or longitude of 0 is read by
	 * onRefresh as having no location yet.
	 */
	private double mylatitude, mylongtitude;
	private String mycountry, myprovince, mycity;
	private MLocation locate;

	/**
	 * Tested and set by getMostWanted.
	 */
	private boolean isRequesting = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_explore_grid, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The remaining steps need the activity: initView must run before initListener, which
		// attaches listeners to the views it finds, and getData comes last because it starts a
		// refresh on the list.
		activity = (BaseSlideActivity) getActivity();
		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// 21 is a multiple of 3; with page 1's blank first item chageData2List carries a short last
		// row over into the next page.
		pageUtil.setPageSize(21);
		// Start from the cached location; onRefresh looks for another only if either coordinate is
		// still 0.
		mylatitude = CacheService.getLocationInfo().getLatitude();
		mylongtitude = CacheService.getLocationInfo().getLongtitude();
		mycountry = CacheService.getLocationInfo().getCountry();
		myprovince = CacheService.getLocationInfo().getProvince();
		mycity = CacheService.getLocationInfo().getCity();

		initView();
		initListener();
		getData();
		super.onActivityCreated(savedInstanceState);
	}

	public void initView() {
		// One typeface loaded from assets is applied to the popup input, the page title and the
		// popup "everyone" entry.
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/mindate_default.ttf");
		setTitle(getResources().getString(R.string.title_explore));

		header = getView().findViewById(R.id.header_explore);

		// The popup view is inflated apart from the fragment layout, so all its children are found
		// on popwindowview, not on getView().
		popwindowview = View.inflate(getActivity().getApplicationContext(), R.layout.popwindow_explore, null);
		popwindowLayout = (LinearLayout) popwindowview.findViewById(R.id.layout_popwindow_explore);
		etInputIdeaPopwin = (EditText) popwindowview.findViewById(R.id.et_title_popwin);
		etInputIdeaPopwin.setTypeface(tf);
		inputideaRlPopwin = (RelativeLayout) popwindowview.findViewById(R.id.rl_title_popwin);
		btnPopwinDismiss = (RelativeLayout) popwindowview.findViewById(R.id.rl_cancel_left_popwin);
		btnPopwinDismiss2 = (RelativeLayout) popwindowview.findViewById(R.id.rl_cancel_right_popwin);
		titleExplore = (TextView) getView().findViewById(R.id.tv_title);
		titleExplore.setTypeface(tf);
		rl_title = (RelativeLayout) getView().findViewById(R.id.rl_title);


		rl_left = (RelativeLayout) header.findViewById(R.id.rl_imageview_left);
		rl_right = (RelativeLayout) header.findViewById(R.id.rl_imageview_right);

		poplistView = (ListView) popwindowview.findViewById(R.id.listview_popwindow);
		popListAdapter = new PopWinListAdapter(activity, popData);
		poplistView.setAdapter(popListAdapter);

		titleEveryOne = (TextView) popwindowview.findViewById(R.id.textview_titleEvery);
		titleEveryOne.setTypeface(tf);
		searchFocus = (TextView) popwindowview.findViewById(R.id.search_focus);

		faceLayout = (RelativeLayout) popwindowview.findViewById(R.id.face_popwindow);

		listView = (XListView) getView().findViewById(R.id.listview_explore);
		// The adapter receives the row list and the pageUtil by reference, so later changes to
		// either reach it on notifyDataSetChanged.
		listAdapter = new ExploreFragmentGridAdapter(activity, exploreDataLine , BaseApplication.getMIdeaList() , pageUtil , this);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setPullLoadEnable(true);
	}

	public void initListener() {
		rl_left.setOnClickListener(this);
		rl_right.setOnClickListener(this);

		// Search key in the popup input: empty text shows a toast and returns false, so the key
		// event is left unconsumed; text failing checkIdeaTextLength keeps the popup open and
		// returns true.
		etInputIdeaPopwin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isOnkey = true;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (TextUtils.isEmpty(etInputIdeaPopwin.getText().toString().trim())) {
						// 没输但enter
						UIUtil.toast(activity, getResources().getString(R.string.null_input));
						isOnkey = false;
					} else {
						boolean checkResult = MindateUtil.checkIdeaTextLength(etInputIdeaPopwin.getText().toString().trim(),
								activity);
						if (checkResult) {
							String sWord = etInputIdeaPopwin.getText().toString().trim();
							// Saved in upper case, then the field is cleared so the popup opens
							// empty next time.
							BaseApplication.saveLastSelectIdea(sWord.toUpperCase());
							etInputIdeaPopwin.setText("");
							mpopupWindow.dismiss();
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									activity.changeFragmentAnOnResume(IdeaFragment.TAG ,null);
								}
							}, 700);
						}
					}
				}
				return isOnkey;
			}
		});

		titleEveryOne.setOnClickListener(this);
		btnPopwinDismiss.setOnClickListener(this);
		btnPopwinDismiss2.setOnClickListener(this);
		inputideaRlPopwin.setOnClickListener(this);
		titleExplore.setOnClickListener(this);
		rl_title.setOnClickListener(this);
		poplistView.setOnItemClickListener(this);
		// Pull-down refresh and pull-up load-more both end in getMostWanted, which reads the page
		// number set just before it.
		listView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// A load-more still in flight is cancelled, so its later page cannot replace the list.
				if (mostWantHandler != null) {
					mostWantHandler.cancel(true);
				}
				// With both coordinates known the first page is requested at once; otherwise the
				// cached GPS value is tried, then a fresh location request.
				if (mylatitude != 0 && mylongtitude != 0) {
					pageUtil.setPageNo(1);
					listView.setPullLoadEnable(true);
					getMostWanted();
				} else {
					locate = CacheService.getGPS(activity);
							mylatitude = locate.getLatitude();
							mylongtitude = locate.getLongtitude();
							mycountry = locate.getCountry();
							myprovince = locate.getProvince();
							mycity = locate.getCity();
					// Still no location: the request for page 1 is made only from the location
					// success callback; on failure a toast is shown and no request is sent.
					if (mylatitude == 0 || mylongtitude == 0) {
						activity.startLocation(new HLocationListener() {
							@Override
							public void onSuccess(MLocation locate_info) {
								mylatitude = locate_info.getLatitude();
								mylongtitude = locate_info.getLongtitude();
								mycountry = locate_info.getCountry();
								myprovince = locate_info.getProvince();
								mycity = locate_info.getCity();
								pageUtil.setPageNo(1);
								listView.setPullLoadEnable(true);
								getMostWanted();
							}

							@Override
							public void onFail(String msg) {
								if (activity != null) {
									UIUtil.toast(activity, activity.getResources().getString(R.string.location_failed));

								}
							}
						});
					} else {
						pageUtil.setPageNo(1);
						listView.setPullLoadEnable(true);
						getMostWanted();
					}
				}
			
				}
			
			@Override
			public void onLoadMore() {
				// Load-more does nothing once the last response marked the last page; otherwise
				// the page number is advanced before the request reads it.
				if (!pageUtil.isLastPage()) {
					pageUtil.setPageNo(pageUtil.getNextPage());
					getMostWanted();
				}
			}});

		// Touching the popup list moves focus to searchFocus and hides the keyboard; returning
		// false lets the list still handle the touch, so item clicks go through.
		poplistView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchFocus.requestFocus();
				if (imm != null) {
					imm.hideSoftInputFromWindow(etInputIdeaPopwin.getWindowToken(), 0);
					etInputIdeaPopwin.clearFocus();
				}
				return false;
			}
		});

	}

	public void getData() {
		// The refresh is posted 100 ms later rather than called directly; the popup data is filled
		// at once.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				listView.goRefresh();
			}
		}, 100);

		refreshPopData();
	}

	/**
	 * ProfileService, Util.updateIdeaList and BaseActivity post this after replacing the idea list.
	 */
	public void onEventMainThread(PopListAdapterNotifyEvent event) {
		// Only events whose isNotify() is true cause a rebuild.
		if (event.isNotify()) {
			refreshPopData();
		}
	}

	/**
	 * Clears and refills the popup list from the application's idea list, keeping positions in the
	 * same order for onItemClick.
	 */
	private void refreshPopData() {
		popData.clear();
		popData.addAll(BaseApplication.getMIdeaList());
		popListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View arg0) {
		// Both the title text and its surrounding layout open the popup.
		if (arg0 == titleExplore || arg0 == rl_title) {
			showPopMenu();
		} else if (arg0 == rl_left) {
			/* 切换左右侧 */
			toggleMenu(activity);
		} else if (arg0 == rl_right) {
			activity.changeFragmentAnOnResume(IdeaFragment.TAG ,null);
		} else if (arg0 == inputideaRlPopwin) {
			// Tapping the input area focuses the field and forces the keyboard open 500 ms later
			// on a timer thread.
			etInputIdeaPopwin.requestFocus();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					if (imm != null) {
						imm.showSoftInput(etInputIdeaPopwin, InputMethodManager.SHOW_FORCED);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
			}, 500);

		} else if (arg0 == btnPopwinDismiss || arg0 == btnPopwinDismiss2) {
			mpopupWindow.dismiss();
		} else if (arg0 == titleEveryOne) {
			// Choosing the "everyone" entry saves that fixed word as the last selected idea, then
			// follows the same dismiss-and-switch path as a typed or picked idea.
			BaseApplication.saveLastSelectIdea("大家");
			mpopupWindow.dismiss();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					activity.changeFragmentAnOnResume(IdeaFragment.TAG ,null);
				}
			}, 700);
		}

	}

	/* 显示添加标签的详细窗口 */
	private RelativeLayout faceLayout;
	private TextView titleEveryOne;
	private TextView searchFocus;//解决Popwin里的列表默认获得焦点

	/**
	 * Each time the popup opens, faceLayout is hidden and the idea list shown.
	 */
	private void hideFace() {
		faceLayout.setVisibility(View.GONE);
		poplistView.setVisibility(View.VISIBLE);
	}

	public void showPopMenu() {
		// 设置展示动画
		popwindowLayout.startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.anim_popwindow_topin));
		// The window is built once, full-screen, focusable and outside-touchable; a background
		// drawable is set so that outside touches can dismiss it.
		if (mpopupWindow == null) {
			mpopupWindow = new PopupWindow(getActivity());
			mpopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mpopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mpopupWindow.setFocusable(true);
			mpopupWindow.setOutsideTouchable(true);
		}
		hideFace();
		mpopupWindow.setContentView(popwindowview);

		// On dismiss the keyboard is hidden 200 ms later, if the input method is active.
		mpopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						if (imm != null && imm.isActive()) {
							imm.hideSoftInputFromWindow(titleExplore.getApplicationWindowToken(), 0);
						}
					}
				}, 200);
			}
		});

		// Anchored below the header and moved up by 56 dp, so the popup covers the header area.
		mpopupWindow.showAsDropDown(header, 0, -AndroidUtil.dpToPx(56, getActivity()));
		mpopupWindow.update();
		// Focus and a forced keyboard 500 ms later, so the user can type straight away.
		etInputIdeaPopwin.requestFocus();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (imm != null) {
					imm.showSoftInput(etInputIdeaPopwin, InputMethodManager.SHOW_FORCED);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		}, 500);

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The red flag is cleared on the application's list and the word read from popData at the
		// same position; this holds because refreshPopData copies that list in order.
		BaseApplication.getMIdeaList().get(position).setRed(false);
		popListAdapter.notifyDataSetChanged();
		String word = popData.get(position).getWord();
		BaseApplication.saveLastSelectIdea(word);
		mpopupWindow.dismiss();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				activity.changeFragmentAnOnResume(IdeaFragment.TAG ,null);
			}
		}, 700);
	}

	// 获取被疯狂想着Idea And Idea说
	private void getMostWanted() {
		// The flag is set here and cleared at the end of this method; with no connection only a
		// toast is shown.
		if (!isRequesting) {
			isRequesting = true;

			if (ConnectionUtil.haveConnection(activity)) {
				RequestParams params = new RequestParams();
				// Sends login credentials, language, place names, page and page size, and the
				// coordinates as decimal strings.
				params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
				params.addBodyParameter("token", CacheService.getLoginUser().getToken());
				params.addBodyParameter("lang", Lang.current().getType());
				params.addBodyParameter("country", mycountry);
				params.addBodyParameter("province", myprovince);
				params.addBodyParameter("city", mycity);
				params.addBodyParameter("page", "" + pageUtil.getPageNo());
				params.addBodyParameter("pageSize", "" + pageUtil.getPageSize());
				params.addBodyParameter("latitude", "" + mylatitude);
				params.addBodyParameter("longitude", "" + mylongtitude);

				mostWantHandler = HttpManger.HttpSend(activity, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/idea/ideasList", params,
						new RequestCallBack<String>() {

							@Override
							public boolean onBeforeSuccess() {
								// Reports whether the fragment still has its host activity.
								return activity != null;
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									JSONObject object = new JSONObject(responseInfo.result);

									// Code "200" is a page of ideas, "402" an expired login, and
									// any other code shows the server's message.
									if (object.getString("code").equals("200")) {
										List<MostWantIdea> ideas = MostWantIdea.parseList(object.optString("ideas"),
												new TypeToken<List<MostWantIdea>>() {
												});

										// The first page gets an empty MostWantIdea at index 0, so
										// it takes the first grid cell; with page size 21 that is
										// 22 items.
										if (object.optJSONObject("page").optInt("currentPage") == 1) {
											MostWantIdea mostWantIdea = new MostWantIdea();
											ideas.add(0, mostWantIdea);
										}

										// When currentPage equals totalPage, load-more is turned
										// off; otherwise it stays on for the next page.
										if (object.optJSONObject("page").optInt("currentPage") == object.optJSONObject("page").optInt(
												"totalPage")) {
											pageUtil.setLastPage(true);
											listView.setPullLoadEnable(false);
										} else {
											pageUtil.setLastPage(false);
											listView.setPullLoadEnable(true);
										}

										
										// Copies each application idea's red flag onto the first
										// item in this page with the same word.
										for (Idea idea : BaseApplication.getMIdeaList()) {
											for (MostWantIdea mostWantIdea : ideas) {
												if (idea.getWord().equals(mostWantIdea.getWord())) {
													mostWantIdea.setRed(idea.isRed());
													break;
												}
											}

										}
										

										if (ideas != null && !ideas.isEmpty()) {
											// Page 1 replaces all rows; later pages are added
											// after the existing rows.
											if (pageUtil.getPageNo() == 1) {
												exploreDataLine.clear();
												chageData2List(ideas);
												listView.stopRefresh();
											}else{
												chageData2List(ideas);
												listView.stopLoadMore();
											}
											listAdapter.notifyDataSetChanged();
										}
									} else if (object.getString("code").equals("402")) {
										// token时效错误
										activity.hideHoldLoading();
										// An expired login clears the cached user and opens
										// WelcomeActivity, finishing the current activity.
										UIUtil.toast(activity, getResources().getString(R.string.login_outdate));
										CacheService.cleanLoginUser(activity.getApplicationContext());

										Intent outToken = new Intent(getActivity() ,
												WelcomeActivity.class);
										getActivity().startActivity(outToken);
										getActivity().finish();
									} else {
										UIUtil.toast(activity, object.optString("message"));
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								// Whatever the answer, the refresh and load-more spinners end here.
								listView.stopRefresh();
								listView.stopLoadMore();
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								// A failed request shows a toast only while the activity is
								// present.
								if (activity != null) {
									UIUtil.toast(activity, getResources().getString(R.string.server_problem));
								}
								// A failed load-more gives its page back, so the next one asks for it again.
								if (pageUtil.getPageNo() > 1) {
									pageUtil.setPageNo(pageUtil.getPageNo() - 1);
								}
								listView.stopRefresh();
								listView.stopLoadMore();
							}

						}, false);

			} else {
				if (activity != null) {
					UIUtil.toast(activity, activity.getResources().getString(R.string.netword_fail));
				}
			}
		}

		// Runs straight after the request is handed off, not in its callbacks.
		isRequesting = false;

	}
	
	// 按每行3个分组
	public void chageData2List(List<MostWantIdea> ideas){
		// A last row left short by the previous page is filled first, so rows stay full mid-grid.
		if (!exploreDataLine.isEmpty() && exploreDataLine.get(exploreDataLine.size() - 1).size() < 3) {
			// Moving the short row out of exploreDataLine into the front of ideas keeps each item
			// in exactly one row.
			ideas.addAll(0, exploreDataLine.remove(exploreDataLine.size() - 1));
		}
		List<MostWantIdea> subList = null;
		for (int i = 0 ; i < ideas.size() ; i ++) {
			// Every third index starts a new row and adds the one before it; the last index adds
			// the current row, which may hold 1 to 3 items.
			if (i % 3 == 0) {
				if (subList != null) {
					exploreDataLine.add(subList);
				}
				subList = new ArrayList<MostWantIdea>();
			}
			subList.add(ideas.get(i));
			if (i == ideas.size() - 1) {
				exploreDataLine.add(subList);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any request still in flight when the fragment is destroyed.
		if (mostWantHandler != null) {
			mostWantHandler.cancel(true);
		}
	}

}
