package com.quabelor.mindate.service;

import android.content.Context;
import android.text.TextUtils;

import com.quabelor.mindate.Location.AMapLocation;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.interfaces.HLocationListener;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.FuncUtil;

import java.text.DecimalFormat;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * @ClassName: LocateService
 * @Description: 与定位和距离相关的入口类
 */
public class LocateService {

    /**
     * 百度定位类型
     */
    public static final int BaiDu = 1;

    /**
     * GOOGLE定位类型
     */
    public static final int Google = 2;


    /**
     * 高德定位SERVICE
     */
    private AMapLocation aMapLocation;

    /**
     * 日志标签
     */
    public static final String TAG = LocateService.class.getName();

    /**
     * 地球半径
     */
    private static final double EARTH_RADIUS = 6378.137;


    /**
     * @Fields mContext 上下文
     */
    @SuppressWarnings("unused")
    private Context mContext;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public LocateService(Context context) {
        mContext = context;
    }

    public static String getPointDistance(int flag, double lat_one, double lng_one, double lat_two, double lng_two, IdeaAroundUser body) {
        String tm = "";
        if (body == null) {
            return "";
        }

        if (body.getLatitude()== 0 && body.getLongitude() == 0) {
            if(StringUtils.isNotEmpty(body.getCity())){
                return body.getCity();
            }else {
                return "world";
            }
        }
        String myCity = CacheService.getLocationInfo().getCity();
        if (!TextUtils.isEmpty(myCity)) {
            if (FuncUtil.chontainsChinese(myCity)) {
                myCity = formatLocation(myCity);
            } else {
                myCity = myCity.toLowerCase(Locale.US);
            }
        }
        String theirCity = "";
        String theirCityEn = "";
        if (!TextUtils.isEmpty(body.getCity())) {
            if (FuncUtil.chontainsChinese(body.getCity())) {
                theirCity = formatLocation(body.getCity());
            } else {
                theirCity = body.getCity().toLowerCase(Locale.US);
            }
        }

        if (!TextUtils.isEmpty(body.getCity_en())) {
            if (FuncUtil.chontainsChinese(body.getCity_en())) {
                theirCityEn = formatLocation(body.getCity_en());
            } else {
                theirCityEn = body.getCity_en().toLowerCase(Locale.US);
            }
        }


        // 自己的城市还未知（null）时不相等，显示对方的城市
        if (theirCity.equals(myCity) || theirCityEn.equals(myCity)) {
            double radLat1 = radian(lat_one);
            double radLat2 = radian(lat_two);
            double a = radian(lat_one) - radian(lat_two);
            double b = radian(lng_one) - radian(lng_two);
            double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                    + Math.cos(radLat1) * Math.cos(radLat2)
                    * Math.pow(Math.sin(b / 2), 2)));
            s = s * EARTH_RADIUS;
            s = Math.round(s * 1000);
            s = s / 100;
            s = Math.round(s);
            s = s / 10;

            DecimalFormat    df   = new DecimalFormat("#.#");
            if (s >= 1) {
                tm = df.format(s);
                if (tm.endsWith(".0")) {
                    tm =tm.substring(0, tm.length() - 2);
                }
                tm = tm + "公里";

            } else {
                s = s*1000;
                tm = df.format(s) + "米";
            }
        } else {
            if (Lang.isNational()) {
                tm = body.getCity_en();
            } else {
                tm = body.getCity();
            }
        }

        return tm;
    }

    private static String formatLocation(String str) {
        if(!TextUtils.isEmpty(str)){
            HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();
            mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            char[] tempStr = str.toCharArray();
            StringBuffer finalString = new StringBuffer();
            for (int i = 0; i < tempStr.length; i++) {
                try {
                    String[] tempStrings = PinyinHelper.toHanyuPinyinStringArray(tempStr[i], mFormat);
                    if(null != tempStrings && StringUtils.isNotEmpty(tempStrings[0])){
                        finalString.append(tempStrings[0]);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
                    badHanyuPinyinOutputFormatCombination.printStackTrace();
                }
            }
            return finalString.toString();
        }else {
            return "M";
        }
    }

    private static double radian(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 使用高德定位开始获取位置
     *
     * @param context           上下文
     * @param isInter           未使用
     * @param hLocationListener 定位结果回调
     */
    public void getLocation(Context context, boolean isInter, HLocationListener hLocationListener) {

        aMapLocation = com.quabelor.mindate.Location.AMapLocation.getInstance(context, hLocationListener);

        aMapLocation.doGetLocation();
    }
}
