package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (no registry serves it; an analytics service is not rebuilt).
 * Only the members the app calls: getInstance and newTracker. Nothing is sent anywhere.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
