/*
 * Tracks the device location through Android's LocationManager and hands each accepted fix to a
 * Callback. The constructor picks the best enabled provider, registers this object for updates and
 * then seeds the stored fix from the provider's last known location. Later fixes arrive in
 * onLocationChanged and replace the stored one only when isBetterLocation accepts them.
 * runCallback fires whenever both a callback and a fix exist, so setCallback reports at once if a
 * fix is already known. close unregisters the listener.
 */
package com.elletor.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class Geolocalisation implements LocationListener {
	
	/**
	 * Two minutes in milliseconds (120000), compared against differences of Location.getTime
	 * values.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	private Callback callback;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Location location;

	private boolean verifyTime;
	
	public Geolocalisation(Context context) {
		// Defaults are a minimum update interval of 10 ms, a minimum distance of 500 metres and no
		// time checks.
		this(context, 10, 500, false);
	}
	
	public Geolocalisation(Context context, long timeInterval, float distanceInterval) {
		this(context, timeInterval, distanceInterval, false);
	}
	
	public Geolocalisation(Context context, long timeInterval, float distanceInterval, boolean verifyTime) {
		// Must run before requestLocationUpdates, because getBestProvider is what creates
		// locationManager on first use.
		String bestProvider = getBestProvider(context);

		this.verifyTime = verifyTime;
		
		locationListener = this;
		if(bestProvider != null)
			locationManager.requestLocationUpdates(bestProvider, timeInterval, distanceInterval, locationListener);
		// When no provider qualifies, no updates are requested and location stays null, so the
		// callback never fires.
		findLocalisation(context);
	}
	
	/**
	 * Criteria excludes providers that need altitude, bearing or cost; passing true restricts the
	 * choice to enabled providers, and null comes back when none fits.
	 */
	private String getBestProvider(Context context) {
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		
		if(locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.getBestProvider(criteria, true);
	}

	public void findLocalisation(Context context) {
		// Assigns the last known fix directly, bypassing isBetterLocation, so it can replace a
		// better fix or set location to null.
		String bestProvider = getBestProvider(context);
		
		if(bestProvider != null)
			location = locationManager.getLastKnownLocation(bestProvider);
		runCallback();
	}
	
	@Override
	public void onLocationChanged(Location newLocation) {
		Log.e(null, "LOCATION !");
		if (isBetterLocation(newLocation, location)) {
			location = newLocation;
			runCallback();
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	private void runCallback() {
		if(callback != null && location != null)
			callback.run(location);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
		runCallback();
	}
	
	public Location getLocation() {
		return location;
	}
	
	/**
	 * With verifyTime false, isNewer is always true and the two-minute rules are skipped. Only
	 * accuracy, in metres of radius where lower is better, and the provider decide. Example:
	 * current 20 m, new 150 m from the same provider gives a delta of 130, which is less accurate
	 * but not significantly, so the fix is accepted; at 250 m the delta is 250 > 200 and it is
	 * rejected. With verifyTime true, a fix 3 minutes newer (180000 > 120000) wins outright.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = (timeDelta > TWO_MINUTES),
				isSignificantlyOlder = (timeDelta < -TWO_MINUTES),
				isNewer = verifyTime ? (timeDelta > 0) : true;
		
		if(verifyTime) {
			if (isSignificantlyNewer)
			    return true;
			else if (isSignificantlyOlder)
				return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		// The cast truncates, so an accuracy difference below one metre counts as equal.
		boolean isLessAccurate = (accuracyDelta > 0),
				isMoreAccurate = (accuracyDelta < 0),
				isSignificantlyLessAccurate = (accuracyDelta > 200);

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider()); 

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate)
			return true;
		else if (isNewer && !isLessAccurate)
			return true;
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
			return true;

		// Reached by fixes that are less accurate and either older or from a different provider.
		return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Null-tolerant comparison: two null providers count as the same.
		if (provider1 == null)
			return provider2 == null;
		return provider1.equals(provider2);
	}
	
	public void close() {
		// After this, location changes only through findLocalisation.
		locationManager.removeUpdates(locationListener);
	}
}
