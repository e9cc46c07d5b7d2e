package com.quabelor.mindate.Location;

/**
 * 定位--百度的一些配置信息
 */
public class BaiDuLocationSetting {
    //返回的定位结果坐标系
    public static final String CoorType = "gcj02";

    //发起连续定位请求的间隔（毫秒）
    public static final int ScanSpan = 10000;

    //是否需要地址信息
    public static final boolean isAddressNeed = true;

    //是否使用gps
    public static final boolean isOpenGPS= true;

    //超出多少毫秒返回为有效请求
    public static final int TimeOut = 10000;
}
