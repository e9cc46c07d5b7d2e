/* Stand-in for the AMap location SDK: receives fixes with their province and city (stubs/, not the real SDK). */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
