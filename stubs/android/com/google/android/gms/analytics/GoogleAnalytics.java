/*
 * Stand-in for Google Analytics (Play services), which no registry here serves. It hands out
 * trackers that record what they are given; nothing goes to the network.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * The configuration resource names the tracker; its id stands for it here.
	 */
	public Tracker newTracker(int configResId) {
		// Unlike the library, no tracker settings are loaded from the resource.
		return new Tracker(String.valueOf(configResId));
	}
}
