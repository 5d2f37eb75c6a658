/*
 * Activity with no layout that finishes in onCreate; DfuService returns it as its notification
 * target.
 */
package com.lanneren.background;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Close the activity immediately
		finish();
	}
}
