/*
 * Gets one position per start call for a BaseActivity. It uses the newest cached fix at once when
 * it can; otherwise every enabled provider streams updates into the shared _fix while a worker
 * thread polls the caches until _fix is set or twenty seconds pass. The worker then unregisters
 * the listener and delivers the fix or the failure message.
 */
package com.renvanix.immogeoma.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.activities.BaseActivity;

/**
 * Wraps Android's LocationManager for a screen: it finds the device's position and hands it to
 * the screen's updateLocation, or tells updateLocationFailed why it could not. Both callbacks run
 * on a background thread.
 */
public class VCLocationManager implements LocationListener {

	/**
	 * How long a search for a new fix may last, in milliseconds.
	 */
	private static final long FIX_TIMEOUT = 20000;
	/**
	 * Pause between polls in milliseconds, so a full timeout makes about 100 polls (20000 / 200).
	 */
	private static final long POLL_INTERVAL = 200;

	private final BaseActivity _activity;
	private final LocationManager _locationManager;
	/**
	 * Set from main-looper callbacks and from the worker, and read by the worker's loop; volatile
	 * so the loop sees a callback's write.
	 */
	private volatile Location _fix;

	public VCLocationManager(BaseActivity activity) {
		_activity = activity;
		_locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * @return Whether the GPS or the network provider is on.
	 */
	public boolean isEnabled() {
		return _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * @return The newest position any enabled provider knows, or null.
	 */
	public Location getLastKnownLocation() {
		Location best = null;
		// Only enabled providers count, and the cached fix with the largest time wins.
		for (String provider : _locationManager.getProviders(true)) {
			final Location l = _locationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	/**
	 * Looks for the position and reports it to the screen.
	 * 
	 * @param fresh
	 *            Whether to wait for a new fix instead of taking the last known one.
	 */
	public void start(final boolean fresh) {
		if (!isEnabled()) {
			report(null);
			return;
		}
		_fix = fresh ? null : getLastKnownLocation();
		if (_fix != null) {
			report(_fix);
			return;
		}
		final long since = System.currentTimeMillis();
		for (String provider : _locationManager.getProviders(true)) {
			// Zero minimum time and distance ask for every update; the main looper carries the
			// callbacks, so the caller's thread needs no looper of its own.
			_locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A provider may also learn the position without calling back, so its last known
				// fix counts once it is newer than this search.
				while (_fix == null && System.currentTimeMillis() - since < FIX_TIMEOUT) {
					final Location last = getLastKnownLocation();
					// Without fresh any cached fix counts; with it, a fix stamped before the
					// search began is ignored.
					if (last != null && (!fresh || last.getTime() >= since)) {
						_fix = last;
					}
					try {
						Thread.sleep(POLL_INTERVAL);
					}
					catch (InterruptedException e) {
						break;
					}
				}
				// Reached on timeout, on a found fix and on interrupt, so no provider keeps
				// calling back after the search.
				_locationManager.removeUpdates(VCLocationManager.this);
				deliver(_fix);
			}
		}).start();
	}

	private void report(final Location location) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(location);
			}
		}).start();
	}

	private void deliver(Location location) {
		if (location != null) {
			_activity.updateLocation(location);
		}
		else {
			// Disabled providers and a timeout both end here with the same message.
			_activity.updateLocationFailed(_activity.getString(R.string.unavailableLocation));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		_fix = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
