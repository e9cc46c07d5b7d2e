package com.quabelor.mindate.custom;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Holds one latitude/longitude pair. Last-known fixes and listener updates fill it in. Both values
 * stay 0 until a fix arrives.
 */
public class MyLocation
{
	private LocationManager locationManager;
	private Location currentLocation;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private double latitude=0;
	private double longitude=0;
	
	public double getMyLatitude() {
		return latitude;
	}

	public double getMyLongitude() {
		return longitude;
	}

	// One listener per provider: asking again replaces its request instead of adding a listener.
	private LocationListener gpsListener=new MyLocationListner();
	private LocationListener networkListner=new MyLocationListner();
	
	public MyLocation(LocationManager locationManager) {
		this.locationManager = locationManager;
	}
	
	/**
	 * Prefers gps when it is enabled and falls back to network otherwise. Each call registers that
	 * provider's listener again (1000 ms, 20 m) and seeds the coordinates from that provider's last
	 * known fix, if there is one.
	 */
	public void getLocation()
	{
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000  , 20 , gpsListener);
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(location!=null) { latitude=location.getLatitude(); longitude = location.getLongitude(); }
		}
		else
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000  , 20 , networkListner);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(location!=null) { latitude=location.getLatitude(); longitude = location.getLongitude(); }
		}
	}
	
    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean betterLocation = false;
    	if (currentBestLocation == null) {
            // A new location is always better than no location
            betterLocation = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // TWO_MINUTES is 120000 ms. A timeDelta of 150000 counts as significantly newer, and
            // -150000 as significantly older.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;
            
            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                betterLocation = true;
            // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
            	betterLocation = false;
            }
            else
            {
	            // Check whether the new location fix is more or less accurate
	            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	            boolean isLessAccurate = accuracyDelta > 0;
	            boolean isMoreAccurate = accuracyDelta < 0;
	            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	
	            // Check if the old and new location are from the same provider
	            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
	
	            // Determine location quality using a combination of timeliness and accuracy
	            if (isMoreAccurate) {
	                betterLocation = true;
	            } else if (isNewer && !isLessAccurate) {
	                betterLocation = true;
	            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	                betterLocation = true;
	            }
            }
        }
        return betterLocation;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
	
	
	
	/**
	 * The first fix is always taken. Later fixes replace it only when isBetterLocation accepts
	 * them.
	 */
	private class MyLocationListner implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (currentLocation != null)
            {
                if (isBetterLocation(location, currentLocation))
                {
                    currentLocation = location;
                    showLocation(location);
                }
            }
            else
            {
                currentLocation = location;
                showLocation(location);
            }
            // Network fixes are only needed once
            if (LocationManager.NETWORK_PROVIDER.equals( location.getProvider()))
            {
            	locationManager.removeUpdates(this);
            }

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			
		}
		
		@Override
		public void onProviderDisabled(String provider)
		{
			
		}
		
	}
	private void showLocation(Location location)
	{
		latitude=location.getLatitude();
		longitude=location.getLongitude();
		
	}

	/**
	 * Network updates come with no time or distance limit, and gps updates at most every 5000 ms
	 * with no distance limit. The listeners are the fields' own, so a repeated call replaces their
	 * requests.
	 */
	public void registerLocationListener()
	{
		locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, networkListner);
		
		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,  5000,  0,  gpsListener);
	}
	
}
