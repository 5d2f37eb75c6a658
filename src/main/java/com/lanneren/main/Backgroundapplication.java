/*
 * Application subclass that the activities reach by casting getApplicationContext(). It gives them
 * a private preferences file and an analytics tracker, each created on first use, plus screen and
 * event reporting, a logcat writer gated by a debug flag, and one latitude/longitude pair kept in
 * static fields.
 */
package com.lanneren.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanneren.panicalarm.R;
import com.lanneren.ulity.FontsOverride;

public class Backgroundapplication extends Application {

	private Tracker mTracker;
	private SharedPreferences Prefs;
	private boolean DebugMode = false;
	/**
	 * Static, so every instance in the process shares these coordinates, and they read 0.0 until
	 * SetLocationXY is called.
	 */
	private static double Lat=0.0;
	private static double Lon=0.0;

	@Override
	public void onCreate() {
		// Set during startup, so afterwards isDebugModeOn returns true and LogCat_write writes
		// every message.
		DebugMode = true;
		FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Ubuntu-Regular.ttf");	
		super.onCreate();
	}
	
	public SharedPreferences getPrefs() {
		if(Prefs==null) {
			// Opens the file named by the app_name string resource; later calls return the cached
			// instance.
			Prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
		}
		return Prefs;
	}	

	/**
	 * Synchronized so that two threads on first use cannot each create a tracker.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			String Tracker_ID="UA-XXXXXXXX-X";
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(Tracker_ID);
		}
		return mTracker;
	}

	public void sendGA_Report_Screen(Tracker GA_Tracker,String Screen){
		// Screen names get a prefix, so "History Screen" is reported as "Image~History Screen".
		GA_Tracker.setScreenName("Image~" + Screen);
		GA_Tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void sendGA_Report(Tracker GA_Tracker,String Category,String Action){
		GA_Tracker.send(new HitBuilders.EventBuilder().setCategory(Category).setAction(Action).build());
	}	

	public boolean isDebugModeOn() {
		return DebugMode;
	}
	
	public void LogCat_write(String log){
		if(DebugMode) Log.d("PanicAlarm", log);
	}
	public void SetLocationXY(double lat,double lon){
		Lat=lat;
		Lon=lon;
	}
	public double getLocationLat(){
		return Lat;
	}	
	public double getLocationLon(){
		return Lon;
	}
}
