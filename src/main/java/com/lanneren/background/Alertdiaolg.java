/*
 * Alarm screen that wakes the device, shows itself over the lock screen and plays a looping alarm
 * sound until it is stopped. onCreate takes the wake lock, drops the keyguard and registers a
 * receiver for the STOP_ALARM broadcast. It then inflates the layout and starts the sound. A tap
 * on the stop view or that broadcast sends a stop request to the Background service, silences the
 * sound and finishes. onDestroy then unregisters the receiver, restores the keyguard, releases the
 * wake lock and stops the sound again. AlertSound stores true or false under
 * "Panic_Alarm_Dialog_On" in shared preferences on every call.
 */
package com.lanneren.background;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Mainscreen;
import com.lanneren.panicalarm.R;

public class Alertdiaolg extends Activity
{	private TextView tv_alertstop;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager keyguardManager;
	private KeyguardManager.KeyguardLock keyguardLock;
	private MediaPlayer player;
    private SharedPreferences prefs;
	/**
	 * Music stream volume read when the sound starts and written back when it stops; it is 0 until
	 * AlertSound(true) has run.
	 */
	private int currentVolume;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
	    // prefs must be set before AlertSound runs, since its first step writes the dialog flag.
	    prefs = ((Backgroundapplication) getApplicationContext()).getPrefs();
		wakeDevice();
		// Registered once per onCreate and unregistered in onDestroy. The two must stay paired,
		// because unregistering a receiver that is not registered throws IllegalArgumentException.
		BroadcastRegister();
		setContentView(R.layout.activity_alert);
		tv_alertstop = (TextView) findViewById(R.id.main_dialog_ok);
		tv_alertstop.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	Intent StopSound = new Intent(Alertdiaolg.this, Background.class);
                StopSound.putExtra("Stop_SOS_Sound", true);
                // The tap path also sends Stop_TEST_SOS_Sound as false, which the broadcast path
                // below does not send.
                StopSound.putExtra("Stop_TEST_SOS_Sound", false);
                startService(StopSound);
		    	// The sound is stopped before finish. onDestroy calls AlertSound(false) again, and
		    	// anything that second call throws is caught inside AlertSound.
		    	AlertSound(false);
		        finish();
		    }
		});
		// Started last, after the layout and the stop listener exist.
		AlertSound(true);
	}
    
	private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanneren.sos.watch.STOP_ALARM");
        return intentFilter;
    }
	
	private void BroadcastRegister()
	{
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}
	
	private void BroadcastUnRegister()
	{
		unregisterReceiver(mGattUpdateReceiver);
	}
	    
	/**
     * Stops the alarm sound and closes the dialog when a stop request is broadcast.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() 
    {
		@Override
        public void onReceive (final Context context, Intent intent) 
        {
            final String action = intent.getAction();
            // Only this action is registered. Calling equals on the literal means a null action
            // simply fails the check.
            if ("com.lanneren.sos.watch.STOP_ALARM".equals(action)) 
            {
                Intent StopSound = new Intent(Alertdiaolg.this, Background.class);
                StopSound.putExtra("Stop_SOS_Sound", true);
                startService(StopSound);
            	AlertSound(false);
            	finish();
            }
        }
    };
    
	public void wakeDevice()
	{
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; without it the lock
	    // would only keep an already lit screen on.
	    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
	    try
	    {
	    	// Held until the dialog is destroyed.
	    	wakeLock.acquire();
	    }
	    catch(Exception e)
	    {
	    	
	    }
	    // Drops the keyguard (re-enabled in onDestroy) and adds window flags so the alarm shows on
	    // a locked device and keeps the screen on.
	    keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
	    keyguardLock = keyguardManager.newKeyguardLock("Paging");
	    Log.d("DebugMessage", "Once");
    	keyguardLock.disableKeyguard();
	    	
	    // wakeDevice is called from onCreate on the UI thread, so this runnable runs at once,
	    // before setContentView.
	    runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
	        			           | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	        			           | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
	        			           | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        }
	    });
    }
	
    @Override
    public void onDestroy() 
    {
        BroadcastUnRegister();
        // keyguardLock and wakeLock are created in wakeDevice during onCreate, so they are
        // non-null here.
        keyguardLock.reenableKeyguard();
        // acquire may have failed into the empty catch, and releasing a lock that is not held
        // throws.
        if (wakeLock.isHeld())
        	wakeLock.release();
    	Log.d("PA_Debug", "Alert Destroy");
        AlertSound(false);
        super.onDestroy();
    }
    
	@SuppressWarnings("deprecation")
	private void AlertSound(boolean play)
	{
		// commit writes synchronously, so the flag is stored before the sound changes.
		prefs.edit().putBoolean("Panic_Alarm_Dialog_On", play).commit();
		try
		{
			// The player is built on the first call only and is reused by later calls.
			if(player == null)
			{
			    String ring_type = "sound/ring.mp3";
			    // The DEBUG_PHONE_CALL_SOS_ID bit of Mainscreen.debug_option picks ring2.mp3 only
			    // when the stored alarm ID is 5. The default 256 never matches, so a missing ID
			    // keeps ring.mp3.
			    if((Mainscreen.debug_option & Mainscreen.DEBUG_PHONE_CALL_SOS_ID) == Mainscreen.DEBUG_PHONE_CALL_SOS_ID)
			    {
			    	if(prefs.getInt("SOS Alarm ID", 256) == 5)
			    	    ring_type = "sound/ring2.mp3";
			    }
			    AssetFileDescriptor afd = getAssets().openFd(ring_type);
			    player = new MediaPlayer();
			    // The offset and length are needed because an asset descriptor points at a slice
			    // of the packaged file, not at a standalone file.
			    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			    afd.close();
			}
		    AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
    		if (player != null)
    		{
    		    if (play)
    		    {
    		    	// Saved before any change so that the stop branch can restore it.
    		    	currentVolume = am.getStreamVolume (AudioManager.STREAM_MUSIC);
    		    	int max = am.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
    		    	am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		    	am.setMode(AudioManager.MODE_IN_CALL);
    		        am.setSpeakerphoneOn(true);
    		    	
    		    	// With "Default Volume" true, the current level is written back unchanged;
    		    	// with false, the default, music is raised to its maximum.
    		    	if(prefs.getBoolean("Default Volume", false))
    		        	am.setStreamVolume (AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    		        else
    		        	am.setStreamVolume (AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

    		     	player.setLooping(true);
 		            // prepare is synchronous, so start can follow directly. Looping keeps the
 		            // sound going until the stop branch runs.
 		            player.prepare();
    		        player.start();
    		    }
    		    else 
    		    {
    		    	am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		    	am.setMode(AudioManager.MODE_NORMAL);
    		        // Puts back the volume that was saved when the sound started.
    		        am.setStreamVolume (AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
 		     	    player.stop();
  		            player.release();
    		    }
    		}
		}
		catch(Exception e)
		{
			
		}
	}
}
