/*
 * Receiver that handles two cases in each broadcast, each in its own try, so a failure in one does
 * not skip the other. On BOOT_COMPLETED it reports a screen event through the application's
 * tracker and starts the Background service. When the intent's "msg" extra is
 * "Terminate_by_system", it schedules that same intent to be broadcast again 15 minutes later. The
 * check therefore keeps repeating for as long as that extra is present.
 */
package com.lanneren.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lanneren.main.Backgroundapplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Background_checking extends BroadcastReceiver
{
    private final String Background_packagename = "com.lanneren.background.background";

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        try
        {
            // A null action throws here and is caught, so the second block still runs.
            if(action.equals("android.intent.action.BOOT_COMPLETED")) 
            {
            	 Backgroundapplication BG_App = ((Backgroundapplication)context.getApplicationContext());
                 BG_App.sendGA_Report_Screen(BG_App.getDefaultTracker(), "Boot completed restart");
    	        Intent BackgroundService = new Intent(context, Background.class);
    	        context.startService(BackgroundService);
            }
        }
        catch(Exception e)
        {
        	
        }
        
        try
        {
        	// An intent with no extras or no "msg" throws here and is caught, so nothing is
        	// rescheduled.
        	String get_result =  (String) intent.getExtras().get("msg");
        	if(get_result.equals("Terminate_by_system"))
        	{
        		Log.d("PanicAlarm", "Fired Checking");
	        	Calendar cal = Calendar.getInstance();
	        	cal.add(Calendar.MINUTE, 15);
	            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	            Log.d("PanicAlarm","Check time waiting : " + sdf.format(cal.getTime()));
    	    	
            	// The received intent itself is wrapped, so the next firing carries the same "msg"
            	// extra and schedules itself again.
            	PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // KITKAT and later use setExact, because set may be deferred and batched on those
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
  	              am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
  	            else
                  am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        	}
        }
        catch(Exception e)
        {
        }   
    }
}
