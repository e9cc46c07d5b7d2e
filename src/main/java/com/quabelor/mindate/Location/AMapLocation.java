/*
 * Obtains a location fix from the AMap SDK, fills in country, province and city, and saves the
 * result through CacheService before notifying an HLocationListener. initLocation registers a
 * listener once. A fix with a province or city goes straight to checkCityParams, while a fix with
 * neither is reverse-geocoded through the Google geocoding endpoint and parsed in
 * handleGoogleFeedBack. checkCityParams asks the app server for a nearby city name.
 * handleLocationInfo stores the record, then stops updates and the pending Google request once the
 * stored record is complete. Handled responses from both endpoints are cached in CacheManager for
 * an hour and checked before a request is sent.
 */
package com.quabelor.mindate.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.quabelor.http.HttpManger;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.interfaces.HLocationListener;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.UIUtil;
import com.io.ganguo.cache.CacheManager;
import com.io.ganguo.cache.CacheTime;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AMapLocation {
    public static final String TAG = AMapLocation.class.getName();
    private static AMapLocation aMapLocation;
    /**
     * Null while updates are stopped; initLocation registers only when it is null, and deactivate
     * sets it back.
     */
    private LocationManagerProxy mAMapLocationManager;
    private Context mContext;
    /**
     * Replaced on every getInstance call, so only the most recent caller receives callbacks.
     */
    private HLocationListener hLocationListener;
    /**
     * The pending Google geocoding request, cancelled by handleLocationInfo once a complete
     * location is stored.
     */
    private HttpHandler<String> locationHandler;
    double time1 = 0, time2 = 0;
    public static final String GOOGLE_MAP_URL = "http://maps.google.com/maps/api/geocode/json?latlng="; //谷歌地图接口
    public static final String GOOGLE_MAP_URL2 = "&language=en"; //谷歌地图语言变量

    private AMapLocationListener aMapLocationListener = new AMapLocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onLocationChanged(com.amap.api.location.AMapLocation aMapLocation) {
            double latitude = aMapLocation.getLatitude();
            double longtitude = aMapLocation.getLongitude();
            String province = aMapLocation.getProvince();
            String city = aMapLocation.getCity();


            //当是国外时比如 香港
            if (StringUtils.isEmpty(province) && StringUtils.isEmpty(city)) {
                // With no province or city the coordinates are reverse-geocoded instead.
                // deactivate stops further fixes while the lookup runs, and a later doGetLocation
                // registers again.
                getGoogleLocation(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                deactivate();
            } else {
                //国内（省、市只有一个时，和谷歌的特殊城市一样用它补上另一个）
                if (StringUtils.isEmpty(province)) {
                    province = city;
                } else if (StringUtils.isEmpty(city)) {
                    city = province;
                }
                // Drops the last character of each name, so a five-character name keeps its first
                // four. By the checks above neither is empty here, so substring does not fail.
                province = province.substring(0, province.length() - 1);
                city = city.substring(0, city.length() - 1);
                String country = "中国";
                // Country is fixed to the Chinese name for China on this path.
                checkCityParams(latitude, longtitude, country, province, city);
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling and enabling a provider both report onFail with the provider name, and
            // updates keep running.
            if (hLocationListener != null) {
                hLocationListener.onFail(provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (hLocationListener != null) {
                hLocationListener.onFail(provider);
            }
        }

        // The plain android.location overload is ignored; only the AMap overload above handles
        // fixes.
        @Override
        public void onLocationChanged(Location location) {

        }
    };

    private AMapLocation(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Only the first context is kept for the life of the singleton; the listener is swapped on
     * every call.
     */
    public static AMapLocation getInstance(Context mContext, HLocationListener hLocationListener) {
        if (aMapLocation == null) {
            aMapLocation = new AMapLocation(mContext);
        }
        aMapLocation.hLocationListener = hLocationListener;
        return aMapLocation;
    }

    /**
     * Any exception from initLocation is swallowed here, so such a failure produces no callback.
     */
    public void doGetLocation() {
        try {
            // 获得当前的地址位置
            initLocation();
        } catch (Exception e) {
        }
    }

    private static boolean isOpenGPS() {
        LocationManager locationManager = (LocationManager) BaseApplication
                .getInstance().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    public void initLocation() {

        // 判断GPS是否打开
        isOpenGPS();

        // 初始化mAMapLocationManager并获得当前的地址位置
        if (mAMapLocationManager == null) {
            // Registers only when stopped, so repeated calls while active add nothing. The request
            // uses the "lbs" provider, a 60 * 1000 = 60,000 ms minimum interval and a minimum
            // distance of 10.
            mAMapLocationManager = LocationManagerProxy.getInstance(mContext);
            mAMapLocationManager.requestLocationData(
                    "lbs", 60 * 1000L, 10, aMapLocationListener);
        }

    }


    /**
     * Removes the listener and destroys the proxy. Nulling the field lets the next initLocation
     * build a new proxy, and a second call does nothing further.
     */
    public void deactivate() {
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(aMapLocationListener);
            mAMapLocationManager.destroy();
        }
        mAMapLocationManager = null;
    }

    /**
     * 谷歌地图获取定位信息
     *
     * @param latitude
     * @param longtitude
     */
    public void getGoogleLocation(final double latitude, final double longtitude) {
        time1 = System.currentTimeMillis();
        // For latitude 22.3 and longitude 114.17 the URL is GOOGLE_MAP_URL + "22.3,114.17" +
        // "&language=en", and the same string serves as the cache key.
        final String url = GOOGLE_MAP_URL + latitude + "," + longtitude + GOOGLE_MAP_URL2;

        // This class writes a cached body only after an OK status. A hit is handled with no
        // request and leaves no handler to cancel.
        if (CacheManager.getInstance().getString(url) != null) {
            handleGoogleFeedBack(url, CacheManager.getInstance().getString(url), latitude, longtitude);
        } else {
            locationHandler = HttpManger.HttpSend(mContext, HttpRequest.HttpMethod.GET, url, null, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    handleGoogleFeedBack(url, responseInfo.result, latitude, longtitude);
                }

                @Override
                public void onFailure(com.lidroid.xutils.exception.HttpException error, String msg) {
                    // On a failed request, updates are stopped, the listener gets a failure
                    // message and a toast from R.string.netword_fail is shown.
                    deactivate();
                    if (hLocationListener != null) {
                        hLocationListener.onFail("定位失败");
                    }
                    if (mContext != null) {
                        UIUtil.toast(mContext, mContext.getResources().getText(R.string.netword_fail).toString());
                    }
                }

                @Override
                public boolean onBeforeSuccess() {
                    // Returns true exactly when a context is held; mContext is set only in the
                    // constructor.
                    if (mContext != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * 处理谷歌地图返回的信息
     *
     * @param responseInfo
     */
    private void handleGoogleFeedBack(String url, String responseInfo, double latitude, double longtitude) {
        try {
            JSONObject json = new JSONObject(responseInfo);
            String status = json.getString("status");
            JSONArray resultArray;
            String country = null;
            String province = null;
            String city = null;
            if (status.equals("OK")) {
                // Only the first result's address components are read.
                resultArray = json.optJSONArray("results").getJSONObject(0).optJSONArray("address_components");
                JSONObject countryJSON = null;
                for (int i = 0; i < resultArray.length(); i++) {
                    // Each component is classed by its first type only. country fills country,
                    // administrative_area_level_1 fills province and locality fills city, and a
                    // later match overwrites an earlier one.
                    if (resultArray.getJSONObject(i).getJSONArray("types").get(0).equals("country")) {
                        countryJSON = resultArray.getJSONObject(i);
                        country = countryJSON
                                .getString("long_name");
                    } else if (resultArray.getJSONObject(i).getJSONArray("types").get(0).equals("administrative_area_level_1")) {
                        province = resultArray.getJSONObject(i)
                                .getString("long_name");
                    } else if (resultArray.getJSONObject(i).getJSONArray("types").get(0).equals("locality")) {
                        city = resultArray.getJSONObject(i)
                                .getString("long_name");
                    }
                }

                // 处理特殊城市
                if (province != null && city == null) {
                    city = province;
                } else if (province == null && city != null) {
                    province = city;
                } else if (province == null && city == null) {
                    // With neither level found, both take the country name, so a result listing
                    // only a country gives country, province and city the same value.
                    province = country;
                    city = country;
                }

                // A country component with short_name HK replaces both province and city with the
                // country name, whatever the loop found.
                if (countryJSON!=null && countryJSON.getString("short_name").equals("HK")) {
                    province = country;
                    city = country;
                }

                // Cached for an hour, and only after an "OK" status.
                CacheManager.getInstance().put(url, responseInfo, CacheTime.HOUR);
                checkCityParams(latitude, longtitude, country, province, city);

            } else {
                // A non-OK status shows a toast from R.string.location_failed and neither calls
                // the listener nor caches the body.
                if (mContext != null) {
                    UIUtil.toast(mContext, mContext.getResources().getString(R.string.location_failed));
                }
            }
        } catch (JSONException e) {
            // A malformed body is only printed, and the listener hears nothing.
            e.printStackTrace();

        }
    }


    private void checkCityParams(final double latitude, final double longtitude, final String country, final String province, final String city) {
        // The city is URL-encoded with Uri.encode, and the full URL doubles as the cache key.
        final String url = BaseService.SERVER_URL + "/user/closelyCity?city=" + Uri.encode(city);
        String responseInfo = CacheManager.getInstance().getString(url);
        // A non-empty cached body is used without a request and is not cached again.
        if (StringUtils.isNotEmpty(responseInfo)) {
          try {
              JSONObject jsonObject = new JSONObject(responseInfo);
              // Code "200" swaps the city for the server's closely value, and any other code keeps
              // the original city. Province and country always pass through unchanged.
              if (jsonObject.getString("code").equals("200")) {
                  handleLocationInfo(latitude, longtitude, country, province, jsonObject.getString("closely"));
              } else {
                  handleLocationInfo(latitude, longtitude, country, province, city);
              }
          } catch (JSONException e){
              e.printStackTrace();
          }
        } else {
            HttpManger.HttpSend(mContext, HttpRequest.HttpMethod.GET, url, null, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        if (jsonObject.getString("code").equals("200")) {
                            handleLocationInfo(latitude, longtitude, country, province, jsonObject.getString("closely"));
                        } else {
                            handleLocationInfo(latitude, longtitude, country, province, city);
                        }

                        // The body is cached only after parsing and handling succeed, so a
                        // JSONException leaves nothing cached for this URL.
                        CacheManager.getInstance().put(url, responseInfo.result, CacheTime.HOUR);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(com.lidroid.xutils.exception.HttpException error, String msg) {
                    // A failed request falls back to the original city, so the listener still gets
                    // a result.
                    handleLocationInfo(latitude, longtitude, country, province, city);


                }

                @Override
                public boolean onBeforeSuccess() {
                    if (mContext != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * 将定位的数据保存到缓存
     *
     * @param latitude
     * @param longtitude
     * @param country
     * @param province
     * @param city
     */
    private void setDataToDB(double latitude, double longtitude, String country, String province, String city) {
        MLocation locate_info = new MLocation();
        locate_info.setLatitude(latitude);
        locate_info.setLongtitude(longtitude);
        locate_info.setCity(city);
        locate_info.setProvince(province);
        locate_info.setCountry(country);
        CacheService.saveLoactionInfo(locate_info);
    }

    private void handleLocationInfo(double latitude, double longtitude, String country, String province, String city) {
        setDataToDB(latitude, longtitude, country, province, city);
        if (hLocationListener != null) {
            // The listener receives the record read back from CacheService, not the values passed
            // in.
            hLocationListener.onSuccess(CacheService.getLocationInfo());
        }
        //定位成功后 停止定位并且取消当前的Http请求
        if (CacheService.getLocationInfo().getLongtitude() != 0 && CacheService.getLocationInfo().getLatitude() != 0 && StringUtils.isNotEmpty(CacheService.getLocationInfo().getCity()) && StringUtils.isNotEmpty(CacheService.getLocationInfo().getProvince())) {
            deactivate();
            if (locationHandler != null) {
                locationHandler.cancel();
            }
        }
        time2 = System.currentTimeMillis();
    }
}
