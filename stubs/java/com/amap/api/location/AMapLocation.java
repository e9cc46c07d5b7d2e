/* Stand-in for the AMap location SDK: a fix with its province and city (stubs/, not the real SDK). */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final String province;
    private final String city;

    /** province and city are empty when unknown or outside mainland China. */
    public AMapLocation(Location location, String province, String city) {
        super(location);
        this.province = province;
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
