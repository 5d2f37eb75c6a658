/*
 * Hosts the testing-flow pages in a single fragment container. onCreate reports the screen to
 * analytics, loads the preferences and shows Testflow_page1 unless the container holds a fragment
 * declared in the layout. SwitchFragment replaces the current page, and FinishFragment leaves for
 * the main screen. Resume and pause send GPS enable or disable broadcasts according to the stored
 * "GPS Enable" preference.
 */
package com.lanneren.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lanneren.panicalarm.R;
import com.lanneren.testing.Testflow_page1;

public class Testingflow extends FragmentActivity {
	private SharedPreferences prefs;
	private boolean skip_gps_control = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_testingflow_main);
		Backgroundapplication app=(Backgroundapplication)getApplicationContext();
		app.sendGA_Report_Screen(app.getDefaultTracker(), "Testing Flow Screen");
		// Prefs must be set before the enable_gps call below, which reads them; onResume calls
		// enable_gps again, so at launch the enable broadcast can be sent twice.
		prefs = app.getPrefs();		
		enable_gps();
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
		// A fragment inflated from the layout is kept; otherwise, including when the container is
		// empty, page 1 is put in place with replace.
		if (fragment == null || !fragment.isInLayout()) {
			fragment = new Testflow_page1();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.layout_fragment, fragment);
			ft.commit();
		}
	}
	
	public void SwitchFragment(Fragment newFragment){
		FragmentManager fragmentManager = getSupportFragmentManager();
		// No back-stack entry is added, so Back leaves the activity instead of returning to the
		// previous page.
		fragmentManager.beginTransaction().replace(R.id.layout_fragment, newFragment).commit();
	}
	
	public void FinishFragment(){
		Intent startMain = new Intent(this, Mainscreen.class);
		startActivity(startMain);
		// Finishing removes this activity from the task, so Back from the main screen does not
		// return to the test flow.
		finish();
	}

	@Override
	protected void onPause() {
		disable_gps();
		super.onPause();
	}

	@Override
	protected void onResume() {
		enable_gps();
		super.onResume();
	}
	
	/**
	 * Broadcasts enable only when "GPS Enable" is false, the default when the key is unset; a set
	 * skip flag cancels one call and is then cleared.
	 */
	public void enable_gps() {
		if (skip_gps_control) {
			skip_gps_control = false;
			return;
		}
		Boolean gps_enable = prefs.getBoolean("GPS Enable", false);
		if (!gps_enable) {
			Intent BroadData = new Intent("com.panic.alarm.sos.enable");
			this.sendBroadcast(BroadData);
		}
	}

	/**
	 * Broadcasts disable only when the preference is true, with the same one-shot skip rule as
	 * enable_gps.
	 */
	public void disable_gps() {
		if (skip_gps_control) {
			skip_gps_control = false;
			return;
		}
		Boolean gps_enable = prefs.getBoolean("GPS Enable", false);
		if (gps_enable) {
			Intent BroadData = new Intent("com.panic.alarm.sos.disable");
			this.sendBroadcast(BroadData);
		}
	}	
}
