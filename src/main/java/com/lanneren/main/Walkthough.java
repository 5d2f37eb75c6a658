/*
 * First-run walkthrough. It shows Walkthough_page1 in the fragment container, then, on API level
 * 23 and later, requests whichever of six permissions are not yet granted, all in one request
 * under code 10. SwitchFragment swaps pages without a back stack. FinishFragment stores
 * Already_Register as true in the app preferences, opens the main screen and closes this one.
 */
package com.lanneren.main;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lanneren.panicalarm.R;
import com.lanneren.startup.Walkthough_page1;

import java.util.ArrayList;

public class Walkthough extends FragmentActivity {

	/**
	 * Request code passed with the permission request; it identifies this request in the result
	 * callback.
	 */
	private final int MY_PERMISSION_CODE = 10;
	private ArrayList<String> PremissionRequestList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walkthough_main);
		Backgroundapplication app = (Backgroundapplication) getApplicationContext();
		app.sendGA_Report_Screen(app.getDefaultTracker(), "Walkthough Screen");
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
		if (fragment == null || !fragment.isInLayout()) {
			fragment = new Walkthough_page1();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.layout_fragment, fragment);
			ft.commit();
		}
		// CheckPermission fills PremissionRequestList, which RequestPermission then reads, so the
		// check must run first.
		if (CheckPermission())
			RequestPermission();
	}

	private boolean CheckPermission() {
		String[] PermissionList = {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.SYSTEM_ALERT_WINDOW,
				Manifest.permission.CALL_PHONE
		};
		// A new list is made on each check, so entries from an earlier check never carry over.
		PremissionRequestList = new ArrayList<String>();
		// Below API 23 permissions are granted at install time, so the list stays empty and no
		// request is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : PermissionList) {
				if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					PremissionRequestList.add(permission);
				}
			}
		}
		// Example: on API 23 with only CALL_PHONE and GET_ACCOUNTS ungranted, the list holds those
		// two and this returns true.
		if (PremissionRequestList.size() > 0)
			return true;
		else
			return false;
	}

	private void RequestPermission() {
		// Copies the list into the String array that requestPermissions takes, keeping the order
		// in which CheckPermission added the entries.
		String[] RequestList = new String[PremissionRequestList.size()];
		for (int i = 0; i < PremissionRequestList.size(); i++)
			RequestList[i] = PremissionRequestList.get(i);
		ActivityCompat.requestPermissions(this, RequestList, MY_PERMISSION_CODE);
	}

	public void SwitchFragment(Fragment newFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.layout_fragment, newFragment).commit();
	}

	public void FinishFragment() {
		final SharedPreferences prefs = ((Backgroundapplication) getApplicationContext()).getPrefs();
		// commit() writes synchronously, so the flag is stored before the main screen starts.
		prefs.edit().putBoolean("Already_Register", true)
				.commit();
		Intent startMain = new Intent(this, Mainscreen.class);
		startActivity(startMain);
		// Finishing removes the walkthrough, so Back from the main screen does not reopen it.
		finish();
	}
}
