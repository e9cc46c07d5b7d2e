/*
 * Android Application subclass that owns process-wide static state: the logged-in user, location,
 * unread count, the face lists, a stack of open activities and a list of Idea objects. The idea
 * list is loaded lazily from Config under USER_IDEA_LIST by getMIdeaList, and every mutator loads
 * it first, edits it in memory, then calls cacheIdeaList to write it back as JSON. The most
 * recently selected idea is kept at position 0, and its word is mirrored under
 * USER_LAST_SELECTED_IDEA. onCreate starts the chat, push, config, cache, location and
 * image-loading services in a fixed order.
 */
package com.quabelor.mindate.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChat;
import com.quabelor.mindate.Config;
import com.quabelor.mindate.activity.BaseActivity;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.model.Face;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.LocateService;
import com.quabelor.mindate.util.CollectionUtils;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.JSONUtil;
import com.google.gson.reflect.TypeToken;
import com.io.ganguo.cache.CacheManager;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class BaseApplication extends Application {
	public static final String TAG = BaseApplication.class.getName();
	
	public static final String APP_NAME = "mindate";
	/**
	 * Assigned in the constructor, so getInstance returns null only before the framework has built
	 * the Application.
	 */
	private static BaseApplication me;
	public static boolean isLogin = false;
	
	public static User mUser;
	
	public static int unreadMsgs = 0;
	
	public static MLocation mLocation = new MLocation();
	public static boolean isDebug = true;

	public static String chatUuid = null;

	/** Faces of IdeaNoMatchActivity: the grid shows noMatchFaces, a tap reads face at the same position. */
	public static List<Face> face = Arrays.asList(new Face("咖啡", R.drawable.face_coffee), new Face("电影", R.drawable.face_movie),
			new Face("音乐", R.drawable.face_music), new Face("旅行", R.drawable.face_travel));
	/**
	 * Points at the same list object as face, so both lists index the same four entries.
	 */
	public static List<Face> noMatchFaces = face;

	/**
	 * Null until the first getMIdeaList call; cacheIdeaList does nothing while it is still null.
	 */
	private static List<Idea> mIdeaList;

	/************************************************************
	 * Activity静态管理栈 *
	 ***********************************************************/
	public static Stack<Activity> activityStack = new Stack<Activity>();

	/***************************************************
	 * 构造函数 *
	 **************************************************/
	public BaseApplication() {
		me = this;
		// Config is registered again in onCreate, so it has the instance both before and after
		// onCreate runs.
		Config.register(BaseApplication.me);
	}

	/***************************************************
	 * 获取对象本身
	 **************************************************/
	public static BaseApplication getInstance() {
		return me;
	}

	/**
	 * Serializes the whole list each time, so any in-memory edit since the last call is persisted
	 * with it.
	 */
	public static void cacheIdeaList(){
		if(mIdeaList != null) {
			String contentsString = JSONUtil.objectToJson(mIdeaList);
			Config.putString(Constants.USER_IDEA_LIST, contentsString);
		}
	}
	
	/**
	 * Loading first makes sure a never-loaded list is read and then emptied, so the stored copy is
	 * overwritten too.
	 */
	public static void clearMIdeaList() {
		mIdeaList = getMIdeaList();
		mIdeaList.clear();

		cacheIdeaList();
	}

	/**
	 * Only the first word matched without regard to case is removed. If it was at the head, the
	 * last selection moves to the new head. For example, removing "a" from [A,B,C] leaves [B,C]
	 * with B selected, while removing "C" leaves the selection unchanged.
	 */
	public static void removeIdea(String word) {
		mIdeaList = getMIdeaList();

		if(StringUtils.isEmpty(word)) return;

		int size = mIdeaList.size();
		int index = -1;
		Idea selectedIdea = null;
		for(int i=0; i<size; i++) {
			if(StringUtils.equalsIgnoreCase(mIdeaList.get(i).getWord(), word)) {
				index = i;
				selectedIdea = mIdeaList.get(i);
				break;
			}
		}

		if(selectedIdea != null && mIdeaList.remove(selectedIdea)) {
			if(index == 0){
				if(CollectionUtils.isEmpty(mIdeaList)) {
					Config.putString(Constants.USER_LAST_SELECTED_IDEA, "");
				}else {
					Config.putString(Constants.USER_LAST_SELECTED_IDEA, mIdeaList.get(0).getWord());
				}
			}

			cacheIdeaList();
		}
	}
	
	/**
	 * A null or empty newList is ignored. When the stored list is empty or the sizes differ, the
	 * contents are replaced wholesale. Otherwise the lists are merged in place, keeping the stored
	 * order. For example, old [A(total 1),B] and new [B(total 5),A(total 3)] become [A(total
	 * 3),B(total 5)].
	 */
	public static void resetMIdeaList(List<Idea> newList) {
		mIdeaList = getMIdeaList();
		
		if(!CollectionUtils.isEmpty(newList)) {
			if(CollectionUtils.isEmpty(mIdeaList) || newList.size() != mIdeaList.size()) {
				mIdeaList.clear();
			mIdeaList.addAll(newList);
			cacheIdeaList();
			}else {
				for(Idea old : mIdeaList){
					for(Idea newIdea : newList) {
						if(old.equals(newIdea)) {
							// An empty incoming id never overwrites a known one, while red and
							// total are always copied.
							if(StringUtils.isNotEmpty(newIdea.getId())) {
								old.setId(newIdea.getId());
							}
							old.setRed(newIdea.isRed());
							old.setTotal(newIdea.getTotal());
							// Removing a matched item from the caller's list stops it matching
							// another old item, and breaking right away avoids iterating newList
							// after the change; newList must therefore be mutable.
							newList.remove(newIdea);
							break;
						}
						}
					}
				cacheIdeaList();
			}
		}
	}
	
	/**
	 * The word is stored before any check, so an empty word or the "everyone" title still becomes
	 * the last selection but never enters the list.
	 */
	public static void saveLastSelectIdea(String word) {
		Config.putString(Constants.USER_LAST_SELECTED_IDEA, word);

		if(StringUtils.isEmpty(word)) return;

		final String everyoneIdea = BaseApplication.getInstance()
				.getApplicationContext().getResources()
				.getString(R.string.title_everyone);
		if (StringUtils.equalsIgnoreCase(word, everyoneIdea))
			return;

		mIdeaList = getMIdeaList();

		int size = mIdeaList.size();
		Idea selectedIdea = null;
		int preSelectedPos = -1;
		for(int i=0; i<size; i++) {
			if(StringUtils.equalsIgnoreCase(mIdeaList.get(i).getWord(), word)) {
				selectedIdea = mIdeaList.get(i);
				preSelectedPos = i;
				break;
			}
		}
				
		// An unknown word is inserted as a new Idea at the head. A known one is moved there, so
		// selecting "c" in [A,B,C] gives [C,A,B].
		if(selectedIdea == null) {
			selectedIdea = new Idea();
			selectedIdea.setWord(word);
			mIdeaList.add(0, selectedIdea);
			cacheIdeaList();
		}else {
			// Already at the head, so nothing changes and the analytics event below is skipped.
			if (preSelectedPos == 0) {
				return;
			} else {
				mIdeaList.remove(selectedIdea);
				mIdeaList.add(0, selectedIdea);
				cacheIdeaList();
			}
		}
		// Reached only when the list order changed; the event records the word as passed in.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Idea", word);
		MobclickAgent.onEvent(me, "ClickIdea", map);
	}

	/**
	 * Later calls return this same object, so edits made by callers show up here but are persisted
	 * only through cacheIdeaList. A stored text of "null" is treated like an empty value.
	 */
	public static List<Idea> getMIdeaList() {
		if (mIdeaList != null) {
			return mIdeaList;
		} else {
			String contentsString = Config
					.getString(Constants.USER_IDEA_LIST);
			if(!StringUtils.isEmpty(contentsString) && !contentsString.equals("null")) {
				mIdeaList = JSONUtil.parseModelList(contentsString, new TypeToken<List<Idea>>() {});
			}else {
				mIdeaList = new ArrayList<Idea>();
			}
			return mIdeaList;
		}
	}

	/*****************************************************************
	 * Activity管理工具类 *
	 ****************************************************************/
	public static void pullActivity(Activity activity) {
		// Appends without checking, so the same activity can be added twice.
		BaseApplication.activityStack.add(activity);
	}

	public static void removeActivity(Activity activity) {
		BaseApplication.activityStack.remove(activity);
	}

	/**
	 * Finishes every activity except the given one. The finished ones are gathered in a separate
	 * list first because removing them while iterating activityStack would throw
	 * ConcurrentModificationException.
	 */
	public static void clearBackActivity(Activity actvity) {
		Stack<Activity> list = new Stack<Activity>();
		
		for (Activity acti : BaseApplication.activityStack) {
			if (!acti.equals(actvity)) {
				list.add(acti);
				acti.finish();
			}
		}
		for (Activity acti : list) {
			// The comparison is by exact class name, so only instances of BaseActivity itself stay
			// on the stack; subclasses are removed.
			if (!acti.getClass().getName().equals(BaseActivity.class.getName())) {
				activityStack.remove(acti);
			}
		}
	}

	/****************************************************************
	 * 系统组件Application生命周期回调函数 *
	 ***************************************************************/
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		EMChatonInit(getApplicationContext());
		
		JPushInterface.init(getApplicationContext());
		// If push delivery was stopped earlier, it is resumed at every start.
		if (JPushInterface.isPushStopped(getApplicationContext())) {
			JPushInterface.resumePush(getApplicationContext());
		}
		MiPushClient.unregisterPush(this.getApplicationContext());
		
		Config.register(BaseApplication.me);
		CacheManager.register(this);
		CacheService.initLoginUser();
		startLocation();
		initImageLoader(this);
	}

	/**
	 * Returns true only when the current pid belongs to the process whose name equals the package
	 * name, that is, the main process.
	 */
	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcName = getPackageName();
		int myPid = Process.myPid();
		boolean shouldInit = false;
		for (RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcName.equals(info.processName)) {
				shouldInit = true;
				break;
			}
		}
		return shouldInit;
	}

	/**
	 * Routes MiPush SDK log output to Log.d under TAG; the tag the SDK supplies is ignored.
	 */
	private void initMipushLogger() {
		LoggerInterface newLogger = new LoggerInterface() {

			@Override
			public void setTag(String tag) {
				// ignore
			}

			@Override
			public void log(String content, Throwable t) {
				Log.d(TAG, content, t);
			}

			@Override
			public void log(String content) {
				Log.d(TAG, content);
			}
			
		};
		Logger.setLogger(this, newLogger);
	}
	

	/**
	 * Initialises EMChat only in the process named "com.alvaria.cn" (case-insensitive). Other
	 * processes of the app skip it.
	 */
	public synchronized boolean EMChatonInit(Context context){
		//make sure 'init' method will be called just once not process wise
		int pid=Process.myPid();
		// Stays null when the pid does not appear in the running-process list, and then init is
		// skipped.
		String strAppName=getAppName(pid);

		if((strAppName!=null) && (strAppName.equalsIgnoreCase("com.alvaria.cn"))){
			EMChat.getInstance().init(context);
			return true;
		}

		return false;
	}



	/**
	 * Linear scan of running processes that returns the name of the first pid match, or null when
	 * there is none.
	 */
	private String getAppName(int pID) {
		//get app name by process id
		String processName=null;
		ActivityManager am=(ActivityManager)me.getSystemService(Context.ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		
		while(i.hasNext()){
			RunningAppProcessInfo info = (RunningAppProcessInfo)(i.next());
			try{
				if(info.pid==pID){
					processName=info.processName;
					return processName;
				}
			}catch(Exception e){
			}
		}
		return processName;
	}

	public void startLocation() {
		LocateService locateService = new LocateService(this);
		// Lang.isNational always returns false, so location is requested with isEn false.
		final boolean isEn = Lang.isNational();
		locateService.getLocation(this, isEn, null);
	}
	
	private void initImageLoader(Context context) {
		final ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		final int memoryClassBytes = am.getMemoryClass() * 1024 * 1024;
		// For example, a 64 MB memory class gives 67,108,864 bytes, and an eighth of that,
		// 8,388,608 bytes, becomes the LRU memory cache.
		final int cacheSize = memoryClassBytes / 8;

		// 配置
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this.getApplicationContext())
				.threadPoolSize(2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(cacheSize))
				.memoryCacheSize(cacheSize)
				.diskCache(new UnlimitedDiscCache(new File(Config.getImageCachePath())))
				// 50 Mb sd卡(本地)缓存的最大值
				.diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileCount(100)
				.build();
		// 初始化ImageLoader
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onTerminate() {
		// Finishes each non-null activity that is not already finishing, but leaves the stack
		// itself unchanged.
		for (Activity activity : activityStack) {
			if (activity != null) {
				if (!activity.isFinishing())
					activity.finish();
			}
		}
		super.onTerminate();
	}
}
