/*
 * Runs the main screen, which shows three panels: whether the alarm setup is ready, the paired
 * device's battery, and the remaining alert quota. Each panel is computed from shared preferences
 * that the Background service and other screens write. onCreate reads a debug bitmask from a text
 * file on external storage, applies defaults and registers a receiver whose four actions redraw
 * the panels. onResume redirects or starts the service and then refreshes everything, and onPause
 * and onResume send GPS broadcasts and write the scan mode. Each panel keeps an int state that its
 * click handlers change before calling the panel's Refresh method, which turns that state and the
 * stored values into view visibility.
 */
package com.lanneren.main;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanneren.background.Alertdiaolg;
import com.lanneren.background.Background;
import com.lanneren.panicalarm.R;
import com.lanneren.ulity.Cs_button;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CheckingAllCondition rewrites the checking_ flags every time it runs, so RefreshStatusLayout
 * reads the flags from the most recent call. View fields are looked up once in the Init methods
 * and must be assigned before any Refresh method or click handler uses them.
 */
public class Mainscreen extends Activity {
	
	private TextView tv_status_status;
	private TextView tv_status_how;
	private TextView tv_status_conclude;
	private TextView tv_battery_level;
	private TextView tv_battery_lastcheck;
	private ImageView img_battery_level;
	private TextView tv_battery_replace;
	
	private TextView but_email;
	private EditText et_key1;
	private EditText et_key2;
	private EditText et_key3;
	private EditText et_name;
	private EditText et_phone;
	private EditText et_email;
	
	private SharedPreferences prefs;
	/**
	 * The Setting and History buttons set this flag just before they open another activity. The
	 * next enable_gps or disable_gps call clears it and sends no broadcast. In practice that call
	 * is the disable_gps in onPause, so leaving for those screens keeps GPS as it is, and the
	 * enable_gps on return runs normally.
	 */
	private boolean skip_gps_control = false;
	private Timer WakeUpTimer;
	private int WakeUpCount = 0;
	static public int system_option = 0;
	/**
	 * A static bitmask of the DEBUG_ flags below. check_init_file sets it from a file, onCreate
	 * may OR in DEBUG_LOGGING, and WriteDownBLE and ask_system_option read it. Because it is
	 * static, its value lasts for the life of the process, across activity instances.
	 */
	static public int debug_option = 0;

	/**
	 * Each flag is a separate bit, so code tests a flag with AND against debug_option. For
	 * example, a file value of 48 is 0x30, which turns on both DEBUG_OPTION_DISPLAY (0x10) and
	 * DEBUG_LOGGING (0x20).
	 */
	static public final int DEBUG_PHONE_CALL_TEST = 0x01;
	static public final int DEBUG_PHONE_CALL_SKIP_TX = 0x02;
	static public final int DEBUG_PHONE_CALL_SOS_ID = 0x04;
	static public final int DEBUG_WAKELOCK_DISABLE = 0x08;
	static public final int DEBUG_OPTION_DISPLAY = 0x10;
	static public final int DEBUG_LOGGING = 0x20;
	static public final int DEBUG_TOAST_DISPLAY = 0x40;
	static public final int DEBUG_BLE_SCAN = 0x80;

	
	/**
	 * One row and one separator line for each possible problem. RefreshStatusLayout shows a pair
	 * only in the check-list state, and only when the matching checking_ flag is true.
	 */
	private LinearLayout layout_check_not_connected;
	private LinearLayout layout_check_bluetooth;
	private LinearLayout layout_check_location;
	private LinearLayout layout_check_app;
	private LinearLayout layout_check_battery;
	private LinearLayout layout_check_wifi;
	private LinearLayout layout_check_quota;
	private LinearLayout layout_check_contact;
	private View line_check_bluetooth;
	private View line_check_location;
	private View line_check_app;	
	private View line_check_battery;
	private View line_check_wifi;
	private View line_check_quota;	
	private View line_check_contact;	
	private TextView tv_quota_test;	
		
	
	private TextView tv_quota_buy_link;
	
	/**
	 * The two scroll buttons for battery and quota scroll this view by the on-screen y position of
	 * their target view.
	 */
	private ScrollView Display_Scroll;
	private Cs_button but_check_bluetooth;
	private Cs_button but_check_location;
	private Cs_button but_check_app;
	private Cs_button but_check_battery;
	private Cs_button but_check_wifi;
	private Cs_button but_check_quota;
	private Cs_button but_check_contact;
	
	
	
	private RelativeLayout layout_quota_info;
	private RelativeLayout layout_quota_zero;
	private RelativeLayout layout_status_how;
	private RelativeLayout layout_status_info;
	private RelativeLayout layout_status_check;
	private RelativeLayout layout_battery_info;
	private LinearLayout layout_battery_replace;
	
	private Cs_button but_setting;
	private Cs_button but_history;
	private Cs_button but_battery_info;
	private Cs_button but_quota_info;
	private Cs_button but_status_info;
	
	private TextView tv_quota_more;
	private TextView tv_contact_email;
	private TextView tv_contact_us_email;
	private Cs_button img_quota_more;
	private Cs_button img_status_more;
	private Cs_button img_status_less;
	private Cs_button img_battery_more;
	private RelativeLayout img_battery_more_button;
	private Cs_button img_quota_less;
	private Cs_button img_battery_less;
	private RelativeLayout img_quota_less_button;
	private RelativeLayout img_quota_more_button;
	private RelativeLayout img_status_more_button;
	private RelativeLayout img_status_less_button;
	private RelativeLayout img_battery_less_button;
	
	private TextView tv_quota_conclude;
	private TextView tv_battery_conclude;
	
	private TextView tv_quota_value;
	private TextView tv_quota_limit;
	private ImageView img_quota_value;
	private ImageView img_quota_update;
	
	/**
	 * Static, and assigned in InitComp. The static get_ and set_system_SharedPreferences helpers
	 * use it, so they work only after some Mainscreen has run onCreate in this process.
	 */
	private static Backgroundapplication app;
	
	/**
	 * Each flag is true when its check found a problem, such as Bluetooth off or no contact set.
	 * CheckingAllCondition resets all seven to false before it recomputes them.
	 */
	private boolean checking_bluetooth = false;
	private boolean checking_location = false;
	private boolean checking_app = false;
	private boolean checking_battery = false;
	private boolean checking_wifi = false;
	private boolean checking_quota = false;
	private boolean checking_contact = false;
	/**
	 * Raw enabled states of the GPS provider and the network provider. They are kept only to
	 * derive checking_location.
	 */
	private boolean checking_gps = false;
	private boolean checking_network = false;
	
	/**
	 * Status panel state: 0 is collapsed, 1 shows the info text with a cross icon, and 2 shows the
	 * list of failed checks. RefreshStatusLayout drops 2 back to 0 when no check fails.
	 */
	private int State_Status = 0;	
	/**
	 * Battery panel state: 0 is normal, 1 shows the info text, 2 is low battery with the replace
	 * hint collapsed, and 3 is the replace instructions expanded. RefreshBatteryLayout moves
	 * between 0, 2 and 3 according to the level it reads.
	 */
	private int State_Battery = 0;	
	/**
	 * When true, RefreshQuotaLayout clears it and makes the name, phone and email boxes focusable
	 * again.
	 */
	private boolean editbox_lost_focus = false; 
	/**
	 * Quota panel state: 0 is normal, 1 shows the info text, 2 shows the red "more" hint, and 3
	 * shows the zero-quota panel with the key entry boxes.
	 */
	private int State_Quota = 0;	
	
	/**
	 * Shown while a quota update is running. Whichever comes first, a quota broadcast or the
	 * 30-second ConnectTimer, cancels it.
	 */
	private ProgressDialog ConnectingDialog;
	/**
	 * One timer per update request. A new request cancels the previous timer before making its
	 * own, and onDestroy cancels the last one.
	 */
	private Timer ConnectTimer;
	
	/**
	 * A partial wake lock that keeps the CPU running while the screen is paused, if the
	 * Wake_Lock_Enable preference allows it. It is released in onDestroy or on a pause with the
	 * preference off.
	 */
	PowerManager.WakeLock wake_lock;
	PowerManager  power_manager;
	
	/**
	 * Request code passed to requestPermissions to tag this screen's permission request.
	 */
	private final int MY_PERMISSION_CODE = 10; 

	/**
	 * Filled by CheckPermission with the permissions not yet granted, then read by
	 * RequestPermission. It must be filled first.
	 */
	private ArrayList<String> PremissionRequestList;
	
	/**
	 * Formats the battery's last-read time as month/day hour:minute with no year or seconds.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout must be inflated first, because InitComp looks up every view by id and would
		// get null references otherwise.
		setContentView(R.layout.activity_main);
		
		Log.d("test","start app");
		
		InitComp();
		
		// Forcing "GPS Enable" to false means the enable_gps call in the first onResume always
		// sends the enable broadcast.
		prefs.edit().putBoolean("GPS Enable", false).commit();
		
		// CheckPermission returns true when at least one permission is missing, so the request is
		// made only in that case.
		if (CheckPermission()) {
			
			RequestPermission();
			
		}	
		
		// Wake Up Lock
		power_manager=(PowerManager)getSystemService(Context.POWER_SERVICE);
		// The tag string only labels the lock. PARTIAL_WAKE_LOCK keeps the CPU on but lets the
		// screen turn off.
		wake_lock = power_manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "satish");		
		// Acquired on each pause; one release frees it.
		wake_lock.setReferenceCounted(false);
	
		Background.start_from_mainscreen = true;
		
		// Support for system setting
		check_init_file();
		
		Log.d("test","Pass Init");
		Log.d("test","debug_option; "+debug_option);
		
		// Without the display bit, five settings are reset to fixed values on every start. Changes
		// a user makes to them therefore last across launches only when DEBUG_OPTION_DISPLAY is
		// set in the init file.
		if ((debug_option & DEBUG_OPTION_DISPLAY) == 0) {
		
			prefs.edit().putBoolean("Wake_Lock_Enable", true).commit();
			prefs.edit().putBoolean("Default Volume", false).commit();
			prefs.edit().putBoolean("Enable Logging", false).commit();
			prefs.edit().putInt("Select_Scan_Rate", 3).commit();
			prefs.edit().putInt("Select_Batt_Level", 0).commit();
			
			prefs.edit().putString("Override Firmware", "").commit();
		}

		// With the display bit off, the block above has just set "Enable Logging" to false, so in
		// that case file logging can come only from DEBUG_LOGGING in the init file, for example a
		// value of 32.
		if (prefs.getBoolean("Enable Logging", false)) {
			debug_option |= DEBUG_LOGGING; 
		}
	
		// The hourly logging timer runs only in debug display mode.
		if ((debug_option & DEBUG_OPTION_DISPLAY) != 0) {
			wake_up_timer();
		}
			
		Log.d("test","Default: "+prefs.getBoolean("Wake_Lock_Enable", true)+","+prefs.getBoolean("Default Volume", false)+","
			+prefs.getInt("Select_Scan_Rate", 3));		
		
		// Resets the firmware update mode to 0 each time the screen is created.
		prefs.edit().putInt("Firmware_Update_Mode", 0).commit();
		
		// The line goes to logcat every time, and to the log file only when DEBUG_LOGGING is set.
		WriteDownBLE("PanicAlarm Start");
		
		Log.d("PanicAlarm","Register Receiver");
		// Registered here and unregistered in onDestroy, so the panels stay in step with the
		// service for the whole life of the activity, including while it is paused.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		
		Log.d("PanicAlarm","Init finished");
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Schedules a repeating job on the Timer's own background thread. The first run is immediate
	 * (delay 0), and later runs come every 3,600,000 ms, which is one hour.
	 */
	private void wake_up_timer() {
		
		WakeUpTimer = new Timer();
		
		WakeUpTimer.schedule(new TimerTask() {
			@Override
	        public void run() {
				
				// The count is only added to the log text so each wake-up can be told apart in the
				// log file.
				WakeUpCount++;
				
				WriteDownBLE("Wake up: "+WakeUpCount);
				
				// Each run asks the Background service for a device logging check through the
				// Check_Deivce_Logging extra, the same request the quota update button sends.
				Intent BackgroundService = new Intent(Mainscreen.this, Background.class);
				BackgroundService.putExtra("Check_Deivce_Logging", true);
				startService(BackgroundService);					
	        }	
		}, 0, 3600000);
		
		
	}
	
	/**
	 * Reads sos_ini.txt at the root of external storage and takes its first three characters as a
	 * decimal number for debug_option. For example, a file starting with "096" gives 96, which is
	 * 0x60, or DEBUG_LOGGING plus DEBUG_TOAST_DISPLAY. If the file is missing, the option is 0. A
	 * file shorter than three characters or not starting with digits throws, the empty catch
	 * swallows the exception, and debug_option keeps its previous static value.
	 */
	public void check_init_file(){
	    //check file
	    String path =Environment.getExternalStorageDirectory().getPath();
	    File file = new File(path+"/sos_ini.txt");
	    String s = null;
	    Log.d("test","read init: " + file.toString());
	    String aDataRow = "";
	    StringBuilder aBuffer = new StringBuilder();    

	    try {
	        if(file.exists()){
	            Log.d("test","File exit!");
	            FileInputStream fIn = new FileInputStream(file);
	            // The lines are read as UTF-8 and joined with '\n'. Only the first three
	            // characters of the result matter.
	            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));               
	            while ((aDataRow = myReader.readLine()) != null) {  
	                aBuffer.append(aDataRow).append('\n');
	            }
	            myReader.close();   
	                s= aBuffer.toString();
	                Log.d("test","s: " +s);

	                // parseInt takes exactly three characters, so values range from 0 to 999. Only
	                // the low eight bits match defined flags.
	                debug_option = Integer.parseInt(s.substring(0, 3));

	        }else{
	                Log.d("test","File not exit!");

	               debug_option = 0;
	        }
	    } catch (Exception e) {
	    }
	}
	
	@Override
	protected void onDestroy() {
		
		// Pairs with the registerReceiver in onCreate. Unregistering twice, or without registering
		// first, would throw.
		unregisterReceiver(mGattUpdateReceiver);
		
		// isHeld guards the release, because releasing a lock that is not held throws.
		if (wake_lock.isHeld()) {
			wake_lock.release();
		}
		
		if (ConnectTimer != null) {
			ConnectTimer.cancel();
		}
		
		// Clean Panic Dialog On Flag during the running of the app
		if (prefs.getBoolean("Panic_Alarm_Dialog_On",false)) {
			// Only when the panic dialog flag is set does this send the stop-alarm broadcast.
			Log.d("PA_Debug","Stop App Alarm Sound!");
			Intent Alarmintent = new Intent ("com.lanneren.sos.watch.STOP_ALARM");
			sendBroadcast(Alarmintent);
		}

		// The flag is cleared in every case, so a new activity instance does not find a stale
		// "dialog on" state.
		prefs.edit().putBoolean("Panic_Alarm_Dialog_On",false).commit();
				
		super.onDestroy();
		
	}	
	
	/**
	 * Static access to the application's preferences through app. It commits right away, and the
	 * caller sees the value on the next read.
	 */
	static public void set_system_SharedPreferences ( String key,int value ) {
		
		app.getPrefs().edit().putInt(key, value).commit();
				
	}
	
	/**
	 * Returns the stored int for key, or the given default when the key is absent.
	 */
	static public int get_system_SharedPreferences ( String key,int value ) {
		
		return app.getPrefs().getInt(key, value);
				
	}	
	
	/**
	 * Maps the toast bit of debug_option to 1 or 0. For example, 0x60 gives 1 and 0x20 gives 0.
	 */
	static public int ask_system_option() {
		if ((debug_option & DEBUG_TOAST_DISPLAY) == DEBUG_TOAST_DISPLAY){
			return 1;
		}else {
			return 0;
		}
	}
	
	/**
	 * Appends one timestamped line to Result_Log.txt on external storage, but only when
	 * DEBUG_LOGGING is set. Logcat gets every line whatever the flags.
	 */
	static public void WriteDownBLE(String LogTxt) {
		// This local format includes seconds and hides the field sdf, which has no seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss");
		Calendar CurrentTime = Calendar.getInstance();
		
		Log.d("PanicAlarm","Logging:" + LogTxt);
		
		// Returns before touching storage unless the logging bit is set, so normal runs never
		// create the file.
		if ((debug_option & DEBUG_LOGGING) == 0) return;
		
		try{

		    File file =new File(Environment.getExternalStorageDirectory().getPath()+"/Result_Log.txt");

		    // The file is created the first time it is needed. The FileWriter below opens it in
		    // append mode, so earlier entries are kept.
		    if(!file.exists()){
		        file.createNewFile();
		        Log.d("test","File Created!");
		    }

		    //true = append file
		    FileWriter fileWritter = new FileWriter(file,true);
		    BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
		    // Each entry starts with CRLF, so the file begins with an empty line and each entry is
		    // the tab-separated pair of time and text.
		    bufferWritter.write("\r\n" + sdf.format(CurrentTime.getTime())+"\t"+LogTxt);
		    bufferWritter.close();

		}catch(IOException e){
		    e.printStackTrace();
		}		
	}
	
	
	
	/**
	 * Redraws the panels when the Background service reports new data. The status broadcast
	 * redraws battery and status. The three quota broadcasts close any open update dialog, redraw
	 * quota and status, and for success or failure also show the result dialog.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// These action strings must match makeGattUpdateIntentFilter and the senders exactly,
			// character for character.
			if (action.equals("com.panic.alarm.status.read")) {
				
				RefreshBatteryLayout(1);
				RefreshStatusLayout();
				
				
			} else if (action.equals("com.panic.alarm.quota.read")) {
				
				// The dialog is null until the first update click, and a quota broadcast can
				// arrive without any update having been started.
				if (ConnectingDialog != null) {
					ConnectingDialog.cancel();
				}
				
				Log.d("PA_Debug","QUOTA_STATUS_READ");
				
				RefreshQuotaLayout();
				RefreshStatusLayout();
				
			} else if (action.equals("com.panic.alarm.quota.sucess")) {
				
				if (ConnectingDialog != null) {
					ConnectingDialog.cancel();
				}
				
				Log.d("PA_Debug","QUOTA_STATUS_UPDATE_SUCCESS");
				
				RefreshQuotaLayout();
				RefreshStatusLayout();
				// Only the success and failed actions tell the user the result. The plain read
				// action just redraws.
				ShowQuotaUpdateResult(true);
				
			} else if (action.equals("com.panic.alarm.quota.failed")) {
				
				if (ConnectingDialog != null) {
					ConnectingDialog.cancel();
				}
				
				Log.d("PA_Debug","QUOTA_STATUS_UPDATE_FAILED");
				
				RefreshQuotaLayout();
				RefreshStatusLayout();
				ShowQuotaUpdateResult(false);
				
			} 
		}
	};
	
	/**
	 * Lists the four actions mGattUpdateReceiver handles. An action not added here never reaches
	 * the receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.panic.alarm.status.read");
		intentFilter.addAction("com.panic.alarm.quota.read");
		intentFilter.addAction("com.panic.alarm.quota.sucess");
		intentFilter.addAction("com.panic.alarm.quota.failed");
		return intentFilter;
	}
	
	/**
	 * Shows a modal dialog that the user must close with OK, telling whether the quota key update
	 * succeeded (true) or failed (false).
	 */
	private void ShowQuotaUpdateResult(Boolean zResult) {
		
		AlertDialog.Builder zBuilder = new AlertDialog.Builder(Mainscreen.this);
		zBuilder.setTitle("");
		if (zResult) {
			zBuilder.setMessage(getString(R.string.Main_Emergency_Quota_Buy_Quota_Valid));
		} else {
			zBuilder.setMessage(getString(R.string.Main_Emergency_Quota_Buy_Quota_Invalid));
		}
		
		zBuilder.setCancelable(false);
		zBuilder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog alert = zBuilder.show();
		// The message view exists only after show(), which is why the text is centred after the
		// dialog appears.
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
		
	}
	
	
	/**
	 * Binds the application, its preferences and the top buttons, then builds the three panels.
	 * InitStatusLayout comes first because it assigns the name, phone and email boxes that
	 * RefreshQuotaLayout may touch. The check buttons' handlers use img_battery_level and
	 * tv_quota_test, which are assigned by the two Init calls after it.
	 */
	private void InitComp() {
		
		// The cast requires the application object to be a Backgroundapplication, otherwise it
		// throws ClassCastException.
		app = ( Backgroundapplication ) getApplicationContext();
		app.sendGA_Report_Screen(app.getDefaultTracker(), "Main Screen");
		
		// Every preference read and write in this activity goes through this one SharedPreferences
		// instance from the application.
		prefs = app.getPrefs();
		
		Display_Scroll = (ScrollView) findViewById(R.id.Main_emergency_status_Scroll_View);
		
		but_setting = (Cs_button) findViewById(R.id.main_activity_button_setting);
		but_history = (Cs_button) findViewById(R.id.main_activity_button_history);
		but_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				lost_editbox_focus();
				
				// Setting this flag stops the disable_gps in the onPause that follows from sending
				// a broadcast. See skip_gps_control.
				skip_gps_control = true;
				
				Intent setting = new Intent(Mainscreen.this, Setting.class);
				startActivity(setting);
				
			}
		});
		but_history.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				lost_editbox_focus();
				
				skip_gps_control = true;
				
				Intent history = new Intent(Mainscreen.this, History.class);
				startActivity(history);
			}
		});
		
		// The order matters: see the comment on InitComp about which views each later step relies
		// on.
		Log.d("PanicAlarm","InitStatusLayout");
		InitStatusLayout();
		Log.d("PanicAlarm","InitBatteryLayout");
		InitBatteryLayout();
		Log.d("PanicAlarm","InitQuotaLayout");
		InitQuotaLayout();
		
		Log.d("PanicAlarm","Finished InitQuotaLayout");
		
	}
	
	/**
	 * Called from onResume. It sends the enable broadcast only when the stored "GPS Enable" is
	 * false and no skip is pending. It only reads "GPS Enable" and never writes it.
	 */
	public void enable_gps() {
		
		Log.d("PA_Debug","Enable GPS");
		
		// A pending skip is used up by this call, so at most one enable or disable is ever
		// suppressed per button press.
		if (skip_gps_control) {
			skip_gps_control = false;
		} else {
			Boolean gps_enable = prefs.getBoolean("GPS Enable", false);
			
			if (!gps_enable) {
				Intent BroadData = new Intent("com.panic.alarm.sos.enable");
				sendBroadcast(BroadData);
			} 
	
		} 
		
	}
	
	/**
	 * Called from onPause. This mirrors enable_gps and sends the disable broadcast only when "GPS
	 * Enable" is stored as true.
	 */
	public void disable_gps() {
		
		Log.d("PA_Debug","Disable GPS");
		
		if (skip_gps_control) {
			skip_gps_control = false;
		} else {
			
			Boolean gps_enable = prefs.getBoolean("GPS Enable", false);
			
			if (gps_enable) {
				Intent BroadData = new Intent("com.panic.alarm.sos.disable");
				sendBroadcast(BroadData);
			} 
			
		}
		
	}
	
	@Override
	protected void onPause() {
		
		// The lock is not reference-counted, so calling acquire on every pause still needs only
		// one release.
		if (prefs.getBoolean("Wake_Lock_Enable", true)) {
			wake_lock.acquire();
		} else {
			if (wake_lock.isHeld()) {
				wake_lock.release();
			}			
		}
		
		super.onPause();
		
		// disable_gps runs after super.onPause, so the GPS broadcast goes out once the activity is
		// already paused.
		disable_gps();
		
		// Scan Mode is 1 while this screen is paused and 2 while it is in front. onResume writes
		// the other value.
		prefs.edit().putInt("Scan Mode", 1).commit();
		
	}
	
	@Override
	protected void onResume() {
		Log.d("test","OnResume");
		
		enable_gps();
		
		// Both test-mode flags are cleared on every return to this screen, so a test run never
		// stays active after the main screen is back in front.
		prefs.edit().putInt("Scan Mode", 2).commit();
		
		prefs.edit().putBoolean("Panic_Alarm_Test_Mode", false).commit();
		prefs.edit().putBoolean("Panic_Alarm_Test_Mode_Battery_Test", false).commit();
		
		// A pending alarm dialog is shown again
		if (prefs.getBoolean("Trigger_Panic_Alarm_Dialog_On",false)) {
			Log.d("PA_Debug","Start Alarm Now");
			// The pending flag is cleared before the alert activity starts, so the alert opens
			// only once. In this branch none of the panels are refreshed.
			prefs.edit().putBoolean("Trigger_Panic_Alarm_Dialog_On",false).commit();
			// NEW_TASK together with SINGLE_TOP reuses the alert activity if it is already on top
			// instead of stacking a second one.
			Intent Paging = new Intent(this, Alertdiaolg.class);
			Paging.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			Paging.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(Paging);
		} else {
				
			 	
			// Check to see if the user has register or not
			if (!prefs.getBoolean("Already_Register",false)) {
				// Users who have not registered go to the walkthrough, and this activity finishes.
				// The refresh calls below still run on the finishing instance.
				Intent walkthough = new Intent(Mainscreen.this, Walkthough.class);
				startActivity(walkthough);
				finish();
			} else {
				
				//Need to know this is App Start thought Main Page or Background Start
				if (!prefs.getString("Panic_Alarm_ID", "---").equals("---")){
					Intent BackgroundService = new Intent(Mainscreen.this, Background.class);
					BackgroundService.putExtra("Start_Background_Service", true);
					
					// The key defaults to true and is then set to false, so the logging check is
					// added only on the first resume that finds a paired device.
					if (prefs.getBoolean("Force_to_check_logging", true)) {
						prefs.edit().putBoolean("Force_to_check_logging",false).commit();
						BackgroundService.putExtra("Check_Deivce_Logging", true);
					}
					
					Log.d("test","Background");
					startService(BackgroundService);					
				}
			}	

			// The three panels are redrawn from the current preferences on every normal resume,
			// since the service or other screens may have changed them.
			RefreshStatusLayout();

			lost_editbox_focus();
			
			RefreshQuotaLayout();
			RefreshBatteryLayout(2);
			
			Log.d("PanicAlarm","Pass point 2");
			
		}
		
		super.onResume();
		
	}
	
	/**
	 * Returns true when any listed permission is not yet granted. The missing ones are collected
	 * in PremissionRequestList. Below API 23 permissions are granted at install, so the list stays
	 * empty and the method returns false.
	 */
	private boolean CheckPermission () {
	
		String [] PermissionList = new String [] {Manifest.permission.ACCESS_FINE_LOCATION,
												  Manifest.permission.WRITE_EXTERNAL_STORAGE,
												  Manifest.permission.ACCESS_COARSE_LOCATION,
												  Manifest.permission.GET_ACCOUNTS,
												  Manifest.permission.SYSTEM_ALERT_WINDOW,
												  Manifest.permission.CALL_PHONE};
		
		PremissionRequestList = new ArrayList<String>();
		
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				
				for (String permission : PermissionList) {
					if (ActivityCompat.checkSelfPermission(this, permission)  != PackageManager.PERMISSION_GRANTED) {
						PremissionRequestList.add(permission);
					}
				}
				
			}
		
			// A size of 0 means nothing needs requesting.
			if (PremissionRequestList.size() <= 0) {
				return false;
			} else {
				return true;
			}
		
	}

	/**
	 * Copies the list into an array and asks the system for every missing permission in one
	 * request tagged MY_PERMISSION_CODE. It expects CheckPermission to have filled the list.
	 */
	private void RequestPermission() {
		
		String[] RequestList = new String[PremissionRequestList.size()];
		
		for (int i=0;i<PremissionRequestList.size();i++) {
			
			RequestList[i] = PremissionRequestList.get(i);
		}
		
        ActivityCompat.requestPermissions(this, RequestList, MY_PERMISSION_CODE);
        
	}	
	
	private void lost_editbox_focus() {
		
	}	
	
	
	
	/**
	 * Recomputes the seven checking_ flags and returns true when the setup is not ready. The
	 * result is true if any check fails, and also when no device is paired. In that case every
	 * flag stays false, which RefreshStatusLayout shows as the single "not connected" row.
	 */
	private boolean CheckingAllCondition() {
		
		// Starts as true so that the unpaired case, which skips every check, is reported as not
		// ready.
		boolean c_result = true;
		
		String DeviceID = prefs.getString("Panic_Alarm_ID", "---");
		
		checking_bluetooth = false;
		checking_location = false;
		checking_app = false;
		checking_battery = false;
		checking_wifi = false;
		checking_quota = false;
		checking_contact = false;
		
		if (!DeviceID.equals("---")) {
		
			layout_check_app = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Check_App_Layout);
			
			
			// Bluetooth Checking
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
			// Bluetooth that is turned off counts as a problem.
			if (!mBluetoothAdapter.isEnabled()) {
				checking_bluetooth = true;
			} else {
				checking_bluetooth = false;
			}
			
			Log.d("PanicAlarm","Check BLE: "+checking_bluetooth);
			
			// Location Checking 
			LocationManager Locmanager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			checking_gps = Locmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			checking_network = Locmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);				
			
			// Location counts as a problem only when both the GPS provider and the network
			// provider are off. Either one on is enough.
			if ((!checking_gps) && (!checking_network)) {
				checking_location = true;
			} else {
				checking_location = false;
			}
			
			// Checking Battery Level
			int battery = prefs.getInt("Panic_Alarm_Battery", -1);
			
			Log.d("PanicAlarm","Check Battery: "+battery);
			
			// Levels 0 to 24 fail, so 24 fails and 25 passes. The value -1 means never read and
			// does not count. The Select_Batt_Level debug override applies only to the battery
			// panel, not here.
			if ((battery > -1) && (battery < 25)) {
				checking_battery = true;
			} else {
				checking_battery = false;
			}
			
		
			// Checking Wifi
			
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	
			// Any active connection, mobile data included, passes this check. Only having no
			// network at all is flagged.
			if (activeNetwork != null) {
				checking_wifi = false;
			} else {
				checking_wifi = true;
			}		
			
			Log.d("PanicAlarm","Check wifi: "+checking_wifi);
			
			// Checking App
			
			checking_app = isMyServiceNotRunning(Background.class);
	
			Log.d("PanicAlarm","Check App: "+checking_app);
			
			// Contact 
			
			if (prefs.getBoolean("Setting_Contact_Account_1", false)) {
				// Setting any one of the three contact account flags is enough. The check fails
				// only when all three are false.
				checking_contact = false;
			} else if (prefs.getBoolean("Setting_Contact_Account_2", false)) {
				checking_contact = false;
			} else if (prefs.getBoolean("Setting_Contact_Account_3", false)) {
				checking_contact = false;
			} else {
				checking_contact = true;
			}

			Log.d("PanicAlarm","Check Contact: "+checking_contact);
			
			// Quota
			
			int quota = prefs.getInt("Panic_Alarm_Quota", -1);			
			int limit = prefs.getInt("Panic_Alarm_Quota_Limit", -1);
			
			// Quota fails when it was never read (-1) or when the used count equals the limit. For
			// example, 6 used out of 6 fails and 5 out of 6 passes.
			if ((quota == -1) || (quota == limit)) {
				checking_quota = true;
			} else {
				checking_quota = false;
			}

			Log.d("PanicAlarm","Check Quota: "+quota);
			Log.d("PanicAlarm","Quota: "+quota);
			
			// Ready (false) only when every flag is false.
			if ((checking_contact == false) &&
				(checking_bluetooth == false) &&
				(checking_location == false) &&
				(checking_app == false) &&
				(checking_battery == false) &&
				(checking_wifi == false) &&
				(checking_quota == false)) {
			
				c_result = false;
				
			} else {
				
				c_result = true;
				
			}
			
			Log.d("PanicAlarm","Condition: "+c_result);
		
		}
		
		return c_result;
		
	}
	
	/**
	 * Returns true when no running service has the given class name. It scans the full list from
	 * ActivityManager, with the count limit set to Integer.MAX_VALUE.
	 */
	private boolean isMyServiceNotRunning(Class<?> serviceClass) {
		
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			
			// Compares fully qualified class names, so a service with the same simple name in
			// another package does not match.
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return false;
			}
			
		}
				
		return true;
		
	}


	
	/**
	 * Binds the status panel views, the name, phone and email boxes, the key submit button, and
	 * all status-related click handlers, then draws the panel once.
	 */
	private void InitStatusLayout() {
		
		layout_check_not_connected = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Check_Not_Connected);
 		layout_check_bluetooth = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Check_Bluetooth_Layout);
		layout_check_location = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Check_Location_Layout);
		layout_check_app = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Check_App_Layout);
		layout_check_battery = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Check_Battery_Layout);
		layout_check_wifi = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Check_Wifi_Layout);
		layout_check_quota = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Check_quota_Layout);
		layout_check_contact = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Check_contact_Layout);
	
		line_check_bluetooth = findViewById(R.id.Main_Emergency_Status_Check_Bluetooth_Line);
		line_check_location = findViewById(R.id.Main_Emergency_Status_Check_Location_Line);
		line_check_app = findViewById(R.id.Main_Emergency_Status_Check_App_Line);
		line_check_battery = findViewById(R.id.Main_Emergency_Status_Check_Battery_Line);
		line_check_wifi = findViewById(R.id.Main_Emergency_Status_Check_Wifi_Line);
		line_check_quota = findViewById(R.id.Main_Emergency_Status_Check_Quota_Line);
		line_check_contact = findViewById(R.id.Main_Emergency_Status_Check_Contact_Line);

		layout_status_info = (RelativeLayout) findViewById(R.id.Main_Emergency_Status_Info_Layout);
		layout_status_check = (RelativeLayout) findViewById(R.id.Main_Emergency_Status_Check_Layout);
		layout_status_how = (RelativeLayout) findViewById(R.id.Main_Emergency_Status_Area_How_Layout);
		tv_status_status = (TextView) findViewById(R.id.Main_Emergency_Status_Area_Status);
		tv_status_how = (TextView) findViewById(R.id.Main_Emergency_Status_Area_How);
		tv_status_conclude = (TextView) findViewById(R.id.Main_Emergency_Status_Check_Conclude);
		
		
		// Emergency Quota Layout
		// Request Name , Phone Number, Address

		et_name = (EditText) findViewById(R.id.Main_Emergency_Quota_No_Name);
		// An empty stored name shows placeholder text from resources. The same pattern is used for
		// phone and email below.
		if (prefs.getString("Request Name", "").equals("")) {
			et_name.setText(getString(R.string.Main_Emergency_Quota_NO_Quota_Name));
		} else {
			et_name.setText(prefs.getString("Request Name", ""));
		}
		et_name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("test","Name: Click");
			}
		});
		et_name.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus clears the box, even when it holds a saved value, so the user
				// always types from empty and the placeholder can never be saved.
				if (hasFocus) {
					et_name.setText("");
					Log.d("test","Name: Got Focus");
				} else {
					Log.d("test","Name: Lost Focus");
					// Leaving the box empty restores the saved value or the placeholder and saves
					// nothing. Any typed text is committed to preferences at once.
					if (et_name.getText().toString().equals("")) {
						if (prefs.getString("Request Name", "").equals("")) {
							et_name.setText(getString(R.string.Main_Emergency_Quota_NO_Quota_Name));
						} else {
							et_name.setText(prefs.getString("Request Name", ""));
						}
					} else {
						prefs.edit().putString("Request Name", et_name.getText().toString()).commit();
					}
				}
			}
		});	

		et_phone = (EditText) findViewById(R.id.Main_Emergency_Quota_No_Tele);
		if (prefs.getString("Request Phone", "").equals("")) {
			et_phone.setText(getString(R.string.Main_Emergency_Quota_NO_Quota_Tele));
		} else {
			et_phone.setText(prefs.getString("Request Phone", ""));
		}		
		// The phone box uses the same clear-on-focus, save-on-blur logic as the name box, with the
		// "Request Phone" key.
		et_phone.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Log.d("test","Phone: Got Focus");
					et_phone.setText("");
				} else {
					Log.d("test","Phone: Lost Focus");
					if (et_phone.getText().toString().equals("")) {
						if (prefs.getString("Request Phone", "").equals("")) {
							et_phone.setText(getString(R.string.Main_Emergency_Quota_NO_Quota_Tele));
						} else {
							et_phone.setText(prefs.getString("Request Phone", ""));
						}
					} else {
						prefs.edit().putString("Request Phone", et_phone.getText().toString()).commit();
					}
				}
			}
		});	

		et_email = (EditText) findViewById(R.id.Main_Emergency_Quota_No_Address);
		if (prefs.getString("Request Email", "").equals("")) {
			et_email.setText(getString(R.string.Main_Emergency_Quota_NO_Quota_Address));
		} else {
			et_email.setText(prefs.getString("Request Email", ""));
		}			
		// The email box uses the same logic as the name box, with the "Request Email" key.
		et_email.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Log.d("test","Email: Got Focus");
					et_email.setText("");
				} else {
					Log.d("test","Email: Lost Focus");
					if (et_email.getText().toString().equals("")) {
						if (prefs.getString("Request Email", "").equals("")) {
							et_email.setText(getString(R.string.Main_Emergency_Quota_NO_Quota_Address));
						} else {
							et_email.setText(prefs.getString("Request Email", ""));
						}
					} else {
						prefs.edit().putString("Request Email", et_email.getText().toString()).commit();
					}
				}
			}
			
		});	

		but_email = (TextView) findViewById(R.id.Main_Emergency_Quota_No_Submit);
		// Reads the three key boxes, converts them to upper case, and checks the joined string.
		// For example, "3abc", "DEF1" and "2345" become "3ABCDEF12345", which passes and is stored
		// as "3ABC-DEF1-2345".
		but_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
    		    et_key1 = (EditText)findViewById(R.id.editKey1);
				et_key2 = (EditText)findViewById(R.id.editKey2);
				et_key3 = (EditText)findViewById(R.id.editKey3);
				String key1 = et_key1.getText().toString();
				String key2 = et_key2.getText().toString();
				String key3 = et_key3.getText().toString();
			    // Upper-casing here is what lets lower-case input pass checkQuotaKey, which
			    // accepts only A to Z and digits.
			    key1=key1.toUpperCase();
			    key2=key2.toUpperCase();
			    key3=key3.toUpperCase();
		  
				//if quota_key == valid
				Boolean key_valid=checkQuotaKey(key1+key2+key3);
				// A valid key is stored with dashes between the three parts, and the Background
				// service is asked to raise the alert limit. The quota panel is redrawn now, and
				// the service's quota broadcast redraws it again later.
				if(key_valid){
					prefs.edit().putString("Quota_Key", key1+"-"+key2+"-"+key3).commit();
					Intent BackgroundService = new Intent(Mainscreen.this, Background.class);
					BackgroundService.putExtra("Increase Alert Limit", true);
					startService(BackgroundService);
					lost_editbox_focus();
					RefreshQuotaLayout();
			
				}else{
					// An invalid key only shows a format message. Nothing is stored and the
					// service is not contacted.
					AlertDialog.Builder zBuilder = new AlertDialog.Builder(Mainscreen.this);
					zBuilder.setTitle("");
					zBuilder.setMessage(getString(R.string.Main_Emergency_Quota_Buy_Quota_Format_Incorrect));
					
					zBuilder.setCancelable(false);
					zBuilder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					AlertDialog alert = zBuilder.show();
					TextView messageText = (TextView)alert.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
				}
			}
		});
		
		
		but_status_info = (Cs_button) findViewById(R.id.Main_Emergency_Status_info);
		but_status_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The info button toggles only between 0 and 1. In state 2 the button is hidden,
				// so it cannot be clicked.
				if (State_Status == 0) {
					State_Status = 1;
				} else if (State_Status == 1) {
					State_Status = 0;
				}
				
				RefreshStatusLayout();
			}
		});
		
		img_status_more = (Cs_button) findViewById(R.id.Main_Emergency_Status_More);
		// The "how" row itself acts as the more button. It is the same view as layout_status_how.
		img_status_more_button = (RelativeLayout) findViewById(R.id.Main_Emergency_Status_Area_How_Layout);
		img_status_more_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The check list opens or closes only while at least one check fails, and toggles
				// between 0 and 2. In state 1 a click does nothing.
				if (CheckingAllCondition()) {
				
					if (State_Status == 0) {
						State_Status = 2;
					} else if (State_Status == 2) {
						State_Status = 0;
					}
					
					RefreshStatusLayout();
					
				}
					
			}
		});	
		
		
		img_status_less = (Cs_button) findViewById(R.id.Main_Emergency_Status_Less);
		// The less button uses the same condition and 0/2 toggle as the more button, so either one
		// can open or close the list.
		img_status_less_button = (RelativeLayout) findViewById(R.id.Main_Emergency_Status_Check_Conclude_Layout);
		img_status_less_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (CheckingAllCondition()) {
				
					if (State_Status == 0) {
						State_Status = 2;
					} else if (State_Status == 2) {
						State_Status = 0;
					}
					
					RefreshStatusLayout();
					
				}
					
			}
		});	
		
		// Emergency Status Layout 
		
		but_check_battery = (Cs_button) findViewById(R.id.Main_Emergency_Status_Check_Battery_info);
		but_check_quota = (Cs_button) findViewById(R.id.Main_Emergency_Status_Check_Quota_info);
		but_check_contact  = (Cs_button) findViewById(R.id.Main_Emergency_Status_Check_Contact_info);
		but_check_bluetooth  = (Cs_button) findViewById(R.id.Main_Emergency_Status_Check_Bluetooth_info);
		but_check_location  = (Cs_button) findViewById(R.id.Main_Emergency_Status_Check_Location_info);
		but_check_app = (Cs_button) findViewById(R.id.Main_Emergency_Status_Check_App_info);
		but_check_wifi = (Cs_button) findViewById(R.id.Main_Emergency_Status_Check_Wifi_info);
		
		// Each problem's info button shows a title and message from resources in a modal dialog
		// closed with OK. The Bluetooth, location, app and Wi-Fi handlers all follow this pattern.
		but_check_bluetooth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder zBuilder = new AlertDialog.Builder(Mainscreen.this);
				
				zBuilder.setTitle(getString(R.string.Main_Emergency_Status_Title_Bluetooth));
				zBuilder.setMessage(getString(R.string.Main_Emergency_Status_Msg_Bluetooth));
				
				zBuilder.setCancelable(false);
				zBuilder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				AlertDialog alert = zBuilder.show();

				TextView messageText = (TextView)alert.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				
		    	// The title view is found by its platform resource name. The lookup can give 0 or
		    	// a missing view, so it is null-checked, while the message view is used directly.
		    	int titleId =  getResources().getIdentifier("alertTitle", "id", "android");
		    	TextView title = (TextView) alert.findViewById(titleId);
		    	if (title != null) {
		    		title.setGravity(Gravity.CENTER);
		    	}
		    	
			}
		});
		
		but_check_location.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder zBuilder = new AlertDialog.Builder(Mainscreen.this);
				
				zBuilder.setTitle(getString(R.string.Main_Emergency_Status_Title_Location));
				zBuilder.setMessage(getString(R.string.Main_Emergency_Status_Msg_Location));
				
				zBuilder.setCancelable(false);
				zBuilder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				AlertDialog alert = zBuilder.show();
				
			    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			
			    int titleId =  getResources().getIdentifier("alertTitle", "id", "android");
			    TextView title = (TextView) alert.findViewById(titleId);
			    if (title != null) {
			      title.setGravity(Gravity.CENTER);
			    }
					
				
			}
		});
		
		but_check_app.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder zBuilder = new AlertDialog.Builder(Mainscreen.this);
				
				zBuilder.setTitle(getString(R.string.Main_Emergency_Status_Title_App));
				zBuilder.setMessage(getString(R.string.Main_Emergency_Status_Msg_App));
				
				zBuilder.setCancelable(false);
				zBuilder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				AlertDialog alert = zBuilder.show();
				
			    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				
			    int titleId =  getResources().getIdentifier("alertTitle", "id", "android");
			    TextView title = (TextView) alert.findViewById(titleId);
			    if (title != null) {
			      title.setGravity(Gravity.CENTER);
			    }
				
			}
		});
		
		but_check_wifi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder zBuilder = new AlertDialog.Builder(Mainscreen.this);
				
				zBuilder.setTitle(getString(R.string.Main_Emergency_Status_Title_Wifi));
				zBuilder.setMessage(getString(R.string.Main_Emergency_Status_Msg_Wifi));
				
				zBuilder.setCancelable(false);
				zBuilder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				AlertDialog alert = zBuilder.show();
				
			    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				
			    int titleId =  getResources().getIdentifier("alertTitle", "id", "android");
			    TextView title = (TextView) alert.findViewById(titleId);
			    if (title != null) {
			      title.setGravity(Gravity.CENTER);
			    }
					
				
			}
		});		
		
		// Scrolls the screen toward the battery panel by the icon's current on-screen y. For
		// example, an icon at y = 1400 scrolls the content by 1400 pixels.
		but_check_battery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				int [] location = new int[2];

				img_battery_level.getLocationOnScreen(location);
				
				int y_value = location[1];
				
				// scrollBy is relative, so the result depends on the current scroll position. A
				// second tap scrolls again by the new y value.
				Display_Scroll.scrollBy(0, y_value);
				
			}
		});
		
		// Scrolls toward the quota test view in the same relative way as the battery button.
		but_check_quota.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				int [] location = new int[2];

				tv_quota_test.getLocationOnScreen(location);
				
				int y_value = location[1];
				
				Display_Scroll.scrollBy(0, y_value);
				
			}
		});
		
		but_check_contact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The flag tells the Setting screen to go to the contact section. This button does
				// not set skip_gps_control, so the onPause that follows sends the usual disable
				// broadcast.
				prefs.edit().putBoolean("Move_to_Contact", true).commit();
				
				Intent setting = new Intent(Mainscreen.this, Setting.class);
				startActivity(setting);				
	
			}
		});		
		
		// Draws the status panel once with the state and conditions present at start-up.
		RefreshStatusLayout();
		
	}
	
	/**
	 * Draws the status panel from State_Status and a fresh CheckingAllCondition. State 0 shows a
	 * red "not ready" or green "ready" headline, state 1 shows the info text, and state 2 lists
	 * each failed check.
	 */
	private void RefreshStatusLayout() {
		
		boolean condition = CheckingAllCondition();
		
		// The check list closes by itself once all checks pass, so state 2 never shows with
		// nothing to list.
		if ((State_Status == 2) && (!condition)) {
			State_Status = 0;
		}
		
		Log.d("PanicAlarm","State_Status: "+State_Status+";"+condition);
		
		if (State_Status == 0) {
			
			but_status_info.setVisibility(View.VISIBLE);
			but_status_info.setBackgroundResource(R.drawable.info_icon);
			layout_status_info.setVisibility(View.GONE);
			img_status_more.setVisibility(View.VISIBLE);
			layout_status_check.setVisibility(View.GONE);
	
			// In state 0 the "how" row appears only when not ready, in red, and links to the check
			// list. When ready it is hidden.
			if (condition) {
				
				Log.d("PanicAlarm","Red");				
				
				layout_status_how.setVisibility(View.VISIBLE);
				
				tv_status_status.setBackgroundResource(R.drawable.cs_textview_border_red);
				tv_status_status.setPadding(5, 10, 5, 10);
				tv_status_status.setTextColor(Color.rgb(255, 0, 0));
				tv_status_status.setText(getString(R.string.Main_Emergency_Status_Not_Ready));

				tv_status_how.setText(getString(R.string.Main_Emergency_Status_Please_Check));
				tv_status_how.setPaintFlags(tv_status_how.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			    tv_status_how.setTextColor(Color.rgb(255, 0, 0));
			    
			    img_status_more.setBackgroundResource(R.drawable.arrow_more_red);				
				
			} else {
				
				Log.d("PanicAlarm","Black");				
				
				tv_status_how.setText(getString(R.string.Main_Emergency_Status_How_to_use));
				tv_status_how.setPaintFlags(tv_status_how.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			    tv_status_how.setTextColor(Color.rgb(160, 160, 160));
				
				tv_status_status.setBackgroundResource(R.drawable.cs_textview_border_green);
				tv_status_status.setPadding(5, 10, 5, 10);
				tv_status_status.setTextColor(Color.rgb(0, 163, 0));
				tv_status_status.setText(getString(R.string.Main_Emergency_Status_Ready));
				
				img_status_more.setBackgroundResource(R.drawable.arrow_more_grey);
				
				layout_status_how.setVisibility(View.GONE);
				
			}
			
		} else if (State_Status == 1) {
			
			// The info state hides the more arrow and check list, swaps the info icon for a cross,
			// and shows the cancel text.
			img_status_more.setVisibility(View.GONE);
			
			but_status_info.setVisibility(View.VISIBLE);
			
			but_status_info.setBackgroundResource(R.drawable.cross_icon);
			layout_status_info.setVisibility(View.VISIBLE);	
			tv_status_how.setText(getString(R.string.Main_Emergency_Status_How_to_cancel));
			tv_status_how.setPaintFlags(tv_status_how.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_status_how.setTextColor(Color.rgb(160, 160, 160));
			
			layout_status_check.setVisibility(View.GONE);
			
		} else {
			
			
			// In the check-list state the info button is hidden, so only the more or less rows
			// leave this state.
			img_status_more.setVisibility(View.GONE);			
			
			but_status_info.setVisibility(View.GONE);
			layout_status_info.setVisibility(View.GONE);
			
			tv_status_conclude.setPaintFlags(tv_status_conclude.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			
			layout_status_check.setVisibility(View.VISIBLE);
			
			// Runs the checks a second time. The state-2 reset above means the first run found a
			// problem, so the green branch is reached only if conditions changed between the two
			// calls.
			if (CheckingAllCondition()) {
				
				tv_status_status.setBackgroundResource(R.drawable.cs_textview_border_red);
				tv_status_status.setPadding(5, 10, 5, 10);
				tv_status_status.setTextColor(Color.rgb(255, 0, 0));
				tv_status_status.setText(getString(R.string.Main_Emergency_Status_Not_Ready));
				
				tv_status_how.setText(getString(R.string.Main_Emergency_Status_How_to_use));
				tv_status_how.setPaintFlags(tv_status_how.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			    tv_status_how.setTextColor(Color.rgb(160, 160, 160));

			    layout_status_how.setVisibility(View.VISIBLE);
			    
			    img_status_more.setBackgroundResource(R.drawable.arrow_more_red);				
				
			} else {

				tv_status_how.setText(getString(R.string.Main_Emergency_Status_How_to_use));
				tv_status_how.setPaintFlags(tv_status_how.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			    tv_status_how.setTextColor(Color.rgb(160, 160, 160));
			    
				tv_status_status.setBackgroundResource(R.drawable.cs_textview_border_green);
				tv_status_status.setPadding(5, 10, 5, 10);
				tv_status_status.setTextColor(Color.rgb(0, 163, 0));
				tv_status_status.setText(getString(R.string.Main_Emergency_Status_Ready));
				
				img_status_more.setBackgroundResource(R.drawable.arrow_more_grey);
				
				layout_status_how.setVisibility(View.VISIBLE);

			}
			
			// The "not connected" row depends only on whether a device ID is stored. It is
			// independent of the seven flags.
			if (prefs.getString("Panic_Alarm_ID", "---").equals("---")) {
				layout_check_not_connected.setVisibility(View.VISIBLE);
			} else {
				layout_check_not_connected.setVisibility(View.GONE);
			}
			
			
			// Each failed check shows its row and separator line, and each passed check hides
			// both.
			if (checking_bluetooth) {
				layout_check_bluetooth.setVisibility(View.VISIBLE);
				line_check_bluetooth.setVisibility(View.VISIBLE);
			} else {
				layout_check_bluetooth.setVisibility(View.GONE);
				line_check_bluetooth.setVisibility(View.GONE);
			}
			
			if (checking_location) {
				layout_check_location.setVisibility(View.VISIBLE);
				line_check_location.setVisibility(View.VISIBLE);
			} else {
				layout_check_location.setVisibility(View.GONE);
				line_check_location.setVisibility(View.GONE);
			}
			
			if (checking_app) {
				layout_check_app.setVisibility(View.VISIBLE);
				line_check_app.setVisibility(View.VISIBLE);
			} else {
				layout_check_app.setVisibility(View.GONE);
				line_check_app.setVisibility(View.GONE);
			}	
			
			if (checking_battery) {
				layout_check_battery.setVisibility(View.VISIBLE);
				line_check_battery.setVisibility(View.VISIBLE);				
			} else {
				layout_check_battery.setVisibility(View.GONE);
				line_check_battery.setVisibility(View.GONE);				
			}
			
			if (checking_wifi) {
				layout_check_wifi.setVisibility(View.VISIBLE);
				line_check_wifi.setVisibility(View.VISIBLE);
			} else {
				layout_check_wifi.setVisibility(View.GONE);
				line_check_wifi.setVisibility(View.GONE);
			}	
			
			if (checking_quota) {
				layout_check_quota.setVisibility(View.VISIBLE);
				line_check_quota.setVisibility(View.VISIBLE);				
			} else {
				layout_check_quota.setVisibility(View.GONE);
				line_check_quota.setVisibility(View.GONE);				
			}
			
			if (checking_contact) {
				layout_check_contact.setVisibility(View.VISIBLE);
				line_check_contact.setVisibility(View.VISIBLE);
			} else {
				layout_check_contact.setVisibility(View.GONE);
				line_check_contact.setVisibility(View.GONE);
			}			

		}
		
		
	}
	
	/**
	 * Binds the battery panel views and its three toggles, then draws it once. The number passed
	 * to RefreshBatteryLayout only labels the caller in the log.
	 */
	private void InitBatteryLayout() {
		
		layout_battery_info = (RelativeLayout) findViewById(R.id.Main_Emergency_Battery_Info_Layout);
		layout_battery_replace = (LinearLayout) findViewById(R.id.Main_Emergency_Status_Battery_Replace_Layout);
		tv_battery_conclude = (TextView) findViewById(R.id.Main_Emergency_Status_Replace_Conclude);
		tv_battery_replace = (TextView) findViewById(R.id.Main_Emergency_Battery_Low_Replace);
		
		but_battery_info = (Cs_button) findViewById(R.id.Main_Emergency_Battery_info);
		but_battery_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// From 0 or 2 the info button opens the info state, and from 1 it returns to 0.
				// Leaving info always lands in 0, and the next refresh moves to 2 if the battery
				// is still low.
				if ((State_Battery == 0) || (State_Battery == 2)) {
					State_Battery = 1;
				} else if (State_Battery == 1) {
					State_Battery = 0;
				}
				
				Log.d("PanicAlarm","Battery Info");
				
				RefreshBatteryLayout(3);
				
			}
		});
		
		img_battery_more = (Cs_button) findViewById(R.id.Main_Emergency_Battery_More);
		img_battery_more_button = (RelativeLayout) findViewById(R.id.Main_Emergency_Battery_Low_Replace_Layout);
		img_battery_more_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The more and less buttons both toggle only between the collapsed (2) and
				// expanded (3) low-battery states. In other states a click just redraws.
				if (State_Battery == 2) {
					State_Battery = 3;
				} else if (State_Battery == 3) {
					State_Battery = 2;
				}
				
				RefreshBatteryLayout(4);
				
			}
		});	
		
		
		img_battery_less = (Cs_button) findViewById(R.id.Main_Emergency_Battery_Less);
		img_battery_less_button = (RelativeLayout) findViewById(R.id.Main_Emergency_Status_Replace_Conclude_Layout);
		img_battery_less_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (State_Battery == 2) {
					State_Battery = 3;
				} else if (State_Battery == 3) {
					State_Battery = 2;
				}
				
				RefreshBatteryLayout(5);
				
			}
		});	
		
		tv_battery_level = (TextView) findViewById(R.id.Main_Emergency_Status_Battery_Text);
		tv_battery_lastcheck = (TextView) findViewById(R.id.Main_Emergency_Status_Battery_Last_Time);
		img_battery_level = (ImageView) findViewById(R.id.Main_Emergency_Status_Battery_Icon);
		
		RefreshBatteryLayout(6);
		
	}
	
	/**
	 * Draws the battery panel for the current State_Battery, then shows the level read from
	 * preferences and updates the state from that level. The visibilities set first use the state
	 * from before this update. The tail only adjusts the replace text and the more arrow, and the
	 * rest follows on the next refresh.
	 */
	private void RefreshBatteryLayout(int debug_id) {
		
		Log.d("PanicAlarm","Debug ID: "+debug_id);
		Log.d("PanicAlarm","RefreshBatteryLayout: "+State_Battery);
		
		// Normal state: info icon, with every replace element hidden.
		if (State_Battery == 0) {
			
			but_battery_info.setVisibility(View.VISIBLE);
			
			but_battery_info.setBackgroundResource(R.drawable.info_icon);
			layout_battery_info.setVisibility(View.GONE);
			tv_battery_conclude.setPaintFlags(tv_battery_conclude.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_battery_replace.setPaintFlags(tv_battery_replace.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			
			img_battery_more.setVisibility(View.GONE);
			layout_battery_replace.setVisibility(View.GONE);				
			tv_battery_conclude.setVisibility(View.GONE);
			img_battery_less.setVisibility(View.GONE);
			
		} else if (State_Battery == 1) {
			
			// Info state: cross icon and info text. The replace views keep whatever visibility
			// they had.
			but_battery_info.setVisibility(View.VISIBLE);
			
			but_battery_info.setBackgroundResource(R.drawable.cross_icon);
			layout_battery_info.setVisibility(View.VISIBLE);	
			
			tv_battery_conclude.setPaintFlags(tv_battery_conclude.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		
			img_battery_more.setVisibility(View.GONE);
			
		} else if (State_Battery == 2) {
			
			// Collapsed low-battery state: the more arrow is shown and the replace details are
			// hidden.
			but_battery_info.setVisibility(View.VISIBLE);

			tv_battery_conclude.setPaintFlags(tv_battery_conclude.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_battery_replace.setPaintFlags(tv_battery_replace.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			
			layout_battery_info.setVisibility(View.GONE);
			
			img_battery_more.setVisibility(View.VISIBLE);
			layout_battery_replace.setVisibility(View.GONE);				
			tv_battery_conclude.setVisibility(View.GONE);
			img_battery_less.setVisibility(View.GONE);			
			
		} else {
			
			// Expanded replace state: the info button is hidden, and the replace instructions,
			// conclusion text and less arrow are shown.
			but_battery_info.setVisibility(View.GONE);			
			layout_battery_info.setVisibility(View.GONE);	
			
			tv_battery_conclude.setPaintFlags(tv_battery_conclude.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_battery_replace.setPaintFlags(tv_battery_replace.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			
			img_battery_more.setVisibility(View.GONE);
			layout_battery_replace.setVisibility(View.VISIBLE);				
			tv_battery_conclude.setVisibility(View.VISIBLE);
			img_battery_less.setVisibility(View.VISIBLE);			
			
		}
		
		
		int battery = prefs.getInt("Panic_Alarm_Battery", -1);
		// A default of 0 formats as the clock epoch, but that time is never shown because the -1
		// level branch prints "not checked" instead.
		long battery_lastcheck = prefs.getLong("Panic_Alarm_Battery_Last_Read", 0);
		Calendar DisplayClock = Calendar.getInstance();
		DisplayClock.setTimeInMillis(battery_lastcheck);
		
		// Debug override of the battery level
	    int debug_batt = prefs.getInt("Select_Batt_Level", 0);
	    // A debug setting replaces the real level: 1 gives 10, 2 gives 30, and any other non-zero
	    // value gives 50. The Select_Batt_Level reset in onCreate sets it to 0 unless debug
	    // display is on.
	    if (debug_batt != 0) {
	    	if (debug_batt == 1) {
				battery = 10;
			} else if (debug_batt ==2) {
				battery = 30;
			} else {
				battery = 50;
			}
	    }
		
		// Unknown level: blank text, "not checked", and the icon hidden below. The icon keeps its
		// previous image.
		if (battery == -1) {
			tv_battery_level.setText("");
			tv_battery_level.setTextColor(Color.rgb(0, 0, 0));
			tv_battery_lastcheck.setText(getString(R.string.Main_Emergency_Battery_Last)+" "+getString(R.string.Main_Emergency_Battery_Level_NotCheck));
		} else {
		
			// Under 25 is low: quarter icon. A normal panel (0) switches to the collapsed replace
			// state, while info (1) and the replace states are left as they are.
			if (battery < 25) {
				img_battery_level.setImageResource(R.drawable.battery_1_4);	
				tv_battery_level.setText(getString(R.string.Main_Emergency_Battery_Level_Less));
				tv_battery_level.setTextColor(Color.rgb(0, 0, 0));
				tv_battery_lastcheck.setText(getString(R.string.Main_Emergency_Battery_Last)+" "+sdf.format(DisplayClock.getTime()));
				
				if (State_Battery == 0) {
					State_Battery = 2;
				}
				
			} else if (battery < 42) {
				// 25 to 41 is half: for example, 30 shows the half icon. Any replace state returns
				// to normal.
				img_battery_level.setImageResource(R.drawable.battery_2_4);	
				tv_battery_level.setText(getString(R.string.Main_Emergency_Battery_Level_Half));
				tv_battery_level.setTextColor(Color.rgb(0, 0, 0));
				tv_battery_lastcheck.setText(getString(R.string.Main_Emergency_Battery_Last)+" "+sdf.format(DisplayClock.getTime()));
				
				if ((State_Battery == 2) || (State_Battery == 3)){
					State_Battery = 0;
				}
				
			} else {                                                                                 
				// 42 and above is full. As with half, any replace state returns to normal.
				img_battery_level.setImageResource(R.drawable.battery_3_4);	
				tv_battery_level.setText(getString(R.string.Main_Emergency_Battery_Level_Full));
				tv_battery_level.setTextColor(Color.rgb(0, 0, 0));
				tv_battery_lastcheck.setText(getString(R.string.Main_Emergency_Battery_Last)+" "+sdf.format(DisplayClock.getTime()));
				
				if ((State_Battery == 2) || (State_Battery == 3)){
					State_Battery = 0;
				}
				
			}
			
		}
		
		if (battery == -1) {
			img_battery_level.setVisibility(View.INVISIBLE);
		} else {
			img_battery_level.setVisibility(View.VISIBLE);
		}
			
		// In the collapsed replace state the replace hint and more arrow are forced visible. This
		// also covers a switch to state 2 made just above.
		if (State_Battery == 2) {
			tv_battery_replace.setVisibility(View.VISIBLE);
			img_battery_more.setVisibility(View.VISIBLE);
		} else {			
			tv_battery_replace.setVisibility(View.GONE);			
		}		
		
	}
	
	
	
	/**
	 * Binds the quota panel views and handlers: buy link, info toggle, update request, more and
	 * less rows, and the test entry. It then draws the panel once.
	 */
	private void InitQuotaLayout() {

		Log.d("PA_Debug","InitQuotaLayout");
		
    	
		img_quota_value = (ImageView) findViewById(R.id.Main_Emergency_Quota_value_icon);
		tv_quota_value = (TextView) findViewById(R.id.Main_Emergency_Quota_value);
		tv_quota_limit = (TextView) findViewById(R.id.Main_Emergency_Quota_limit);
		
		// This text and the remaining count below use default 0 and are overwritten at once by the
		// RefreshQuotaLayout call at the end.
		tv_quota_limit.setText(""+prefs.getInt("Panic_Alarm_Quota_Limit", 0));
		tv_quota_value.setText(""+(prefs.getInt("Panic_Alarm_Quota_Limit", 0) - prefs.getInt("Panic_Alarm_Quota", 0)));
		layout_quota_info = (RelativeLayout) findViewById(R.id.Main_Emergency_Quota_Info_Layout);
		layout_quota_zero = (RelativeLayout) findViewById(R.id.Main_Emergency_Quota_Zero_Layout);
		
		tv_quota_conclude = (TextView) findViewById(R.id.Main_Emergency_Quota_Conclude);
		tv_contact_email = (TextView) findViewById(R.id.Main_Emergency_Quota_EMAIL);
		tv_contact_us_email = (TextView) findViewById(R.id.Main_Emergency_Quota_Contact_Email);
		
		
		tv_quota_buy_link = (TextView) findViewById(R.id.bug_quota_instr_2);
		
		tv_quota_buy_link.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The buy link opens the URL stored in a string resource with the system's
				// ACTION_VIEW handler.
				Uri uri = Uri.parse(getString(R.string.Main_Emergency_Quota_NO_Quota_Buy_Quota_Link));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
			}
		});		
		
		tv_quota_more = (TextView) findViewById(R.id.Main_Emergency_Quota_No_Intro);
		
		but_quota_info = (Cs_button) findViewById(R.id.Main_Emergency_Quota_info);
		but_quota_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The info button toggles only between 0 and 1. In states 2 and 3 it is hidden.
				if (State_Quota == 0) {
					State_Quota = 1;
				} else if (State_Quota == 1) {
					State_Quota = 0;
				}
				
				RefreshQuotaLayout();
				
			}
		});
		
		img_quota_update = (ImageView) findViewById(R.id.Main_Emergency_Update_Quota);
		img_quota_update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// An update needs a paired device. Without one, the click does nothing and no
				// dialog appears.
				if (!prefs.getString("Panic_Alarm_ID", "---").equals("---")) {
					
					// Any earlier timer is cancelled so that an old 30-second timeout cannot close
					// the new dialog early.
					if (ConnectTimer != null) {
						ConnectTimer.cancel();
					}
					ConnectTimer = new Timer();
					ConnectingDialog = new ProgressDialog(Mainscreen.this);
					ConnectingDialog.setMessage("Updating ...");
					ConnectingDialog.setCancelable(false);
					ConnectingDialog.show();
					
					Log.d("PA_Debug","Update Quota");
					
					// Asks the Background service for a device check. Its quota broadcast closes
					// the dialog and redraws the panel.
					Intent BackgroundService = new Intent(Mainscreen.this, Background.class);
					BackgroundService.putExtra("Check_Deivce_Logging", true);
					startService(BackgroundService);
					
					// If no quota broadcast arrives within 30,000 ms, the dialog is closed anyway
					// and the panel stays as it is.
					ConnectTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							//After Timer is Up
							runOnUiThread(new Runnable() {
							    // Timer tasks run on a background thread, so the dialog is
							    // cancelled through runOnUiThread, because views may only be
							    // changed on the UI thread.
							    public void run() {
									ConnectingDialog.cancel();
							    }
							});	
						}
					},30000);
					
				}
				
			}
		});
		
		img_quota_more = (Cs_button) findViewById(R.id.Main_Emergency_Quota_More);
		img_quota_more_button = (RelativeLayout) findViewById(R.id.Main_Emergency_Quota_No_Intro_Layout);
		img_quota_more_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The more row opens the zero-quota key panel from state 0 or 2. From 1 or 3 it
				// only redraws.
				if ((State_Quota == 2) || (State_Quota == 0)) {
					State_Quota = 3;
				} 
				
				RefreshQuotaLayout();
				
			}
		});	
		
		
		img_quota_less = (Cs_button) findViewById(R.id.Main_Emergency_Quota_Less);
		img_quota_less_button = (RelativeLayout) findViewById(R.id.Main_Emergency_Quota_Conclude_Layout);
		img_quota_less_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The less row always returns to the normal state, whatever the current one.
				State_Quota = 0;
				RefreshQuotaLayout();
				lost_editbox_focus();
				
			}
		});
		
		tv_quota_test = (TextView) findViewById(R.id.Main_Emergency_Quota_Test);
		
		tv_quota_test.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Bluetooth Checking
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				
				// The test flow needs Bluetooth. With it off, the same Bluetooth dialog as the
				// status check appears. With it on, Testingflow starts and this screen finishes.
				if (!mBluetoothAdapter.isEnabled()) {
					
					AlertDialog.Builder zBuilder = new AlertDialog.Builder(Mainscreen.this);
					
					zBuilder.setTitle(getString(R.string.Main_Emergency_Status_Title_Bluetooth));
					zBuilder.setMessage(getString(R.string.Main_Emergency_Status_Msg_Bluetooth));
					
					zBuilder.setCancelable(false);
					zBuilder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					AlertDialog alert = zBuilder.show();

					TextView messageText = (TextView)alert.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
					
			    	int titleId =  getResources().getIdentifier("alertTitle", "id", "android");
			    	TextView title = (TextView) alert.findViewById(titleId);
			    	if (title != null) {
			    		title.setGravity(Gravity.CENTER);
			    	}
					
				} else {
					Intent walkthough = new Intent(Mainscreen.this, Testingflow.class);
					startActivity(walkthough);
					
					finish();
				}
			}
		});		
		
		
		
		RefreshQuotaLayout();
		
	}
	
	/**
	 * Draws the quota panel. It shows the remaining count and a six-step ring icon, lays out the
	 * views for State_Quota, then overrides the "more" hint according to whether any quota is
	 * left.
	 */
	private void RefreshQuotaLayout() {
		
		Log.d("test","RefreshQuotaLayout: "+State_Quota);
		
		// Refresh icon
		int quota = prefs.getInt("Panic_Alarm_Quota",-1);
		int limit = prefs.getInt("Panic_Alarm_Quota_Limit",-1);
		
		Log.d("PanicAlarm","Quota used: "+quota);
		Log.d("PanicAlarm","Quota limit: "+limit);
		
		// Quota never read: empty ring and 0 of 0.
		if (quota == -1) {		
			img_quota_value.setImageResource(R.drawable.q0_of_6_circle);
			tv_quota_value.setText("0");
			tv_quota_limit.setText("0");
		} else {
			
			int n = 1;
			
			if (limit     == 0) {
				n = 0;
			} else {				
				// Integer division rounds the remaining share down to sixths. For example, limit
				// 10 with 3 used gives 7*6/10 = 42/10 = 4, which is the four-of-six ring. A limit
				// of 0 is handled separately to avoid division by zero.
				n = ((limit - quota) * 6) / limit;
			}
			
			tv_quota_value.setText(""+(limit - quota));
			
			// Only 0 to 6 have an image. A value outside that range, such as a negative remaining
			// count, matches no case and the previous image stays.
			switch (n) {
				case 0:
					img_quota_value.setImageResource(R.drawable.q0_of_6_circle);	
					break;
				case 1:
					img_quota_value.setImageResource(R.drawable.q1_of_6_circle);	
					break;
				case 2:
					img_quota_value.setImageResource(R.drawable.q2_of_6_circle);	
					break;
				case 3:
					img_quota_value.setImageResource(R.drawable.q3_of_6_circle);	
					break;
				case 4:
					img_quota_value.setImageResource(R.drawable.q4_of_6_circle);	
					break;
				case 5:
					img_quota_value.setImageResource(R.drawable.q5_of_6_circle);	
					break;
				case 6:
					img_quota_value.setImageResource(R.drawable.q6_of_6_circle);	
					break;
			}
			
			tv_quota_limit.setText(""+limit);
					
		}
		

		
		// information conclause
		if (State_Quota == 0) {
			
			// Normal state: both extra panels hidden, the info icon shown, and the more hint
			// prepared in red but hidden. The override below may show it.
			layout_quota_info.setVisibility(View.GONE);
			layout_quota_zero.setVisibility(View.GONE);
			
			but_quota_info.setVisibility(View.VISIBLE);
			but_quota_info.setBackgroundResource(R.drawable.info_icon);
			
			tv_quota_conclude.setPaintFlags(tv_quota_conclude.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_contact_email.setPaintFlags(tv_contact_email.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			
			tv_quota_more.setPaintFlags(tv_quota_more.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_quota_more.setText(getString(R.string.Main_Emergency_Quota_More_Info));
			tv_quota_more.setTextColor(Color.rgb(255, 0, 0));
			tv_quota_more.setVisibility(View.GONE);
			
			img_quota_more.setVisibility(View.GONE);
			
		} else if (State_Quota == 1) {
			// Info state: the info panel is shown with a cross icon, and the more hint and arrow
			// are hidden.
			layout_quota_info.setVisibility(View.VISIBLE);
			layout_quota_zero.setVisibility(View.GONE);
			
			but_quota_info.setVisibility(View.VISIBLE);
			but_quota_info.setBackgroundResource(R.drawable.cross_icon);			
			
			tv_quota_conclude.setPaintFlags(tv_quota_conclude.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_contact_email.setPaintFlags(tv_contact_email.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			
			tv_quota_more.setVisibility(View.GONE);
			
			img_quota_more.setVisibility(View.GONE);			
			
		} else if (State_Quota == 2) {
			// Hint state: the info button is hidden and the red "more" hint with its arrow is
			// shown.
			layout_quota_info.setVisibility(View.GONE);
			layout_quota_zero.setVisibility(View.GONE);
			
			but_quota_info.setVisibility(View.GONE);
			
			tv_contact_email.setPaintFlags(tv_contact_email.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			
			tv_quota_more.setVisibility(View.VISIBLE);
			
			img_quota_more.setVisibility(View.VISIBLE);
			
			tv_quota_conclude.setPaintFlags(tv_quota_conclude.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_quota_more.setPaintFlags(tv_quota_more.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_quota_more.setText(getString(R.string.Main_Emergency_Quota_More_Info));
			tv_quota_more.setTextColor(Color.rgb(255, 0, 0));
			
		} else {
			// Key entry state: the zero-quota panel with the key boxes is shown, the more hint is
			// hidden, and the first key box is made focusable.
			layout_quota_info.setVisibility(View.GONE);
			layout_quota_zero.setVisibility(View.VISIBLE);
			
			but_quota_info.setVisibility(View.GONE);
			
			tv_contact_us_email.setPaintFlags(tv_contact_email.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			
			img_quota_more.setVisibility(View.GONE);
			tv_quota_more.setVisibility(View.GONE);
			
			tv_quota_conclude.setPaintFlags(tv_quota_conclude.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			tv_quota_more.setPaintFlags(tv_quota_more.getPaintFlags()& (~Paint.UNDERLINE_TEXT_FLAG));
			
			EditText et_txt1 = (EditText)findViewById(R.id.editKey1);
			et_txt1.setFocusable(true);
       		
		}
		
		Log.d("test","quota: "+quota+","+limit+","+State_Quota);
		
		// With nothing left (never read, or used equals limit), states 0 and 2 show the more hint
		// and arrow and hide the key panel. With quota left, the hint is hidden in every state.
		if ((quota == -1) || (quota == limit)) {
			
			if ((State_Quota == 0) || (State_Quota == 2)) {
				tv_quota_more.setVisibility(View.VISIBLE);
				img_quota_more.setVisibility(View.VISIBLE);
				layout_quota_zero.setVisibility(View.GONE);
			} else {
				tv_quota_more.setVisibility(View.GONE);
				img_quota_more.setVisibility(View.GONE);				
			}
			
		} else {
			
			tv_quota_more.setVisibility(View.GONE);
			img_quota_more.setVisibility(View.GONE);			
			
		}
		
	
		// Runs only when editbox_lost_focus was set, and resets it so the boxes are re-enabled
		// once.
		if (editbox_lost_focus == true) {
			editbox_lost_focus = false;
			
			et_name.setFocusable(true);
			et_name.setFocusableInTouchMode(true);		
			et_phone.setFocusable(true);
			et_phone.setFocusableInTouchMode(true);		
			et_email.setFocusable(true);
			et_email.setFocusableInTouchMode(true);		
			
			
		}
		
	}
	
	// A valid key has 12 digits or upper case letters and starts with '3' or '6'
	private Boolean checkQuotaKey(String str){
		// Set when a disallowed character is seen. The loop still checks the remaining characters
		// before the result is used.
		boolean result=false;
        Log.d("test","test: "+str);
        // Any length other than 12 fails before any character is read, which also covers an empty
        // string.
        if(str.length()!=12) return false;
        char c = str.charAt(0);
        // The first-character test runs once here. The loop then checks all twelve positions,
        // including position 0 again.
        if(c=='3'||c=='6'){
        	for(int i=0;i<12;i++){
		        c= str.charAt(i);
        		if(c>='0'&&c<='9'){
		        	Log.d("test","number: "+c);
		        }else if(c>='A'&&c<='Z'){
		        	Log.d("test","character: "+c);
		        }else{
                	// Anything outside 0-9 and A-Z, such as a dash or a lower-case letter, marks
                	// the key invalid. For example, "3ABC-DEF1234" fails on the dash.
                	result=true;
                	Log.d("test","invalid char:"+c);
		        }
        	}
                if(result)  return false;
                else return true;
        }
		// Reached when the first character is neither '3' nor '6'.
		return false;	
	}
	
}
