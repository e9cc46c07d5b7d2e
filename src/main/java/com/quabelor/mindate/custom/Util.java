/*
 * Static helpers for the app's screens: three methods post the user's credentials, language and
 * location to /user/profile and store the returned idea list in BaseApplication, and a like method
 * posts to /user/like and updates the given views. The rest format a past server time as a short
 * relative label, take a display initial from a name, and pick a palette color from a uuid. The
 * only instance state is the three touch fields that fixMove's listener reads and writes, so each
 * Util instance should serve one ViewPager.
 */
package com.quabelor.mindate.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quabelor.event.bus.EventBusManager;
import com.quabelor.http.HttpManger;
import com.quabelor.mindate.Config;
import com.quabelor.mindate.activity.BaseActivity;
import com.quabelor.mindate.activity.ChatHistoryActivity;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.adapter.PopWinListAdapter;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.event.PopListAdapterNotifyEvent;
import com.quabelor.mindate.fragments.IdeaFragment;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.LocateService;
import com.quabelor.mindate.service.MessageService;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.UIUtil;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONObject;

public class Util {
	public static final String TAG = Util.class.getName();
	
	/**
	 * Linear scan that returns true at the first idea whose word equals the given word; an empty
	 * list gives false.
	 */
	public static boolean hasThisWord(List<Idea> netList, String word) {
		
		for (int i = 0; i < netList.size(); i++) {
			if (netList.get(i).getWord().equals(word)) { 
				return true;
			} 
		}
		return false;
	}
	
	/**
	 * Integer division truncates, so 999 gives "999", 1000 and 1999 both give "1k+", and 25400
	 * gives "25k+". Negative counts fall in the first branch and are returned unchanged.
	 */
	public static String transToThousand(int num) {
		if (num < 1000) {
			return String.valueOf(num);
		} else {
			return String.valueOf(num/1000) + "k+";			
		}

	}
	
	/**
	 * Fetches the user's ideas and, on code "200", moves on to ExploreIdeaActivity and finishes
	 * the calling activity. The success and failure callbacks cast context to BaseActivity, so it
	 * must be one.
	 */
	public static void hasIdeas2(final Activity context, User mUser){
    	if (ConnectionUtil.haveConnection(context)) {
    		RequestParams params = new RequestParams();
    		params.addBodyParameter("uuid", mUser.getUuid());
    		params.addBodyParameter("s_uuid", mUser.getUuid());
    		params.addBodyParameter("token", mUser.getToken());
    		params.addBodyParameter("lang", Lang.current().getType());
    		// When no location is cached, a LocateService lookup is started with a null callback,
    		// and this request goes out without latitude and longitude.
    		if (CacheService.getLocationInfo() != null) {
    			params.addBodyParameter("latitude", ""+CacheService.getLocationInfo().getLatitude());
            	params.addBodyParameter("longitude", ""+CacheService.getLocationInfo().getLongtitude());
    		} else {
    			LocateService locateService = new LocateService(context);
    			locateService.getLocation(context, Lang.isNational(), null);
    		}
    		
    		
    		HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST , BaseService.SERVER_URL + "/user/profile", params, new RequestCallBack<String>(){
    			// The response is JSON whose "code" field is compared as a string; any other code
    			// shows the server's "message" as a toast, and a parse error is only printed.
    			@Override
    			public void onSuccess(ResponseInfo<String> responseInfo) {
    				((BaseActivity) context).hideHoldLoading();
    				try {
    					JSONObject object = new JSONObject(responseInfo.result);
    					if(object.getString("code").equals("200")) {
    						List<Idea> ideaList = Idea.parseList(object.optString("ideas"), new TypeToken<List<Idea>>(){});
    						
    						// An empty or missing idea list keeps the stored list and last
    						// selected idea, but the service start and navigation below still
    						// happen.
    						if (ideaList != null && !ideaList.isEmpty()) {
    							String firstWord = ideaList.get(0).getWord();
    							BaseApplication.resetMIdeaList(ideaList);
    							BaseApplication.saveLastSelectIdea(firstWord);
    							
    						}
    						
    						// MessageService is started before the next screen opens, then
    						// finish() removes the calling activity from the back stack.
    						Intent intent = new Intent(context, MessageService.class);
    						context.startService(intent);
    						
    						Intent intentAct = new Intent(context, ExploreIdeaActivity.class);
    						context.startActivity(intentAct);
    						context.finish();
    						
    						
    					} else {
    						UIUtil.toast(context, object.getString("message"));
    					}
    					
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    			
    			
       			@Override
        		public void onFailure(HttpException error, String msg) {
   					// Failure hides the loading indicator and shows a generic server error toast.
   					if (context != null) {
   						((BaseActivity) context).hideHoldLoading();
   						UIUtil.toast(context, context.getResources().getString(R.string.server_problem));
   					}
        			
        		}
       			
       			@Override
        		public boolean onBeforeSuccess() {
        			return (context != null);
        		};
    			
    		});
    	} else {
			UIUtil.toast(context, context.getResources().getString(R.string.netword_fail));
    	}
	}
	
	/**
	 * Silent variant for refreshing in place: it returns at once when there is no available active
	 * network and shows no toast for a non-"200" code. It reads the user from CacheService, and it
	 * needs a cached location, since getLocationInfo() is dereferenced without a check.
	 */
	public static void updateIdeaList (final Activity context, final User mUser) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isAvailable()) { 
			
		} else {
			return;
		}
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
		params.addBodyParameter("s_uuid", CacheService.getLoginUser().getUuid());
		params.addBodyParameter("token", CacheService.getLoginUser().getToken());
		params.addBodyParameter("lang", Lang.current().getType());
		params.addBodyParameter("latitude", ""+CacheService.getLocationInfo().getLatitude());
		params.addBodyParameter("longitude", ""+CacheService.getLocationInfo().getLongtitude());
		
		HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST ,BaseService.SERVER_URL + "/user/profile", params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					Log.d(TAG, "responseInfo:" + responseInfo.result);
					JSONObject jobject = new JSONObject(responseInfo.result);
					if (jobject.getString("code").equals("200")) {
										
						List<Idea> ideaList = Idea.parseList(jobject.optString("ideas"), new TypeToken<List<Idea>>(){});
						Log.d(TAG, "ideaList:" + ideaList.toString());
						if(ideaList != null && !ideaList.isEmpty()){
							
							if (ideaList.size() == 0) {
								BaseApplication.saveLastSelectIdea( context.getResources().getString(R.string.title_everyone));
							} else {
								
								// Only seeds the last selected idea when none is stored yet, so a
								// choice the user already made survives the refresh.
								if(StringUtils.isEmpty(Config.getString(Constants.USER_LAST_SELECTED_IDEA))){
									String firstWord = ideaList.get(0).getWord();
									BaseApplication.saveLastSelectIdea(firstWord); 
								}
							}
							
							BaseApplication.resetMIdeaList(ideaList);
							// Listeners of PopListAdapterNotifyEvent redraw their lists after the
							// shared idea list has been replaced.
							EventBusManager.PostEvent(new PopListAdapterNotifyEvent(true));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public boolean onBeforeSuccess() {
				return (context != null);
			};
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (context != null) {
					UIUtil.toast(context, context.getResources().getString(R.string.server_problem));
				}
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	public static void Like(String UUID, String Token, final User friend,final String Chat_ID,final BaseActivity context , final ImageButton likeIcon, final int from, final TextView likenum)
	{
		// Passes a null adapter, so a like sent with a chat id updates no view on success.
		Like(UUID, Token, friend, Chat_ID, context, likeIcon, from, likenum, null);
	}
	@SuppressWarnings("unchecked")
	public static void Like(String UUID, String Token, final User friend,final String Chat_ID,final BaseActivity context , final ImageButton likeIcon, final int from, final TextView likenum, final ArrayAdapter adapter)
	{
		if (ConnectionUtil.haveConnection(context)) {
			// Liking one's own profile sends nothing; the loading indicator is still hidden below.
			if(!UUID.equals(friend.getUuid()))
			{
				RequestParams params=new RequestParams();
				params.addBodyParameter("uuid", UUID);
				params.addBodyParameter("token", Token);
				params.addBodyParameter("lang", Lang.current().getType());
				if(friend!=null)
					params.addBodyParameter("f_uuid", friend.getUuid());
				// chat_id is sent only when non-empty, and the same test later picks which view is
				// updated.
				if(!Chat_ID.isEmpty())
					params.addBodyParameter("chat_id", Chat_ID);
				
				HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL + "/user/like", params, new RequestCallBack<String>()
				{
					
				
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						try 
						{
							JSONObject jobject=new JSONObject(responseInfo.result);
							if(jobject.getString("code").equals("200"))
							{
								// With a chat id the count lives on the IdeaAroundUser model and
								// the adapter redraws it; without one the count and icon are
								// changed directly on the passed views.
								if(friend!=null&&(!Chat_ID.isEmpty()))
								{
									if(adapter!=null) {
										IdeaAroundUser fri = (IdeaAroundUser)friend;
										// c_like is kept as a string, so it is parsed, incremented
										// and stored back, for example "4" becomes "5". A
										// non-numeric value throws and is caught below, leaving
										// the item unchanged.
										int cLikeNum = Integer.valueOf(fri.getC_like());
										fri.setC_like(String.valueOf(cLikeNum+1));
										fri.setIs_like(1);
										
										adapter.notifyDataSetChanged();	
									}
								}
								else if(friend!=null)
								{
									friend.setIs_like(1);
									// from == 1 selects the idea-screen like drawable; any other
									// value selects the favorites icon.
									if(from==1)
										likeIcon.setImageResource(R.drawable.like_1_idea);
									else
										likeIcon.setImageResource(R.drawable.icon_favorites);
									// The count is read back from the TextView's text, so the view
									// must already show a plain integer.
									int num = Integer.valueOf(likenum.getText().toString());
									likenum.setText(String.valueOf(num+1));
								}
							}
						} 
						catch (Exception e)
						{
							e.printStackTrace();
						}
						context.hideHoldLoading();
						
					}
					
					@Override
					public boolean onBeforeSuccess() {
						return (context != null);
					};
					
					@Override
					public void onFailure(HttpException error, String msg) {
						if (context != null) {
							UIUtil.toast(context, context.getResources().getString(R.string.server_problem));
							context.hideHoldLoading();
						}
					}
				},true);
			}
			// Runs right after the request is queued, not when it finishes, so the indicator is
			// hidden before the response arrives; the callbacks hide it again.
			context.hideHoldLoading();
		} else {
			UIUtil.toast(context, context.getResources().getString(R.string.netword_fail));
		}
	}
	
	public static void reNewList(final Activity context, final User mUser){
		reNewList(context, mUser, null);
	}
	
	/**
	 * Same profile request as hasIdeas2 but stays on the current screen: it replaces the idea list
	 * and redraws the given adapter. It needs a cached location, since getLocationInfo() is
	 * dereferenced without a check.
	 */
	public static void reNewList(final Activity context, final User mUser, final PopWinListAdapter adapter){
		if (ConnectionUtil.haveConnection(context)) {
    		RequestParams params = new RequestParams();
    		params.addBodyParameter("uuid", mUser.getUuid());
    		params.addBodyParameter("s_uuid", mUser.getUuid());
    		params.addBodyParameter("token", mUser.getToken());
    		params.addBodyParameter("lang", Lang.current().getType());
    		params.addBodyParameter("latitude", ""+CacheService.getLocationInfo().getLatitude());
        	params.addBodyParameter("longitude", ""+CacheService.getLocationInfo().getLongtitude());
        	
    		HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST , BaseService.SERVER_URL + "/user/profile", params, new RequestCallBack<String>(){

    			@Override
    			public void onSuccess(ResponseInfo<String> responseInfo) {
    				try {
    					JSONObject object = new JSONObject(responseInfo.result);
    					if(object.getString("code").equals("200")){
    						
    						List<Idea> ideaList = Idea.parseList(object.optString("ideas"), new TypeToken<List<Idea>>(){});
    						
    						if(ideaList != null && !ideaList.isEmpty()){
    							
    							BaseApplication.resetMIdeaList(ideaList);
    							//更新后立即刷新 必须加
    							if (adapter != null) {
    								adapter.notifyDataSetChanged();
    							}
    						}
    					} else {
							UIUtil.toast(context, object.getString("message"));
						}
    				} catch (Exception e) {
						e.printStackTrace();
					}

    			}
    			
       			@Override
        		public void onFailure(HttpException error, String msg) {
   					if (context != null) {
   						UIUtil.toast(context, context.getResources().getString(R.string.server_problem));
   					}
        			
        		}
       			@Override
    			public boolean onBeforeSuccess() {
    				return (context != null);
    			};
    			
    		});
    	} else {
    		if (context != null) {
    			UIUtil.toast(context, context.getResources().getString(R.string.netword_fail));
    		}
    		
    	}
	}
	

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" server time into a relative label, or null where the caller's
	 * screen shows nothing. flag is the caller's class name and must not be null. The elapsed time
	 * is split into days, hours, minutes and seconds; the largest unit that is at least 1 decides
	 * the label.
	 */
	public static String getDistanceTime(String oldDateText, Context context, String flag){
	  	Date curDate = new Date(System.currentTimeMillis());
	  	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  	String nowDateText = df.format(curDate);
	  	
	  	long day = 0, min = 0, hour = 0, sec = 0;
	  	try {
			Date old = df.parse(oldDateText);
			Date now = df.parse(nowDateText);
			// Server times are in GMT+8; shift them into the device's time zone
			TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
			TimeZone currentZone = TimeZone.getDefault();
			if(timeZone.getRawOffset() != currentZone.getRawOffset()){
				// For example, on a device at GMT+0 the offset difference is -8 h, so a server
				// time of 12:00 becomes 04:00 local before the comparison.
				old = df.parse(df.format(old.getTime() - timeZone.getRawOffset() + currentZone.getRawOffset()));
			}
			long l1 = old.getTime(); //转化为毫秒
			long l2 = now.getTime(); //转化为毫秒
			
			// A time more than 3 s in the future gives null; smaller clock skew is tolerated and
			// counts as just now.
			if(l2-l1 < -3000){
				return null;
			}
			
			long diff = l2- l1;
			// For a diff of 90061000 ms: day = 1, hour = 25 - 24 = 1, min = 1501 - 1440 - 60 = 1,
			// sec = 90061 - 86400 - 3600 - 60 = 1, so each field holds only the remainder below
			// the next unit.
			day = diff / (24 * 60 * 60 * 1000);
			hour = (diff / (60 * 60 * 1000) - day * 24);
			min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
			sec = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
			
	  	} catch (ParseException e) {
	  		e.printStackTrace();
	  	}
	  	
	  	// Seven days or more shows the date part of the input, its first 10 characters, except on
	  	// the idea fragment and chat history screens, which get null.
	  	if(day >= 7){
	  		if(!flag.equals(IdeaFragment.class.getName()) && !flag.equals(ChatHistoryActivity.class.getName()) ){
	  			return oldDateText.substring(0, 10);
	  		} else {
	  			return null;
	  		}
	  		
	  	} else if(day >= 1){	  		
	  		// One to six days gives null on the idea fragment and "<days>" plus the before string
	  		// elsewhere.
	  		if(flag.equals(IdeaFragment.class.getName())){
	  			return null;
	  		} else{
	  			String xtsj = day + context.getResources().getString(R.string.before);
	  			return xtsj;
	  		} 
	  	} else if(hour >= 1){
	  		String xtsj = hour + context.getResources().getString(R.string.hour_ago);
	  		return xtsj;
	  	} else if(min >= 1){
	  		String xtsj = min + context.getResources().getString(R.string.min_ago);
	  		return xtsj;
	  	} else if(sec > 1){
	  		String xtsj = sec + context.getResources().getString(R.string.sec_ago);
	  		return xtsj;
	  	} else {
	  		// Also reached when parsing failed, since all fields stay 0, and for a difference of
	  		// one second or less, because the seconds test is strict.
	  		return context.getResources().getString(R.string.just_now);
	  	}
	}
	
	/**
	 * Returns the uppercase initial of the first character that is a common CJK ideograph or a
	 * Latin letter, skipping digits and symbols before it. For "3李a", '3' is skipped and '李' gives
	 * the pinyin "li", so the result is "L". With no such character the result is "".
	 */
	public static String getNameFirstLetter(String name){
		String letter="";
		  char[] tempStr=name.toCharArray();
		  for(int k=0;k<tempStr.length;k++)
		  {
		   String temp=String.valueOf(tempStr[k]);
		   if(temp.matches("^[\u4e00-\u9fa5]+$"))
		   {
			   char[] ch =temp.toCharArray();
			   HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
			   format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			   format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			   String[] pinyin =null;
			try {
				// Only the first reading of a character with several pronunciations is used.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(ch[0], format);				
				letter = pinyin[0].substring(0, 1);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			letter = letter.toUpperCase(Locale.US);
		      break;
		   }
		   else if(temp.matches("[A-Za-z]"))
		   {
		    // Latin letters are uppercased with Locale.US so the result does not depend on the
		    // device locale.
		    letter=temp.toString().toUpperCase(Locale.US);
		    break;
		   }
		  }

		return letter;
	}

	/**
	 * Maps a uuid's first character to one of the palette colors, so the same uuid always gets the
	 * same color. An empty uuid acts like '0'.
	 */
	public static int randomColor(String uuid, Context context){
		int color;
		char randChar;
		if(StringUtils.isNotEmpty(uuid)){
			String first = uuid.substring(0, 1);
			randChar = first.charAt(0);
		} else {
			randChar = '0';
		}
		
		// 48 is the char code of '0', so digits map to 0 to 9. Letters wrap around, for example
		// 'a' (97) gives 49 % 10 = 9.
		int randomNum = (randChar - 48) % 10;
		
		switch(randomNum){
		case 0:
			color = context.getResources().getColor(R.color.c1);
			break;
		case 1:
			color = context.getResources().getColor(R.color.c2);
			break;
		case 2:
			color = context.getResources().getColor(R.color.c3);
			break;
		case 3:
			color = context.getResources().getColor(R.color.c4);
			break;
		case 4:
			color = context.getResources().getColor(R.color.c5);
			break;
		case 5:
			color = context.getResources().getColor(R.color.c6);
			break;
		case 6:
			color = context.getResources().getColor(R.color.c7);
			break;
		case 7:
			color = context.getResources().getColor(R.color.c8);
			break;
		case 8:
			color = context.getResources().getColor(R.color.c8);
			break;
		case 9:
			color = context.getResources().getColor(R.color.c10);
			break;
		default:
			color = randomNum;
			break;
		}
		
		return color;
	}
	
	 /**
	  * Drag state shared by every touch event of the listener set in fixMove.
	  */
	 private float xDistance ;
     private float mLastMotionX ;
     private boolean mIsBeingDragged = true;
	
	/**
	 * Keeps the pager's parent from taking over touches while the finger moves horizontally, so
	 * swipes stay with the pager.
	 */
	public void fixMove(final ViewPager headerPaper){
        //修复左右滑动问题
        headerPaper.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates keep the distance independent of the view's own position.
                final float x = event.getRawX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        xDistance = 0 ;
                        mLastMotionX = x;
                        mIsBeingDragged = true;
                        headerPaper.requestDisallowInterceptTouchEvent(true);
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // mLastMotionX is set only on down, so the distance is measured from the
                        // press point, not from the previous move event.
                        final float xDiff = Math.abs(x - mLastMotionX);
                        xDistance = xDiff ;
                        // Any nonzero horizontal movement counts as a drag and blocks parent
                        // interception; with no movement the parent may intercept again.
                        if (Math.abs(xDistance)>1e-15F) {
                            mIsBeingDragged = true;
                            headerPaper.requestDisallowInterceptTouchEvent(true);
                        }else{
                            mIsBeingDragged = false;
                            headerPaper.requestDisallowInterceptTouchEvent(false);
                        }

                        break;
                    }
                    // On release the last drag decision is applied once more.
                    case MotionEvent.ACTION_UP:

                        if (mIsBeingDragged) {
                            headerPaper.requestDisallowInterceptTouchEvent(true);
                            break;
                        }else{
                            headerPaper.requestDisallowInterceptTouchEvent(false);
                            break;
                        }

                }
                // Returning false leaves the event unconsumed, so the pager still handles it.
                return false;
            }
        });
    }
	
}
