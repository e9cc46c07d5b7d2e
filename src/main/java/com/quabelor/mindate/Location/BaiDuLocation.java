/*
 * Wraps a Baidu LocationClient configured from BaiDuLocationSetting and turns its fixes into
 * MLocation records. RegistListener attaches MyLocationListener. Each network or GPS fix updates
 * the exposed fields, is saved through CacheService and is passed to the HLocationListener, while
 * other location types report a failure. Once a fix has non-zero latitude and longitude, the
 * client is stopped and the listener detached, so RegistListener must be called again before the
 * next run.
 */
package com.quabelor.mindate.Location;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quabelor.mindate.interfaces.HLocationListener;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.util.L;

public class BaiDuLocation {

    public static final String TAG = BaiDuLocation.class.getName();
    private static BaiDuLocation baiDuLocation;
    /**
     * Static so getLocationClient can return it without an instance; it is created once, in the
     * singleton's constructor.
     */
    private static LocationClient mLocationClient = null;
    private LocationClientOption option;
    private MyLocationListener mylistener = new MyLocationListener();
    private Context mContext;

    private String city;
    private double latitude = 0.0;
    private double longtitude = 0.0;
    private String province;
    /**
     * True after the latest accepted fix, false after a null or rejected one.
     */
    private boolean isLocate = false;
    private MLocation locate_info = new MLocation();

    private HLocationListener hLocationListener;

    /**
     * Only the first context builds the client; the listener is replaced on every call.
     */
    public static BaiDuLocation getInstance(Context context, HLocationListener hLocationListener) {
        if (baiDuLocation == null) {
            baiDuLocation = new BaiDuLocation(context);
        }
        baiDuLocation.hLocationListener = hLocationListener;
        return baiDuLocation;
    }

    private BaiDuLocation(Context context) {
        mLocationClient = new LocationClient(context);
        mLocationClient.setLocOption(getOption());
        mContext = context;
    }

    public static LocationClient getLocationClient() {
        return mLocationClient;
    }


    public void RegistListener() {
        mLocationClient.registerLocationListener(mylistener);
    }

    public void unRegistListener() {
        mLocationClient.unRegisterLocationListener(mylistener);
    }

    /**
     * Also stores the options in the option field; high-accuracy mode is set here rather than in
     * BaiDuLocationSetting.
     */
    private LocationClientOption getOption() {
        option = new LocationClientOption();
        option.setCoorType(BaiDuLocationSetting.CoorType); //返回的定位结果坐标系，gcj02 是国测局坐标系
        option.setScanSpan(BaiDuLocationSetting.ScanSpan); //发起连续定位请求的间隔
        option.setIsNeedAddress(BaiDuLocationSetting.isAddressNeed); //是否需要地址信息
        option.setOpenGps(BaiDuLocationSetting.isOpenGPS); //是否使用gps
        option.setTimeOut(BaiDuLocationSetting.TimeOut);//超出多少毫秒返回为有效请求
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        return option;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongtitude() {
        return longtitude;
    }


    public String getProvince() {
        return province;
    }


    public String getCity() {
        return city;
    }

    public boolean isLocate() {
        return isLocate;
    }

    public class MyLocationListener implements BDLocationListener {

        public void onReceiveLocation(BDLocation location) {

            // A null location clears the flag without any callback.
            if (location == null) {
                isLocate = false;
            } else if (location.getLocType() != BDLocation.TypeNetWorkLocation && location.getLocType() != BDLocation.TypeGpsLocation) {
                isLocate = false;
                if (hLocationListener != null) {
                    hLocationListener.onFail("定位失败，请检查网络和GPS是否有打开");
                }
            } else {
                isLocate = true;
                isLocate = true;
                latitude = location.getLatitude();
                longtitude = location.getLongitude();
                province = location.getProvince();
                MLocation mLocation = new MLocation();
                mLocation.setLatitude(latitude);
                mLocation.setLongtitude(longtitude);
                // Country is fixed to the Chinese name for China for every accepted fix.
                mLocation.setCountry("中国");
                mLocation.setProvince(province);
                city = location.getCity();
                if (!TextUtils.isEmpty(city)) {
                    // Removes that character wherever it appears in the name. An empty city leaves
                    // the location's city unset.
                    city = city.replace("市", "");
                    mLocation.setCity(city);
                }

                CacheService.saveLoactionInfo(mLocation);

                // Stopping needs both coordinates non-zero, so a fix at latitude 0.0 keeps the
                // client running. The save, setGPS and success callback below happen either way.
                if (latitude != 0.0 && longtitude != 0.0) {
                    if (mLocationClient != null) {
                        mLocationClient.stop();
                        unRegistListener();
                    }
                }
                CacheService.setGPS(mContext, mLocation);

                if (hLocationListener != null) {
                    hLocationListener.onSuccess(mLocation);
                }
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
            // Only logs the city from the latest accepted fix.
            L.e(city);
        }
    }


}
