package com.quabelor.mindate.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.quabelor.mindate.Config;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.JSONUtil;

/**
 * Static helpers for login, location and registration state. Login user and location are kept both
 * in BaseApplication fields and in persistent storage.
 */
public class CacheService {

    public static final String TAG = CacheService.class.getName();

    /**
     * 注册时信息
     */
    private static String email;
    private static String password;
    private static String nickname;

    /**
     * 标记是否首次登陆
     *
     * @param context
     */
    public static void setFirstLaunch(Context context) {
        // commit() writes synchronously, so the flag is stored by the time this returns.
        SharedPreferences spf = context.getSharedPreferences(Constants.SETTING_PREFERNECES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean("isFirstLaunch", true);
        editor.commit();
    }

    public static boolean isFirstLaunch(Context context) {
        SharedPreferences spf = context.getSharedPreferences(Constants.SETTING_PREFERNECES, Context.MODE_PRIVATE);
        // This defaults to false, so it is true only after setFirstLaunch has run.
        return spf.getBoolean("isFirstLaunch", false);
    }

    /**
     * 标记是否显示未读消息
     *
     * @param context
     * @param isShowNotify
     */
    public static void setUnReadNotify(Context context, boolean isShowNotify) {
        SharedPreferences spf = context.getSharedPreferences(Constants.SETTING_PREFERNECES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        // The value is committed before the broadcast, so receivers that call getUnReadNotify see
        // the new value.
        editor.putBoolean("read", isShowNotify);
        editor.commit();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowNotify", isShowNotify);
        intent.putExtras(bundle);
        intent.setAction("action.unreadNotify");
        context.sendBroadcast(intent);
    }

    public static boolean getUnReadNotify(Context context) {
        SharedPreferences spf = context.getSharedPreferences(Constants.SETTING_PREFERNECES, Context.MODE_PRIVATE);
        return spf.getBoolean("read", false);
    }

    /**
     * 保存用户登录信息
     *
     * @param user
     */
    public static void saveLoginUser(User user) {
        // Cache and stored JSON are updated together so later reads agree, whichever source they
        // hit.
        BaseApplication.mUser = user;
        Config.putString(Constants.LOGIN_USER, JSONUtil.objectToJson(user));
    }

    /**
     * 获取用户登录信息
     */
    public static User getLoginUser() {
        // The in-memory user wins, and stored JSON is parsed only when the cache is empty. A null
        // parse result leaves the cache empty, so the next call parses again.
        if (BaseApplication.mUser != null) {
            return BaseApplication.mUser;
        } else {
            String json = Config.getString(Constants.LOGIN_USER);
            User user = JSONUtil.parseModel(json, User.class);
            BaseApplication.mUser = user;
            return user;
        }
    }

    /**
     * 清除用户登录信息
     */
    public static void cleanLoginUser(Context context) {
        BaseApplication.mUser = null;
        Config.putString(Constants.LOGIN_USER, null);
    }

    public static void initLoginUser() {
        User user = getLoginUser();
        // After this, BaseApplication.mUser is never null. A user without a token is replaced by
        // an empty User, which is not saved.
        if (user == null || StringUtils.isEmpty(user.getToken())) {
            BaseApplication.mUser = new User();
        }
    }

    /**
     * 保存用户所在地的详细信息
     *
     * @param loc
     */
    public static void saveLoactionInfo(MLocation loc) {
        BaseApplication.mLocation = loc;
        Config.putString(Constants.USER_LOCATION_INFO, JSONUtil.objectToJson(loc));
    }

    /**
     * 获取用户所在地的详细信息
     * <p/>
     * return mLocation
     */
    public static MLocation getLocationInfo() {
        // This uses the same cache-then-storage order as getLoginUser.
        if (BaseApplication.mLocation != null) {
            return BaseApplication.mLocation;
        } else {
            String json = Config.getString(Constants.USER_LOCATION_INFO);
            MLocation location = JSONUtil.parseModel(json, MLocation.class);
            BaseApplication.mLocation = location;
            return location;
        }
    }

    public static void cleanLoactionInfo() {
        BaseApplication.mLocation = null;
        Config.putString(Constants.USER_LOCATION_INFO, null);
    }

    /**
     * 保存GPS定位数据
     *
     * @param context
     * @param locate
     */
    public static void setGPS(Context context, MLocation locate) {
        SharedPreferences gps = context.getSharedPreferences(Constants.MY_GPS_STATUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gps.edit();
        // Coordinates are stored as strings and read back with Double.valueOf.
        editor.putString("latitude", String.valueOf(locate.getLatitude()));
        editor.putString("longtitude", String.valueOf(locate.getLongtitude()));
        editor.putString("country", locate.getCountry());
        editor.putString("province", locate.getProvince());
        editor.putString("city", locate.getCity());
        editor.commit();
    }

    public static MLocation getGPS(Context context) {
        MLocation mLocate = new MLocation();
        SharedPreferences pref = context.getSharedPreferences(Constants.MY_GPS_STATUS, Context.MODE_PRIVATE);
        // Missing values fall back to 0.0 and empty strings, so an unset location cannot be told
        // apart from one at 0,0.
        mLocate.setLatitude(Double.valueOf(pref.getString("latitude", "0.0")));
        mLocate.setLongtitude(Double.valueOf(pref.getString("longtitude", "0.0")));
        mLocate.setCountry(pref.getString("country", ""));
        mLocate.setProvince(pref.getString("province", ""));
        mLocate.setCity(pref.getString("city", ""));
        return mLocate;
    }

    /**
     * 无网络情况下，加载的界面为静态，返回的json
     *
     * @param context
     * @param json
     */
    public static void setJSON(Context context, String json) {
        SharedPreferences pref = context.getSharedPreferences(Constants.NO_NETWORKS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("json", json);
        editor.commit();
    }

    public static String getJSON(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Constants.NO_NETWORKS, Context.MODE_PRIVATE);
        // This returns an empty string when nothing has been saved.
        return pref.getString("json", "");
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        CacheService.email = email;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        CacheService.password = password;
    }

    public static String getNickname() {
        return nickname;
    }

    public static void setNickname(String nickname) {
        CacheService.nickname = nickname;
    }

    public static void removeRegistInfo() {
        email = null;
        password = null;
        nickname = null;
    }

}
