/* Stand-in for the AMap location SDK: fixes from the gps and network providers of LocationManager, named by Geocoder (stubs/, not the real SDK). */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {

    /** Names the fixes; when null, a Geocoder of the context is made (a test may set its own). */
    public static Geocoder geocoder;

    private final Context context;
    private final LocationManager manager;
    private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * Whatever the provider name (the app passes "lbs"), listens to the gps and network providers on the main
     * looper; the newest last known fix of the two is delivered first.
     */
    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        removeUpdates(listener);
        final LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(toAMapLocation(location));
            }

            @Override
            public void onStatusChanged(String name, int status, Bundle extras) {
                listener.onStatusChanged(name, status, extras);
            }

            @Override
            public void onProviderEnabled(String name) {
                listener.onProviderEnabled(name);
            }

            @Override
            public void onProviderDisabled(String name) {
                listener.onProviderDisabled(name);
            }
        };
        listeners.put(listener, forward);
        Location last = null;
        for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(name)) {
                // minTime goes to LocationManager unchanged, while AMap takes -1 as a request for
                // a single fix; this stub has no such case.
                manager.requestLocationUpdates(name, minTime, minDistance, forward, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(name);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
        }
        if (last != null) {
            final Location fix = last;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listeners.get(listener) == forward) {
                    forward.onLocationChanged(fix);
                }
            });
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            manager.removeUpdates(forward);
        }
    }

    public void destroy() {
        for (LocationListener forward : listeners.values()) {
            manager.removeUpdates(forward);
        }
        listeners.clear();
    }

    /**
     * Like AMap, names (Chinese, with their 省/市 suffix) only fixes in mainland China; elsewhere, or when the
     * Geocoder has no answer, province and city are empty.
     */
    private AMapLocation toAMapLocation(Location location) {
        String province = "";
        String city = "";
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = (geocoder != null ? geocoder : new Geocoder(context, Locale.SIMPLIFIED_CHINESE))
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty() && "CN".equals(found.get(0).getCountryCode())) {
                    String admin = found.get(0).getAdminArea();
                    String locality = found.get(0).getLocality();
                    province = admin != null ? admin : locality != null ? locality : "";
                    city = locality != null ? locality : province;
                }
            } catch (IOException e) {
                // no answer: the names stay empty
            }
        }
        return new AMapLocation(location, province, city);
    }
}
