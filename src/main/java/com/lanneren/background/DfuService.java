package com.lanneren.background;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service. Its only customization is the activity its notification opens.
 */
public class DfuService extends DfuBaseService
{
	@Override
	protected Class<? extends Activity> getNotificationTarget() 
	{
		// The notification opens an activity that closes itself immediately.
		return NotificationActivity.class;
	}
}
