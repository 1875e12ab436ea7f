package com.androidquery.callback;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for android-query's location callback (a location service missing from the served
 * android-query): async() answers callback(url, location, status) on the main thread with the
 * device's freshest last known location from LocationManager (any provider), or null if there
 * is none.
 */
public class LocationAjaxCallback extends AbstractAjaxCallback<Location, LocationAjaxCallback> {

	private static final String TAG = "LocationAjaxCallback";

	public LocationAjaxCallback() {
		type(Location.class);
	}

	public LocationAjaxCallback timeout(long timeout) {
		return timeout((int) timeout);
	}

	@Override
	public void async(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getAllProviders()) {
				Location loc = manager.getLastKnownLocation(provider);
				if (loc != null && (best == null || loc.getTime() > best.getTime())) {
					best = loc;
				}
			}
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission", e);
		}
		final Location location = best;
		result = location;
		status = new AjaxStatus().source(AjaxStatus.DEVICE).done();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback(getUrl(), location, status);
			}
		});
	}
}
