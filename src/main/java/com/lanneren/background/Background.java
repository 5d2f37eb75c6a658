/*
 * Runs as a sticky foreground service that keeps a Bluetooth LE panic tracker in reach. It scans
 * on a timed duty cycle for the advertisement whose address equals the stored Panic_Alarm_ID,
 * reads a state byte from it, then binds BluetoothLEService and drives GATT reads, writes and
 * notifications from the broadcasts it receives. A single BroadcastReceiver dispatches those
 * events along with Bluetooth, location, firmware-update and alarm broadcasts, sharing state with
 * Mainscreen through SharedPreferences flags. On an alarm, queued contacts are posted to the
 * server one at a time through PostDeviceSOSToServer, taskFinish and the location timer, and
 * periodic alarms fetch quota and history data.
 */
package com.lanneren.background;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Mainscreen;
import com.lanneren.panicalarm.R;
import com.lanneren.ulity.BluetoothLEService;
import com.lanneren.ulity.SampleGattAttributes;

import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started, not bound; implementing AsyncTaskResult lets every ServerCommunication task launched
 * here hand its reply to taskFinish, so all network results come back through that one method.
 */
@SuppressLint("SimpleDateFormat")
public class Background extends Service implements AsyncTaskResult<String>{

	/**
	 * Adapter from the system BluetoothManager, refreshed by InitBLE; scanLeDevice starts and
	 * stops LE scans on it with mLeScanCallback.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Receives the parsed server log entries in taskFinish.
	 */
	private DatabaseHandler db;
    /**
     * Duty-cycle scan timer created by StartImproveSpeed and nulled by StopImproveSpeed; a null
     * value is how StartImproveSpeed knows no cycle is running.
     */
    private Timer StartTimer;
    /**
     * One-second poll that waits for a location fix before sending the location report; null while
     * idle.
     */
    private Timer LocationTimer;
    private Timer StopTimer;
    private Timer RepeatSend;
    /**
     * Seconds into the current scan cycle, counted 0 to rate_limit-1 by the StartTimer task, which
     * starts a scan at 0 and stops it when the count equals rate.
     */
    private int timer_second = 0;
    /**
     * Cycle length in seconds, set to 5 by StartImproveSpeed; rate is the scan-on seconds per
     * cycle, read from Select_Scan_Rate and clamped to this limit.
     */
    private int rate_limit = 0;
    private int rate = 0;
   
    // Constans
    private static final int SCAN_PERIOD = 5000;
    /**
     * Progress codes that may arrive in the DFU progress broadcast's EXTRA_DATA; the receiver acts
     * on COMPLETED and ABORTED, passes 0 to 100 through, and ignores the other negative codes.
     */
    public static final int DFU_PROGRESS_CONNECTING = -1;
    public static final int DFU_PROGRESS_STARTING = -2;
    public static final int DFU_PROGRESS_ENABLING_DFU_MODE = -3;
    public static final int DFU_PROGRESS_VALIDATING = -4;
    public static final int DFU_PROGRESS_DISCONNECTING = -5;
    public static final int DFU_PROGRESS_COMPLETED = -6;
    public static final int DFU_PROGRESS_ABORTED = -7;
	private String WIFI_STATE_CHANGED="android.net.wifi.WIFI_STATE_CHANGED";
    
    // System Values
	private Handler mHandler;
	/**
	 * Preferences from the application object; alarm flags, the device ID, firmware mode and scan
	 * settings shared with Mainscreen live here and outlast service restarts.
	 */
	private SharedPreferences prefs;
	/**
	 * False until the first fix after InitComp; that first fix re-posts the foreground
	 * notification.
	 */
	private boolean Located = false;
	/**
	 * Static so the last coordinates outlive a recreated service in the same process; InitGPS, the
	 * location listener and send_location_to_server read and write them.
	 */
	private static double latitude = 0.0;
	private static double longitude = 0.0;
	private static double accuracy = 0.0;
    /**
     * True between a GATT connected and disconnected broadcast; onStartCommand only starts a
     * connection attempt while it is false.
     */
    private boolean DeviceConnected = false;
    /**
     * Set false on connect and true on the first EXTRA_DATA broadcast; onStartCommand writes the
     * stop bytes to the tracker at once only when it is true.
     */
    private boolean ConnReady = false;
    
    // Broadcast
    public static final String ACTION_CONNECTIVITY_STATE_CHANGED="android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_LOCATION_PROVIDERS_CHANGED ="android.location.PROVIDERS_CHANGED";
    public static final String ACTION_LOCATION_JSON_SEND="android.location.json.send";
    public static final String ACTION_WIFI_STATE_CHANGED="android.net.wifi.WIFI_STATE_CHANGED";

    /**
     * Intents that the small *_Status_Read and History_Status_Save helpers broadcast so the UI can
     * refresh.
     */
    public static final String BATTERY_STATUS_READ = "com.panic.alarm.status.read";
    public static final String QUOTA_STATUS_READ = "com.panic.alarm.quota.read";
    public static final String QUOTA_UPDATE_SUCCESS = "com.panic.alarm.quota.sucess";
    public static final String QUOTA_UPDATE_FAILED = "com.panic.alarm.quota.failed";
    public static final String HISTORY_STATUS_SAVE = "com.panic.alarm.history.save";
    public static final String SOS_STATUS_READ = "com.panic.alarm.status.sos";
    public static final String FIRMWARE_STATUS_UPDATE = "com.panic.alarm.firmware.update";
    public static final String ACTION_FIRMWARE_UPDATE = "com.panic.alarm.ACTION_FIRMWARE_UPDATE";
    public static final String ACTION_FIRMWARE_UPDATE_CONFIRM = "com.panic.alarm.ACTION_FIRMWARE_UPDATE_CONFIRM";
    public static final String ACTION_ENABLE_GPS = "com.panic.alarm.sos.enable";
    public static final String ACTION_DISABLE_GPS = "com.panic.alarm.sos.disable";
    public static final String ACTION_STOP_DFU = "com.panic.alarm.stop.dfu";
    public static final String SOS_STOP_ALARM_TEST = "com.panic.alarm.stop.alarm.test";
    
    
    public static final String SCAN_FAILED_ALREADY_STARTED = "Scan Failed: Already Started";
    public static final String SCAN_FAILED_APPLICATION_REGISTRATION_FAILED = "Scan Failed: Application Registration Failed";
    public static final String SCAN_FAILED_INTERNAL_ERROR = "Scan Failed: Internal Error";
    public static final String SCAN_FAILED_FEATURE_UNSUPPORTED = "Scan Failed: Feature Unsupported";

    // GPS System
    private LocationManager mlocManager;
    private LocationListener mlocListener;
    private Backgroundapplication app;
    
    // BLE Setting
    private BluetoothManager bluetoothManager;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private ScanFilter scanFilter;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    /**
     * Set when the GATT service binds and cleared when its process goes away; every GATT helper
     * calls it directly, so those helpers only work after binding.
     */
    private static BluetoothLEService mBluetoothLeService=null;
    
    // JSON Data
    private String lang_to_json = "";
    private String receiver_info = "";
    /**
     * Last JSON bodies built for the SOS and location posts.
     */
    public static String Phone_Json = "";
    public static String Location_Json = "";
    /**
     * send_sms is cleared before each SOS post and tested first in taskFinish; skip_sms holds the
     * inverse of the current contact's SMS setting and decides whether a 202 reply leads to a
     * location report.
     */
    public static Boolean send_sms = false;
    public static Boolean skip_sms = false;
	/**
	 * Static, so it outlives the service instance; once set, later start commands only connect
	 * when they carry Start_Background_Service.
	 */
	public static boolean start_from_mainscreen = false;
    
	/**
	 * Treats each start intent as a set of independent boolean commands checked in a fixed order:
	 * connect, stop test sound, stop SOS sound, stop service, fetch device logs, request quota. An
	 * exception ends processing silently, and START_STICKY asks the system to recreate the service
	 * after it is killed.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	Log.d("PanicAlarm","Start Background: "+start_from_mainscreen);
    	
    	try{
    		// A sticky service restarted by the system gets no intent.
    		if(intent == null) intent = new Intent();
            Boolean StartService = intent.getBooleanExtra("Start_Background_Service",false);
            
        	Log.d("PanicAlarm","Check StartService: "+ StartService);
        	
        	// The first start in a process always tries to connect; afterwards only an explicit
        	// Start_Background_Service extra does, and never while a device is connected.
        	if(StartService || (!start_from_mainscreen)){
        		if(!DeviceConnected){
        			// Set before connecting so later plain start commands do not scan again.
        			start_from_mainscreen = true;
    	        	ConnectingWatch();
        		}
        	}
    		
            Boolean StopSound = intent.getBooleanExtra("Stop_SOS_Sound",false);
            Boolean StopTestSound = intent.getBooleanExtra("Stop_TEST_SOS_Sound",false);
        	Log.d("PA_Debug","Check Stop Sound: "+ StopSound+","+ StopTestSound);
        	
        	if(StopTestSound){
            	Log.d("PanicAlarm","Check StopTestSound: "+ StopTestSound);
            	// Clears the test flag that check_alarm_start and the CURRENT_DATA branch consult
            	// before the sound is turned off.
            	prefs.edit().putBoolean("Panic_Alarm_SOS_Testing", false).commit();
            	AlertSound(false);
            	
        	}
    			
        	if(StopSound){
            	// The flag is a hand-off: if the link is not ready it stays true and the
            	// CURRENT_DATA branch writes the bytes later; if ready they are written now and
            	// the flag is cleared.
            	prefs.edit().putBoolean("SOS Alarm Stopped", true).commit();    		
            	if(ConnReady){
            		Log.d("PA_Debug","Send to Stop Alarm immediately!");
            		try{
            			if(RepeatSend != null) RepeatSend.cancel();
        				RepeatSend = new Timer();
        			}catch(Exception ex){
        				
        			}
            		byte[] sdata = new byte[2];
            		sdata[0] = (byte)0x60;
            		sdata[1] = (byte)0x02;
            		SendInfoSOSWatch(mBluetoothLeService.getSupportGattServices(),sdata);
                	prefs.edit().putBoolean("SOS Alarm Stopped", false).commit();
            	}
        	}
        	
        	
            Boolean StopService = intent.getBooleanExtra("Stop_Background_Service",false);
        	Log.d("PanicAlarm","StopService: "+ StopService);
        	
        	// stopService only leads to onDestroy later, so the receivers are released here first;
        	// the repeat unregister in onDestroy then fails inside its try block.
        	if(StopService){
	            Intent Stopintent = new Intent(getApplicationContext(), Background.class);
	            stopService(Stopintent);
                BroadcastUnRegister();
        	}
        	
        	// check logging everytime by request
            Boolean CheckLogging = intent.getBooleanExtra("Check_Deivce_Logging",false);
        	// Fetches device info as server action 0; taskFinish stores the quota counts and
        	// history from the reply.
        	if(CheckLogging){
        		GetDeviceInformationFromServer();
        	}
			
            Boolean IncreaseAlertLimit = intent.getBooleanExtra("Increase Alert Limit",false);
            // Sends the quota request as server action 4; taskFinish turns the outcome into
            // QUOTA_UPDATE_SUCCESS or QUOTA_UPDATE_FAILED.
            if(IncreaseAlertLimit){
            	
            	Log.d("test","Increase Alert Limit");
            	RequestQuotaFromServer();
            }
            
            
    	}catch(Exception ex){
    		
    	}

    	return START_STICKY;
    	
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; clients cannot bind to it.
		return null;
	}

    /**
     * InitComp must run first because InitGPS, InitBLE, CheckQuota and the receiver all read prefs
     * through app.
     */
    @Override
    public void onCreate() {
        Log.d("PanicAlarm","Service Created");
    	InitComp();
		prefs = app.getPrefs();
		// Location updates start here only when GPS Setting is 1; otherwise they start when
		// ACTION_ENABLE_GPS arrives, which the receiver sends itself on a GATT connect or
		// disconnect.
		if(prefs.getInt("GPS Setting", 0)==1){
			InitGPS();
		}
    	mHandler = new Handler();
    	
        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Only warns; setup continues even without BLE support.
            Toast.makeText(this, "BLE Not Supported",
                    Toast.LENGTH_SHORT).show();
        }
    	InitBLE();
    	BroadcastRegister();
		// Id 17099 is reused by the location listener, so its call replaces this notification
		// instead of adding a second one.
		startForeground(17099, getMyActivityNotification("Ready"));
		AlarmManager();
		CheckQuota();
		
        super.onCreate();
    }
	
	/**
	 * Starts the scan cycle only when Bluetooth is on; when it is off nothing is scheduled, and
	 * scanning resumes from the receiver's STATE_ON case, which requires BTTurnOff set by an
	 * earlier off transition.
	 */
	private void ConnectingWatch() {
    	Log.d("PA_Debug","ConnectingWatch");
	    // This local adapter only checks the state; InitBLE refreshes the field that scanLeDevice
	    // uses.
	    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(mBluetoothAdapter.isEnabled()){
	    	Log.d("PA_Debug","Start Scanning");
	    	InitBLE();
			StartImproveSpeed();
		}
	}

	/**
	 * Schedules a one-shot Terminate_by_system broadcast 15 minutes from now with request code 1;
	 * on KitKat and later setExact is used because plain set may be deferred there.
	 */
	private void AlarmManager() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 15); 
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		Log.d("PanicAlarm","Check time waiting : "+sdf.format(cal.getTime()));
		Intent intent = new Intent("Terminate_by_system");
		intent.putExtra("msg", "Terminate_by_system");
		PendingIntent pi = PendingIntent.getBroadcast(this, 1,intent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		}else{
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		}
	}

	/**
	 * Schedules the Checking_SOS_Quota broadcast a random 1 to 15 minutes ahead when
	 * Last_Checking_Quota_Time has passed, which holds for the default 0, and otherwise one day
	 * plus that offset ahead. Both branches, the receiver and taskFinish use request code 1026
	 * with the same action.
	 */
	private void CheckQuota() {
    	Calendar CurrentTime = Calendar.getInstance();
    	if(CurrentTime.getTimeInMillis() > prefs.getLong("Last_Checking_Quota_Time", 0)){
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			Random ran = new Random();
			// nextInt(15) returns 0 to 14, so the offset is 1 to 15 minutes; a draw of 6 adds 7,
			// turning 10:00 into 10:07.
			cal.add(Calendar.MINUTE, ran.nextInt(15) + 1);
			Log.d("PanicAlarm","Check internet time: "+ sdf.format(cal.getTime()));
			Intent intent = new Intent("Checking_SOS_Quota");
			PendingIntent pi = PendingIntent.getBroadcast(this, 1026,intent,
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
				am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
			}else{
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
			}
    	}else{
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			// Next day
			Random ran = new Random();
			cal.add(Calendar.DAY_OF_YEAR, 1);
			cal.add(Calendar.MINUTE, ran.nextInt(15) + 1);
			Log.d("PanicAlarm","Check internet time: "+ sdf.format(cal.getTime()));
			Intent intent = new Intent("Checking_SOS_Quota");
			PendingIntent pi = PendingIntent.getBroadcast(this, 1026,intent,
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
				am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
			}else{
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
			}
    	}
    	
    	
	}
	
	/**
	 * Undoes the setup; steps whose resource may never have been created or was already released
	 * are wrapped in try blocks or null checks so the rest still runs.
	 */
	@Override
    public void onDestroy() {
        Log.d("PanicAlarm","Service Destroy");
        StopImproveSpeed();
        try{
        	scanLeDevice(false);
        }catch(Exception ex){
        	
        }
        DeviceConnected = false;
        // Released here too, as the service may be stopped without the stop extra.
        try{
        	BroadcastUnRegister();
        }catch(Exception ex){
        	
        }
        try{
        	// unbindService throws when no binding exists, for example before any tracker was
        	// found.
        	unbindService(mServiceConnection);
        }catch(Exception ex){
        	
        }
        StopLocationTimer();
        if(mlocManager != null && mlocListener != null){
        	mlocManager.removeUpdates(mlocListener);
        }
        if(player != null){
        	player.release();
        }
        if(RepeatSend != null){
        	RepeatSend.cancel();
        }
        
        super.onDestroy();
    }
    
	/**
	 * Casts the application context, so the manifest must declare Backgroundapplication as the
	 * application class.
	 */
	private void InitComp() {
        app = (Backgroundapplication) getApplicationContext();
        prefs = app.getPrefs();
        db = new DatabaseHandler(getApplicationContext());
        Located = false;
	}
	
	/**
	 * Refreshes the adapter field, needed again after Bluetooth is switched back on; also stores
	 * Scan Mode 2 in prefs.
	 */
	private void InitBLE() {
	    bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	    mBluetoothAdapter = bluetoothManager.getAdapter(); // BT
	    prefs.edit().putInt("Scan Mode",2).commit();
	}
	
    private String getProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String provider = mlocManager.getBestProvider(criteria, true);
        return provider;
    }	

	/**
	 * Registers one listener with each enabled provider at 1000 ms and the distance chosen by
	 * Setting_Distance_Interval, then seeds the coordinates from a last known fix, preferring the
	 * network provider and trying GPS only when the network fix is missing or exactly 0,0.
	 */
	private void InitGPS(){

        boolean isGPSEnabled = false;

        // flag for network status
        boolean isNetworkEnabled = false;
        boolean is_Lat_Long_Valid = false;
        
        float distance = 0;
        int time = 1000;
        
        // Settings 0, 1 and 2 give a minimum distance of 0, 2 and 10 metres; any other value keeps
        // 0.
        if(prefs.getInt("Setting_Distance_Interval", 0)==0){
        	distance=0;
        }else if(prefs.getInt("Setting_Distance_Interval", 0)==1){
        	distance=2;
        }else if(prefs.getInt("Setting_Distance_Interval", 0)==2){
        	distance=10;
        }
        
        Location location = null;
		try{
			mlocManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        mlocListener = new MyLocationListener();

	        //getting GPS status
	        if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	        	isGPSEnabled = true;
	        	mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, distance, mlocListener);
	        }

	        //getting network status
            if (mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            	isNetworkEnabled = true;
            	mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, time, distance, mlocListener);
            }
            
            Log.d("PanicAlarm", "Init GPS:"+time+","+distance);
        } catch(Exception e) {
        	Log.d("PanicAlarm","Exception GPS");
        	app.sendGA_Report(app.getDefaultTracker(),"Background_Service", "No GPS");  
            // try network provider instead
            try{ 
            	mlocManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	        mlocListener = new MyLocationListener();
                mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, time, distance, mlocListener);

            }
            catch (Exception ex1){
            }   
        }
       
        if(isNetworkEnabled){
	        location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        Log.d("GPS", "Provide: Network");
	        if(Mainscreen.ask_system_option()!=0){
	        	Toast.makeText(getApplicationContext(), "Provide: Network", Toast.LENGTH_LONG).show();
	        }
	        if(location != null){
	            latitude = location.getLatitude();
	            longitude = location.getLongitude();
	            accuracy = location.getAccuracy();
	            
	        	// A fix at exactly 0,0 counts as no fix, which lets the GPS lookup try next.
	        	if(latitude != 0 || longitude !=0){
	        		is_Lat_Long_Valid = true;
	        	}
	        }
        }
        
        if(isGPSEnabled && (!is_Lat_Long_Valid)){
	        location = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        Log.d("GPS", "Provide: GPS");
	        if(Mainscreen.ask_system_option()!=0){
	        	Toast.makeText(getApplicationContext(), "Provide: GPS", Toast.LENGTH_LONG).show();
	        }
	        if(location != null){
	            latitude = location.getLatitude();
	            longitude = location.getLongitude();
	            accuracy = location.getAccuracy();
	            
	        	if(latitude != 0 || longitude !=0){
	        		is_Lat_Long_Valid = true;
	        	}
	        }
        }
        
        if(!isGPSEnabled && !isNetworkEnabled){
            Log.d("GPS", "Provide: None");
	        if(Mainscreen.ask_system_option()!=0){
	        	Toast.makeText(getApplicationContext(), "Provide: None", Toast.LENGTH_LONG).show();
	        }
        }
        

        // location here is whichever fix passed the check, network or GPS, so its values are
        // copied again and pushed to the app through SetLocationXY.
        if(is_Lat_Long_Valid){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
        	  		
    		app.SetLocationXY(location.getLatitude(),location.getLongitude());
    		Log.d("PanicAlarm", "lat: " + latitude + ";long: " + longitude+";"+accuracy);           
        }
	}
    
    /**
     * Keeps the static coordinates and the app's copy current, and sets Got Location, which the
     * location timer polls before sending a report.
     */
    private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			Log.d("PanicAlarm", "Update Location");  
			if (location != null) {
				// Only the first fix since InitComp re-posts the foreground notification.
				if(!Located){
					Located = true;
					// Put in Foreground
					startForeground(17099, getMyActivityNotification("Ready"));
				}
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				accuracy = location.getAccuracy();
				// Send location onward
				app.SetLocationXY(location.getLatitude(),location.getLongitude());
				if(Mainscreen.ask_system_option()!=0){
					Toast.makeText(getApplicationContext(), "lat: "+latitude+";\nlong: "+longitude, Toast.LENGTH_LONG).show();
				}
				Log.d("PanicAlarm", "lat: " + latitude + ";long: " + longitude+";accuracy: "+accuracy);   			
				prefs.edit().putBoolean("Got Location", true).commit();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
    		
    }
    
    /**
     * Created once from the bundled ring asset and reused across alarms; released in onDestroy.
     */
    private MediaPlayer player;
    /**
     * Music stream volume saved when playback starts and restored when it stops.
     */
    private int currentVolume;
	/**
	 * true raises the music stream to its maximum, routes it to the speaker and loops the ring
	 * until called with false; e.g. volume 6 of 15 goes to 15 and back to 6. prepare runs on every
	 * start because a stopped MediaPlayer must be prepared again; starting while already playing
	 * makes prepare throw, which is caught and logged.
	 */
	private void AlertSound(boolean play) {
		try{
	    	if(player == null){
	    		AssetFileDescriptor afd = getAssets().openFd("sound/ring.mp3");
	    		player = new MediaPlayer();
	    		player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	    		afd.close();
	    	}
			AudioManager am= (AudioManager)
					getSystemService(Context.AUDIO_SERVICE);
	    	if(player != null){
	    		if(play){
			    	currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			        am.setMode(AudioManager.MODE_IN_CALL);
			        am.setSpeakerphoneOn(true);
			        am.setStreamVolume(AudioManager.STREAM_MUSIC, max,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
			        player.setLooping(true);
			        player.prepare();
			    	player.start();   		
	    		}else{
			    	 am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			    	 am.setMode(AudioManager.MODE_NORMAL);
			    	 // The volume saved by a start is restored only if this player is playing.
			    	 if(player.isPlaying())
			    		 am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);	
			    	 player.stop();
	    		}
	    	}
		}catch(Exception ex){
			Log.d("PA_Debug","Throw exception");
			Log.d("PA_Debug",ex.getMessage());
		}
	}

	/**
	 * Acts on an SOS advertisement outside test mode, or while an SOS test is flagged, and only if
	 * the alarm dialog is not already on. Setting ReadingCurrentData makes the next EXTRA_DATA
	 * enable current-data notifications instead of a battery read.
	 */
	private void check_alarm_start(){
		Log.d("PA_Debug","check_alarm_start: "+ prefs.getBoolean("Panic_Alarm_Dialog_On",false));
		
		if(!prefs.getBoolean("Panic_Alarm_Test_Mode", false) 
				|| prefs.getBoolean("Panic_Alarm_SOS_Testing", false)){
			if(!prefs.getBoolean("Panic_Alarm_Dialog_On",false)){
				ReadingCurrentData = true;
				ReadingBattery = false;
				prefs.edit().putBoolean("SOS Alarm Stopped", false).commit();
				
				// Real alarm: open Mainscreen, queue each enabled contact by copying
				// Setting_Contact_Account_n to Send_Contact_Account_n, and start the post chain; a
				// test only broadcasts the status and plays the sound.
				if(!prefs.getBoolean("Panic_Alarm_SOS_Testing", false)){
					prefs.edit().putBoolean("Trigger_Panic_Alarm_Dialog_On",true).commit();
					Intent mainscreen = new Intent(this,Mainscreen.class);
					mainscreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mainscreen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(mainscreen);
					
      				if(prefs.getBoolean("Setting_Contact_Account_1", false)){
	    				prefs.edit().putBoolean("Send_Contact_Account_1",true).commit();
	    			}else{
	    				prefs.edit().putBoolean("Send_Contact_Account_1",false).commit();
	    			}
					
					if(prefs.getBoolean("Setting_Contact_Account_2", false)){
	    				prefs.edit().putBoolean("Send_Contact_Account_2",true).commit();
	    			}else{
	    				prefs.edit().putBoolean("Send_Contact_Account_2",false).commit();
	    			}
				
					if(prefs.getBoolean("Setting_Contact_Account_3", false)){
	    				prefs.edit().putBoolean("Send_Contact_Account_3",true).commit();
	    			}else{
	    				prefs.edit().putBoolean("Send_Contact_Account_3",false).commit();
	    			}
					
					// Cleared so the location timer started after the SOS post waits for a fix
					// that arrives from this point on.
					prefs.edit().putBoolean("Got Location", false).commit();
					
					// Posts the first queued contact; taskFinish posts the rest one by one. With
					// accounts 1 and 3 enabled the order is 1, then 3, then a device info fetch.
					PostDeviceSOSToServer();
				}else{
					Log.d("PA_Debug","Testing in progress!");
					SOS_Status_Read();
					prefs.edit().putBoolean("SOS Alarm Stopped", false).commit();
					AlertSound(true);
				}
			}
		}
		
	}

    // Decodes space separated hex bytes by XOR with bytes of the stored device address
    private String CurrentDecodeData(String Raw) {
    	String FinishDecode = "";
    	// The ID is the tracker address as matched in onLeScan, in XX:XX:XX:XX:XX:XX form;
    	// substrings 15-17, 12-14, 3-5 and 0-2 are its sixth, fifth, second and first bytes. With
    	// no stored ID the data comes back undecoded.
    	String Trim = prefs.getString("Panic_Alarm_ID", "----");
    	if(Trim.equals("----")){
    		return Raw;
    	}
    	BigInteger RPw1 = new BigInteger(Trim.substring(15, 17),16);
    	BigInteger RPw2 = new BigInteger(Trim.substring(12, 14),16);
    	BigInteger RPw3 = new BigInteger(Trim.substring(3, 5),16);
    	BigInteger RPw4 = new BigInteger(Trim.substring(0, 2),16);

    	// Walks Raw three characters per byte, so Raw must be non-empty hex pairs separated by
    	// single spaces. Byte n uses key byte n%4 shifted right by n/4: byte 0 uses the sixth
    	// address byte, byte 4 that byte shifted by 1, byte 8 shifted by 2.
    	for(int i=0 ; i < Raw.length() ; i = i+3){
	    	BigInteger RawByte = new BigInteger(Raw.substring(i, i+2),16);
	    	if(((i/3) % 4) == 0){
		    	BigInteger Pw1 = RPw1.shiftRight(((i/3)/4));
		    	RawByte = RawByte.xor(Pw1);
	        }else if(((i/3) % 4) == 1){
		    	BigInteger Pw2 = RPw2.shiftRight(((i/3)/4));
		    	RawByte = RawByte.xor(Pw2);
	        }else if(((i/3) % 4) == 2){
		    	BigInteger Pw3 = RPw3.shiftRight(((i/3)/4));
		    	RawByte = RawByte.xor(Pw3);
	        }else if(((i/3) % 4) == 3){
		    	BigInteger Pw4 = RPw4.shiftRight(((i/3)/4));
		    	RawByte = RawByte.xor(Pw4);
	        }
	    	// Each result is padded to two upper-case hex digits after a space, and substring(1)
	    	// then drops the leading space; e.g. Raw "00" with sixth address byte 0x02 gives "02".
	    	FinishDecode = FinishDecode+(RawByte.toString(16).toUpperCase().length() == 1?" 0":" ")+RawByte.toString(16).toUpperCase();
    	}
    	Raw = FinishDecode.substring(1);
    	
		return Raw;
	}
    
	/**
	 * Checks the default adapter's state but scans on the mBluetoothAdapter field, so InitBLE must
	 * have run; with Bluetooth off the call does nothing.
	 */
	private void scanLeDevice(final boolean enable) {
        // make sure BT is actually on before calling into it
	    if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
            if (enable) {
            	Log.d("test","Scan Enable 2");
            	mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
            	Log.d("test","Scan Disable 2");
            	mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
	    }
    }

	/**
	 * Legacy scan callback; every device except the one whose address equals Panic_Alarm_ID is
	 * ignored.
	 */
	@SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
    new BluetoothAdapter.LeScanCallback() {
		
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
    		if (scanRecord.length > 0) {   			
    			Log.d("Scan Device", "onLeScan: " + device.getName());
	    		try {

					// On a match the address is kept in Conadd for the GATT connection and the DFU
					// service.
					if (device.getAddress().equals(prefs.getString("Panic_Alarm_ID","---"))) {
						Conadd = device.getAddress();
						
						sos_alarm_mode = false;
						// advertising field 0x02 0x0A carries the tracker state
						for(int i = 0 ; i < scanRecord.length-2 ; i++){
							if(((scanRecord[i]&0xff) == 0x02) && ((scanRecord[i+1]&0xff) == 0x0A)){
								tx_power = scanRecord[i+2]&0xff;
								// Value 0 returns and leaves scanning on, unless a firmware update
								// mode is set, in which case the match goes on to connect as
								// usual.
								if(tx_power == 0){
									Log.d("PA_Debug","Pair Mode");
									Mainscreen.WriteDownBLE("Pair Mode"); 
									prefs.edit().putBoolean("SOS Alarm Stopped", false).commit();
									if(prefs.getInt("Firmware_Update_Mode", 0) != 0){
									}else{
										return;
									}
								}else if((tx_power >= 4) || (tx_power == 1)){
									sos_alarm_mode = true;
									if((Mainscreen.debug_option & Mainscreen.DEBUG_PHONE_CALL_SOS_ID) == Mainscreen.DEBUG_PHONE_CALL_SOS_ID){
										Toast.makeText(getApplicationContext(), "ID:"+tx_power, Toast.LENGTH_LONG).show();
									}
									
									Log.d("PA_Debug","Tx Power Record: "+tx_power+","+prefs.getInt("SOS Alarm ID", 256));
									// The last ID is stored so a repeat of the same ID does not
									// retrigger; the default 256 cannot equal a byte, so the first
									// SOS always triggers, and ID 5 triggers every time it is
									// seen.
									if(prefs.getInt("SOS Alarm ID", 256) != tx_power || tx_power == 5){
										Log.d("PA_Debug","SOS Mode");
										prefs.edit().putInt("SOS Alarm ID", tx_power).commit();
								        ReadingBattery = false;
									    Mainscreen.WriteDownBLE("SOS Mode: "+tx_power); 
								        check_alarm_start();
									}
								}else{
									prefs.edit().putBoolean("SOS Alarm Stopped", false).commit();
									ReadingBattery = true;
								}
								
							}else{
								prefs.edit().putBoolean("SOS Alarm Stopped", false).commit();
								ReadingBattery = true;
							}
						}
						
						if(!sos_alarm_mode){
							prefs.edit().putBoolean("SOS Alarm Stopped", false).commit();
						}
						
						// Stops the scan cycle, sends ACTION_DISABLE_GPS to drop location updates,
						// then binds BluetoothLEService, whose onServiceConnected calls
						// connect(Conadd).
						Mainscreen.WriteDownBLE("STOP mLeScanCallback");
						StopImproveSpeed();
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						
						Intent BroadData = new Intent(ACTION_DISABLE_GPS);
						sendBroadcast(BroadData);
						Intent gattServiceIntent = new Intent(Background.this, BluetoothLEService.class);
			            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
					}              

	    		}catch (Exception e){
	    		}
			}

        }
};

    /**
     * Rate 5 or any firmware update mode scans continuously without a timer; otherwise a 1 s timer
     * scans rate seconds of every 5. With rate 3: start at second 0, stop at 3, idle at 4, wrap to
     * 0. Rate 0 hits the stop test at second 0 before the start test, so it never scans.
     */
    private void StartImproveSpeed(){
    	Log.d("test","StartImproveSpeed: "+DeviceConnected);
    	// Cleared so the timer's start step may run; StopImproveSpeed sets it so a tick already
    	// scheduled cannot restart the scan.
    	prefs.edit().putBoolean("Stop Scan", false).commit();
		rate = prefs.getInt("Select_Scan_Rate",3);
		rate_limit = 5;
		if(rate > rate_limit){
			rate = rate_limit;
		}
    	if(rate==5){
    		scanLeDevice(true);
    		timer_second =0;
    	}else if(prefs.getInt("Firmware_Update_Mode", 0) > 0){
    		scanLeDevice(true);
    		timer_second =0;
    	}else if(StartTimer==null){
	   		 StartTimer = new Timer();
	   		 StartTimer.schedule(new TimerTask(){
				public void run() {
					// Keeps the counter inside 0 to rate_limit-1 before the start and stop checks.
					if(timer_second >= rate_limit){
						timer_second = rate_limit-1;
					}
					if(timer_second==rate){
						scanLeDevice(false);
					}else if(timer_second==0){
						if(!prefs.getBoolean("Stop Scan",false)){
							scanLeDevice(true);
						}
					}
					timer_second ++;
					if(timer_second == rate_limit){
						timer_second = 0;	
					}
				}
	        }, 0 , 1000);
    	}
    }
    
    /**
     * Sets Stop Scan, cancels and nulls the timers so StartImproveSpeed can create a fresh one,
     * then stops the current scan.
     */
    private void StopImproveSpeed(){
    	prefs.edit().putBoolean("Stop Scan", true).commit();
    	Log.d("test","StopImproveSpeed");
    	timer_second =0;
    	try{
	    	if(StartTimer != null){
	    		StartTimer.cancel();
	    		StartTimer.purge();
	        	StartTimer = null;
	    	}
    	}catch(Exception ex){
    		
    	}
    	try{
	    	if(StopTimer != null){
	    		StopTimer.cancel();
	    		StopTimer.purge();
	        	StopTimer = null;
	    	}
    	}catch(Exception ex){
    		
    	}
    	
    	try{
    		scanLeDevice(false);
    	}catch(Exception ex){
    		
    	}
    	
    	
    }
	
    /**
     * Starts DfuService for the tracker in Conadd with the zip at FilePath, using the DFU
     * library's extra keys; progress returns through the DFU progress broadcast handled in the
     * receiver.
     */
    private void NordicFirmwareUpdate(String FilePath){
    	
    	try
    	{
    		// Go and run Firmware Update
        	prefs.edit().putBoolean("Firmware_Update_Go", true).commit();
    		Intent service = new Intent(this, DfuService.class);
    		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", Conadd);
    		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", "BLE SOS");
    		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/zip");
    		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);
    		
    		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", FilePath);
    		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", false);

    		startService(service);
            Log.d("PanicAlarm","Service Start");
    	}
    	catch (Exception e)
    	{
    		Log.d("PanicAlarm","Exception find");
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Broadcasts FIRMWARE_STATUS_UPDATE with the value in Process_Status; callers pass 0 to 100 or
	 * the fixed values -777 and 777.
	 */
	private void Firmware_Update_Status(int val){
    	// update mainscreen
		Intent MsgIntent = new Intent(FIRMWARE_STATUS_UPDATE);
		Log.d("PanicAlarm","Firmware update: "+val);
		MsgIntent.putExtra("Process_Status", val);
		sendBroadcast(MsgIntent);
	}
	
	/**
	 * Pending quota outcome for the UI: 0 none, 1 after a 200 reply to server action 4, 2 after
	 * any other reply; reset once Quota_Status_Read reports it.
	 */
	private int quota_result = 0;
	
	/**
	 * Maps 0, 1 and 2 to QUOTA_STATUS_READ, QUOTA_UPDATE_SUCCESS and QUOTA_UPDATE_FAILED; any
	 * other value broadcasts nothing.
	 */
	private void Quota_Status_Read(int result){
    	// update mainscreen
    	Log.d("test","Result : "+result);
    	if(result == 0){
	    	Intent BroadData = new Intent(QUOTA_STATUS_READ);
	        sendBroadcast(BroadData);
    	}else if(result ==1){
	    	Intent BroadData = new Intent(QUOTA_UPDATE_SUCCESS);
	        sendBroadcast(BroadData);
    	}else if(result ==2){
	    	Intent BroadData = new Intent(QUOTA_UPDATE_FAILED);
	        sendBroadcast(BroadData);
    	}
	}
    
    /**
     * In test mode the battery broadcast goes out only when Panic_Alarm_Test_Mode_Battery_Test is
     * also set.
     */
    private void Battery_Status_Read(){
		if(prefs.getBoolean("Panic_Alarm_Test_Mode", false) 
				&& !prefs.getBoolean("Panic_Alarm_Test_Mode_Battery_Test", false)){
			return;
		}
    	Intent BroadData = new Intent(BATTERY_STATUS_READ);
        sendBroadcast(BroadData);
    }
    
    private void SOS_Status_Read(){
    	// update mainscreen
    	Log.d("PA_Debug","Read SOS Status");
    	Intent BroadData = new Intent(SOS_STATUS_READ);
        sendBroadcast(BroadData);
    }
    
    private void History_Status_Save(){
    	// Save into history
    	Log.d("PA_Debug","History Status Save");
    	Intent BroadData = new Intent(HISTORY_STATUS_SAVE);
        sendBroadcast(BroadData);
    }
    
	/**
	 * Connectivity and provider changes post this runnable 3 s later; each change posts again, so
	 * a burst of changes gives several reads.
	 */
	Handler refresh_handler = new Handler();
	Runnable refresh_runnable = new Runnable() { 
		   @Override 
		   public void run() { 
			   Battery_Status_Read();

		   } 
	}; 
	
    /**
     * One receiver, registered both globally and with LocalBroadcastManager, dispatches on the
     * action string; exceptions are printed and swallowed, so a failing branch does not stop later
     * broadcasts from being handled.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        try{	
	        final String action = intent.getAction(); 
	        Log.d("PanicAlarm", "Background Receive:" + action);
	        if(action.equals(ACTION_CONNECTIVITY_STATE_CHANGED)){
	        	refresh_handler.postDelayed(refresh_runnable, 3000); 
	        }else if(action.equals(ACTION_LOCATION_PROVIDERS_CHANGED)){
	        	refresh_handler.postDelayed(refresh_runnable, 3000); 
	        }else if(action.equals(ACTION_LOCATION_JSON_SEND)){
	        	StopLocationTimer(); 
	        	StartLocationTimer();
	        }else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
			        final int state =intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			        switch(state){
			        // Off: drop the GATT binding and scanning, and set BTTurnOff so STATE_ON knows
			        // to restart the scan cycle.
			        case BluetoothAdapter.STATE_OFF:
			        	Log.d("DebugMessage","BT 1");
			        	try{
				            unbindService(mServiceConnection);
			        	}catch(Exception ex){
			        		
			        	}
			        	StopImproveSpeed();
			        	BTTurnOff = true;
			        	DeviceConnected = false;
			        	Battery_Status_Read();
				        break;
			        case BluetoothAdapter.STATE_TURNING_OFF:
			        	Log.d("DebugMessage","BT 2");
			        	try{
			        		mBluetoothLeService.disconnect();
				            unbindService(mServiceConnection);
			        	}catch(Exception ex){
			        		
			        	}
			        	StopImproveSpeed();
			        	BTTurnOff = true;
				        break;
			        // Scanning restarts only after an off transition this receiver has seen.
			        case BluetoothAdapter.STATE_ON:
			        	if(BTTurnOff){
				        	InitBLE();
			        		StartImproveSpeed();
					        BTTurnOff = false;
			        	}
			        	Battery_Status_Read();
			        break;
			        }    
	        }else if ("com.lanneren.sos.watch.ACTION_GATT_CONNECTED".equals(action)) {
	        	Log.d("PA_Debug","ACTION_GATT_CONNECTED!");
	        	StopImproveSpeed();
	        	DeviceConnected = true;
	        	ConnReady = false;
	        	
	        	Intent BroadData = new Intent(ACTION_ENABLE_GPS);
				sendBroadcast(BroadData);
	        } else if ("com.lanneren.sos.watch.ACTION_GATT_DISCONNECTED".equals(action)) {
	        	Intent BroadData = new Intent(ACTION_ENABLE_GPS);
				sendBroadcast(BroadData);
				
	        	DeviceConnected = false;
	        	Log.d("PA_Debug","Disconnected and ready to rescan!");
		        unbindService(mServiceConnection);
		        Handler Reconnect = new Handler();
				Reconnect.postDelayed(new Runnable() { 
		              public void run() {
		            	  ConnectingWatch();
		              } 
				}, 3000); 
	        } else if ("com.lanneren.sos.watch.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { 
				SendRequestSOSWatch(mBluetoothLeService.getSupportGattServices(),IdentifyCmd());
	        } else if ("com.lanneren.sos.watch.SOS_TEST".equals(action)) {
	        	PostDeviceSOSToServer();
	        } else if ("com.lanneren.sos.watch.SOS.ACTIVE_ALARM".equals(action)) {
	        	AlertSound(true);
	        } else if ("com.lanneren.sos.watch.SOS.INACTIVE_ALARM".equals(action)) {
	        	AlertSound(false);	        	
	        } else if ("com.lanneren.sos.watch.EXTRA_DATA".equals(action)) {
	        	Log.d("PanicAlarm", "Firmware mode: "+prefs.getInt("Firmware_Update_Mode", 0));
	        	ConnReady = true;
		        	
	        	if(prefs.getInt("Firmware_Update_Mode", 0) == 1){
	        		
	        		prefs.edit().putInt("Firmware_Update_Mode", 2).commit();
	        		Firmware_Update_Status(-777);
	        	
	        		Handler Delay = new Handler();
	        		Delay.postDelayed(new Runnable() { 
		              public void run() {

		            	  byte[] data = new byte[2];
		            	  data[0] = (byte)0x60;
		            	  data[1] = (byte)0x04;  
					        SendInfoSOSWatch(mBluetoothLeService.getSupportGattServices(),data);
		              } 
				    }, 1000); 
	        		
	        	}else if(prefs.getInt("Firmware_Update_Mode", 0) == 2){
	        		
	        		File FirmwareFile = new File(Environment.getExternalStorageDirectory().getPath()+"/"+Firmware.firmware_name);
	        		Log.d("test","Firmware file: "+FirmwareFile.toString());
		        	String path = FirmwareFile.getAbsolutePath();
	        		Log.d("test","Firmware path"+path);
      
		        	Intent BroadData = new Intent(ACTION_FIRMWARE_UPDATE_CONFIRM);
		    		sendBroadcast(BroadData);

	            	// Start Nordic DFU Service
	            	NordicFirmwareUpdate(path);
	        		
	        	}else{
	        		// A pending stop request skips the battery read.
	        		if(prefs.getBoolean("SOS Alarm Stopped",false)){
		        		Log.d("PA_Debug","Skip reading battery!");
						ReadingBattery = false;
					}
	        		
					// Current data wins: when both flags are set only notifications are enabled,
					// because ReadingBattery is cleared here first.
					if(ReadingCurrentData){
						Log.d("PA_Debug","Ready to read current Data!");
						ReadingCurrentData = false;
						ReadingBattery = false;
						GetCurrentWristBand(mBluetoothLeService.getSupportGattServices());
					}
		        	
					if(ReadingBattery){					
			        	Log.d("PA_Debug","Start reading battery now!");
			        	ReadSOSWatchBattery(mBluetoothLeService.getSupportGattServices());
					}
				}
	        } else if ("com.lanneren.sos.watch.CURRENT_DATA".equals(action)) {
	        	// Decodes the payload; "00" or "02" stops the app alarm if the dialog is on and
	        	// ends a running SOS test. Independently, a pending stop request is then written
	        	// to the tracker and cleared.
	        	String current_data = intent.getStringExtra("DATA_RECEIVED");
	        	current_data = CurrentDecodeData(current_data);
	        	Log.d("PA_Debug","Received Current Data: "+current_data);
	        	if(current_data.equals("00") || current_data.equals("02")){
	        		if(prefs.getBoolean("Panic_Alarm_Dialog_On", false)){
	        			Log.d("PA_Debug","Stop App Alarm Sound!");
	        			Intent Alarmintent = new Intent("com.lanneren.sos.watch.STOP_ALARM");
	        			sendBroadcast(Alarmintent);
	        		}
	        		if(prefs.getBoolean("Panic_Alarm_SOS_Testing", false)){
	        			prefs.edit().putBoolean("Panic_Alarm_SOS_Testing", false).commit();
	        			AlertSound(false);
	        		}
	        	}
	        	if(prefs.getBoolean("SOS Alarm Stopped", false)){
	        		Log.d("PA_Debug","Inform Tracker to Stop Alarm!");
	        		try{
	        			if(RepeatSend != null) RepeatSend.cancel();
	        			RepeatSend = new Timer();
	        		}catch(Exception ex){
	        			
	        		}
	        		byte[] sdata = new byte[2];
	        		sdata[0] = (byte)0x60;
	        		sdata[1] = (byte)0x02;
	        		SendInfoSOSWatch(mBluetoothLeService.getSupportGattServices(),sdata);
	        		prefs.edit().putBoolean("SOS Alarm Stopped", false).commit();
	        	}
	        } else if ("com.lanneren.sos.watch.ACTION_BATTERY_AVAILABLE".equals(action)) {
	        	// The payload is a percentage string such as "87%"; the % is stripped and parsed,
	        	// so a non-numeric value throws and skips the rest of the branch. After storing
	        	// the value and read time it writes 0x60 0x01 and broadcasts under the test-mode
	        	// rule.
	        	String raw_data = intent.getStringExtra("DATA_RECEIVED");
	            raw_data = raw_data.replace("%", "");
	            
	            prefs.edit().putInt("Panic_Alarm_Battery", Integer.parseInt(raw_data)).commit();
	            prefs.edit().putLong("Panic_Alarm_Battery_Last_Read", Calendar.getInstance().getTimeInMillis()).commit();
	            byte[] sdata = new byte[2];
            	sdata[0] = (byte)0x60;
            	sdata[1] = (byte)0x01;
	            SendInfoSOSWatch(mBluetoothLeService.getSupportGattServices(),sdata);
	            
	            Battery_Status_Read();
	            
	        } else if ("com.lanneren.sos.watch.ACTION_FIRMWARE_AVAILABLE".equals(action)) {
	        	Log.d("PA_Debug","ACTION_FIRMWARE_AVAILABLE");
	        	String firmware_ver = intent.getStringExtra("DATA_RECEIVED");
	            Log.d("DebugMessage","Check watch firmware: "+firmware_ver);
	            prefs.edit().putString("Panic_Alarm_Firmware", firmware_ver).commit();
	        	
	        }else if (action.equals(ACTION_ENABLE_GPS)) {
		        Log.d("test","Enable GPS");
	        	prefs.edit().putBoolean("GPS Enable", true).commit();
	        	InitGPS();
	        }else if (action.equals(ACTION_DISABLE_GPS)) {
		        Log.d("test","Disable GPS");
	        	prefs.edit().putBoolean("GPS Enable", false).commit();
	        	if(mlocManager != null){
	        		Log.d("test","Remove update listener");
	        		mlocManager.removeUpdates(mlocListener);
	        		mlocListener = null;
	        	}
	        }else if (action.equals(ACTION_STOP_DFU)) {

	        	// Reports -777, stops the DFU service and resets Firmware_Update_Mode to 0 so the
	        	// next EXTRA_DATA takes the normal path.
	        	Firmware_Update_Status(-777);
	        	
        		Intent service = new Intent(Background.this, DfuService.class);
        		stopService(service);
        		
	        	prefs.edit().putBoolean("Firmware_Update_Go", true).commit();
	        	prefs.edit().putInt("Firmware_Update_Mode", 0).commit();

	        }else if (action.equals("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS")) {
	        	
				// COMPLETED becomes 100 without its own status call and is then handled as above
				// 99; ABORTED reports -777 and leaves the mode set; other negative codes are
				// ignored. At 99 the mode is reset; above 99, 777 is reported and DfuService
				// stopped.
				int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				if (progress == Background.DFU_PROGRESS_COMPLETED)
				  progress = 100;
				else if (progress == Background.DFU_PROGRESS_ABORTED){
					Firmware_Update_Status(-777);
				}else if(progress >= 0 && progress <= 100){
					Firmware_Update_Status(progress);
				}
				
				if(progress == 99){
		        	prefs.edit().putBoolean("Firmware_Update_Go", true).commit();
		        	prefs.edit().putInt("Firmware_Update_Mode", 0).commit();
				}else if(progress > 99){
					Firmware_Update_Status(777);
	        		Intent service = new Intent(Background.this, DfuService.class);
	        		stopService(service);
			        	prefs.edit().putBoolean("Firmware_Update_Go", true).commit();
			        	prefs.edit().putInt("Firmware_Update_Mode", 0).commit();
				}

		   }else if (action.equals("Checking_SOS_Quota")) {
			   Calendar CurrentTime = Calendar.getInstance();
		        	// If the stored time has passed, which holds for the 0 written by taskFinish,
		        	// fetch device info and store now; otherwise book the alarm again for tomorrow
		        	// plus 1 to 15 minutes.
		        	if(CurrentTime.getTimeInMillis() > prefs.getLong("Last_Checking_Quota_Time", 0)){
			    		GetDeviceInformationFromServer();
						prefs.edit().putLong("Last_Checking_Quota_Time", CurrentTime.getTimeInMillis()).commit();
		    		}else{
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
							Calendar cal = Calendar.getInstance();
							Random ran = new Random();
							cal.add(Calendar.DAY_OF_YEAR, 1);
							cal.add(Calendar.MINUTE, ran.nextInt(15) + 1);
							Log.d("PanicAlarm","Check internet time: "+ sdf.format(cal.getTime()));
							Intent pintent = new Intent("Checking_SOS_Quota");
							pintent.putExtra("msg", "Connect_To_Internet");
							PendingIntent pi = PendingIntent.getBroadcast(Background.this, 1026,pintent,
									PendingIntent.FLAG_ONE_SHOT);
							AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
								am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
							}else{
								am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
							}
						}
        			   
           } else if (action.equals("Change_Scan_Rate")) {
	        	// Restarting is needed because StartImproveSpeed reads Select_Scan_Rate only when
	        	// it starts a cycle.
	        	Log.d("PA_Debug","Change Scan Rate!"); 
	        	StopImproveSpeed();
	        	StartImproveSpeed();
        	}
        }catch(Exception exception){exception.printStackTrace();}
        }
    };
    
    /**
     * Address of the last matched tracker; empty until a scan match.
     */
    private String Conadd="";
    
	private boolean BTTurnOff = false;
	
    /**
     * Set by the scan callback and check_alarm_start to choose what the next EXTRA_DATA does.
     */
    private Boolean ReadingBattery = false;
    private Boolean ReadingCurrentData = false;

	/**
	 * Binding completes asynchronously; connect here is what opens the GATT connection after a
	 * scan match.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
		    mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
		    // Automatically connects to the device upon successful start-up initialization.
		    if (mBluetoothLeService.initialize()) {
		    	mBluetoothLeService.connect(Conadd);
		    }
		}


		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		    // The platform calls this only when the service's process goes away, not on
		    // unbindService; it closes and clears the shared reference.
		    if(mBluetoothLeService != null) {
		        mBluetoothLeService.close();
		        mBluetoothLeService = null;
		    }
		}
	};
	

	
    private void ReadSOSWatchFirmware(List<BluetoothGattService> gattServices) {
    	Log.d("PA_Debug","ReadSOSWatchFirmware");
    	
        if (gattServices == null) {
        	Log.d("PA_Debug","No gattServices");
        	mBluetoothLeService.disconnect();
        	return ;
        }

    	Log.d("PA_Debug","Check Characteristic");
        String uuid = null;

        // Loops through available GATT Services.
        BluetoothGattCharacteristic receivedcharacteristic = null; 
        
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
                
            if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_DEVICE)){
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
	                    uuid = gattCharacteristic.getUuid().toString(); 
	                	
	                    Log.d("PA_Debug","Check UUID: "+uuid);
	                    if (uuid.equals(SampleGattAttributes.SOSWATCH_FIRMWARE_CHECK)){
	                    	receivedcharacteristic = gattCharacteristic;
	                	}
                    }
                }
            } 
        if(receivedcharacteristic != null){
        	Log.d("PA_Debug","Read Characteristic");
            mBluetoothLeService.readCharacteristic(receivedcharacteristic);
        }
	}
    
    /**
     * Finds the battery check characteristic under the battery service and issues a read; if
     * several match, the last one wins. A null service list disconnects instead.
     */
    private void ReadSOSWatchBattery(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
        	mBluetoothLeService.disconnect();
        	return ;
        }

        String uuid = null;

        // Loops through available GATT Services.
        BluetoothGattCharacteristic receivedcharacteristic = null; 
        
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
                
            if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_BATTERY)){ 
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
	                    uuid = gattCharacteristic.getUuid().toString();  

	                    if (uuid.equals(SampleGattAttributes.SOSWATCH_BATTERY_CHECK)){
	                    	receivedcharacteristic = gattCharacteristic;
	                	}
                    }
                }
            } 
        if(receivedcharacteristic != null){
            mBluetoothLeService.readCharacteristic(receivedcharacteristic);
        }
	}
    
    /**
     * Needs both the request and receive characteristics of the tracker service; if either is
     * missing nothing is written.
     */
    private void SendRequestSOSWatch(List<BluetoothGattService> gattServices, byte[] data) {
        if (gattServices == null) {
        	mBluetoothLeService.disconnect();
        	return ;
        }

        String uuid = null;

        // Loops through available GATT Services.
        BluetoothGattCharacteristic writecharacteristic = null;
        BluetoothGattCharacteristic receivedcharacteristic = null; 
        
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
                
            if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_SERVICE)){
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
	                    uuid = gattCharacteristic.getUuid().toString();  

	                    if (uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_REQUEST)){
	                    	writecharacteristic = gattCharacteristic;
	                	}else if (uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_RECEIVE)){
	                		receivedcharacteristic = gattCharacteristic;
	                	}
                    }
                }
            } 
        if(writecharacteristic != null && receivedcharacteristic !=null){
        	int charaProp =  receivedcharacteristic.getProperties();
	         if((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0){
	        	mBluetoothLeService.setCharacteristicNotification(receivedcharacteristic, true);
	         }
	         
	         // Blocks the calling thread, the receiver's main thread here, for 500 ms between
	         // enabling notifications and the write.
	         try {
	      	  	Thread.sleep(500);
	         }
	         catch (Exception e) {
	         }

            mBluetoothLeService.writeCharacteristic(writecharacteristic,data);
            
        }
	}
    
	/**
	 * Writes data to the request characteristic without touching notifications; used for the
	 * two-byte commands.
	 */
	private void SendInfoSOSWatch(List<BluetoothGattService> gattServices, byte[] data) {
        if (gattServices == null) {
        	mBluetoothLeService.disconnect();
        	return ;
        }

        String uuid = null;

        // Loops through available GATT Services.
        BluetoothGattCharacteristic writecharacteristic = null; 
        
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
                
            if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_SERVICE)){
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
	                    uuid = gattCharacteristic.getUuid().toString();  
	                    
	                    if (uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_REQUEST)){
	                    	writecharacteristic = gattCharacteristic;
	                	}
                    }
                }
            } 
        if(writecharacteristic != null){
            mBluetoothLeService.writeCharacteristic(writecharacteristic,data);
        }
	}
    
    /**
     * Registered twice, so BroadcastUnRegister must undo both registrations.
     */
    private void BroadcastRegister() {
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // DfuBaseService sends its progress as a local broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, new IntentFilter("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS"));
	}
	
	private void BroadcastUnRegister() {
	    unregisterReceiver(mGattUpdateReceiver);
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
	}
	
	/**
	 * Any action handled in onReceive must also be listed here, or the global registration never
	 * delivers it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
	    final IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	    intentFilter.addAction(ACTION_WIFI_STATE_CHANGED);
	    intentFilter.addAction(ACTION_CONNECTIVITY_STATE_CHANGED);
	    intentFilter.addAction(ACTION_LOCATION_PROVIDERS_CHANGED);
	    intentFilter.addAction(ACTION_LOCATION_JSON_SEND);
	    
	    intentFilter.addAction("com.lanneren.sos.watch.ACTION_GATT_CONNECTED");
	    intentFilter.addAction("com.lanneren.sos.watch.ACTION_GATT_DISCONNECTED");
	    intentFilter.addAction("com.lanneren.sos.watch.ACTION_GATT_SERVICES_DISCOVERED");
	    intentFilter.addAction("com.lanneren.sos.watch.EXTRA_DATA");
	    intentFilter.addAction("com.lanneren.sos.watch.CURRENT_DATA");
	    intentFilter.addAction("com.lanneren.sos.watch.ACTION_BATTERY_AVAILABLE");
	    intentFilter.addAction("com.lanneren.sos.watch.ACTION_FIRMWARE_AVAILABLE");
	    intentFilter.addAction("com.lanneren.sos.watch.SOS_TEST");
	    intentFilter.addAction("com.lanneren.sos.watch.SOS.POST_LOCATION");
	    intentFilter.addAction("com.lanneren.sos.watch.SOS.ACTIVE_ALARM");
	    intentFilter.addAction("com.lanneren.sos.watch.SOS.INACTIVE_ALARM");
	    
	    intentFilter.addAction(ACTION_ENABLE_GPS);
	    intentFilter.addAction(ACTION_DISABLE_GPS);
	    intentFilter.addAction(ACTION_STOP_DFU);
	    intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
	    intentFilter.addAction("Checking_SOS_Quota");
	    intentFilter.addAction("Change_Scan_Rate");
	    
	    
	    return intentFilter;
	}
	
	/**
	 * Tapping opens Mainscreen, reusing an instance already on top through SINGLE_TOP and
	 * CLEAR_TOP.
	 */
	private Notification getMyActivityNotification(String content){
		Intent PushAction = new Intent(this, Mainscreen.class);
		PushAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, PushAction, 0);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(VersionIcon())
				.setContentText(content)
				.setAutoCancel(true)
				.setContentIntent(pendIntent);
		return notificationBuilder.build();
	}
	
	/**
	 * Lollipop and later get a separate icon resource.
	 */
	private int VersionIcon(){
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? R.drawable.noti_icon_loli : R.drawable.noti_icon;
	}
    
	/**
	 * Only enables notifications on the current-status characteristic; no read is issued here.
	 */
	private void GetCurrentWristBand(List<BluetoothGattService> gattServices) {
        if (gattServices == null){ 
        	mBluetoothLeService.disconnect();
        	return ;
        }

        String uuid = null;
        BluetoothGattCharacteristic receivedcharacteristic = null;
        
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString(); // find right service

        	if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_SERVICE)){
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                
	            // Loops through available Characteristics 
	            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
		            uuid = gattCharacteristic.getUuid().toString(); // find right characteristic
		            if(uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_CURRENT)){
		            	receivedcharacteristic = gattCharacteristic;
		            }
		        }
        	}
        } 
        if(receivedcharacteristic !=null){
         int charaProp =  receivedcharacteristic.getProperties();
         if((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0){
        	mBluetoothLeService.setCharacteristicNotification(receivedcharacteristic, true);
         }
        }
	}
    
	// Builds the identify command: 0x28, four random bytes and four check bytes
	private byte[] IdentifyCmd() {
        final byte[] orginalByte = new byte[4];
        Random random = new Random();
        random.nextBytes(orginalByte);
      
        final byte[] finalByte = new byte[4];
        
		// Check bytes: Q1 = 2a+3b+4c+5d stored low byte first, then a^c and b^d. Random 01 02 03
		// 04 gives Q1 = 2+6+12+20 = 40, so the command is 28 01 02 03 04 28 00 02 06. Q1 peaks at
		// 255*14 = 3570, which two bytes hold.
		int Q1 = (orginalByte[0]&0xff)*2+(orginalByte[1]&0xff)*3+(orginalByte[2]&0xff)*4+(orginalByte[3]&0xff)*5;
        finalByte[0] = (byte)(Q1&0xff);
        finalByte[1] = (byte) (Q1 >> 8);
        finalByte[2] = (byte) ((orginalByte[0]&0xff)^(orginalByte[2]&0xff));
        finalByte[3] = (byte) ((orginalByte[1]&0xff)^(orginalByte[3]&0xff));

        final byte[] result = 
            {   (byte) 0x28,
        		orginalByte[0],
                orginalByte[1],
                orginalByte[2],
                orginalByte[3],
                finalByte[0],
                finalByte[1], 
                finalByte[2], 
                finalByte[3],
              
            };
		return result;
	}
	
	
    /**
     * Set for each matched advertisement; true when tx_power took the SOS path.
     */
    private Boolean sos_alarm_mode = false;
    
    /**
     * State byte from the last matched advertisement.
     */
    private int tx_power = 0;

	//JSON function   
    
    private void RequestQuotaFromServer(){
    	
        // Posts server action 4 with the stored Quota_Key, only when a device ID is stored;
        // responseCode is reset first so taskFinish does not read the previous call's code.
        String DeviceID = prefs.getString("Panic_Alarm_ID","---");
        ServerCommunication.responseCode = 0;
    	if(!DeviceID.equals("---")){
	    	Log.d("PanicAlarm","Request Quota From Server: "+DeviceID);
	    	String key = prefs.getString("Quota_Key","0123-45678-9AB");
	    	ServerCommunication Server = new ServerCommunication();
	    	Server.SetWebAction(4,key,DeviceID);
	    	Server.connectionResult = this;
	    	Server.execute("");
    	}
    }
    
    
    private void GetDeviceInformationFromServer(){
        // Action 0 fetch; taskFinish parses the JSON reply into quota counts and history.
        String DeviceID = prefs.getString("Panic_Alarm_ID","---");
        ServerCommunication.responseCode = 0;
        Log.d("PA_Debug", "GetDeviceInformationFromServer: "+DeviceID);
    	if(!DeviceID.equals("---")){
	    	Log.d("PanicAlarm","Create ServerCommunication Object");
	    	ServerCommunication Server = new ServerCommunication();
	    	Server.SetWebAction(0,"",DeviceID);
	    	Server.connectionResult = this;
	    	Server.execute("");
    	}
    }
    
    private void DeviceIncreaseAlertLimitFromServer(){
        String DeviceID = prefs.getString("Panic_Alarm_ID","---");
        ServerCommunication.responseCode = 0;
        Log.d("PA_Debug", "DeviceIncreaseAlertLimitFromServer: "+DeviceID);
    	if(!DeviceID.equals("---")){
	    	Log.d("PanicAlarm","Create ServerCommunication Object");
	    	ServerCommunication Server = new ServerCommunication();
	    	
	    	String email = prefs.getString("Request Name","name");
	        String phoneNumber = prefs.getString("Request Phone","name");
	        String name = prefs.getString("Request Email","name");
	    	
	    	String s1 = "{\"email\":" + "\"" + email + "\""+",";
	    	String s2 = "\"phoneNumber\":"+ phoneNumber+",";
	    	String s3 = "\"name\":" + "\"" + name + "\"" + "}";
	    	String Request_JSON = s1 + s2 + s3;
	    	
	    	Server.SetWebAction(3,Request_JSON,DeviceID);
	    	Server.connectionResult = this;
	    	Server.execute("");
    	}
    }    
    
	private void PostDeviceSOSToServer() {
        // Takes the first queued contact in order 1, 2, 3, clears its queue flag and posts it as
        // server action 1. The flag is cleared before the debug and validity checks, so an early
        // return still consumes it; with nothing queued nothing is posted.
        String DeviceID = prefs.getString("Panic_Alarm_ID","---");
        Log.d("test","PostDeviceSOSToServer");
    	Log.d("PA_Debug","Post Phone: "+DeviceID);
    	if(!DeviceID.equals("---")){
    		receiver_info = "";
    		String NameKey = "";
    		String PhoneNumKey = "";
    		Boolean json_transmit = false;
    		
    		// Check Account
    		if(prefs.getBoolean("Send_Contact_Account_1",false)){
    			prefs.edit().putBoolean("Send_Contact_Account_1", false).commit();
    			NameKey = "Setting_Contact_Account_Name_1";
    			PhoneNumKey = "Setting_Contact_Account_Tele_1";
    			json_transmit = true;
    			
    			// Check SMS Verification
    			if(prefs.getBoolean("Setting_Contact_SMS_1", false)){
    				skip_sms = false;
    			}else{
    				skip_sms = true;
    			}
    			
    		}else if(prefs.getBoolean("Send_Contact_Account_2",false)){
    			prefs.edit().putBoolean("Send_Contact_Account_2", false).commit();    			
    			NameKey = "Setting_Contact_Account_Name_2";
    			PhoneNumKey = "Setting_Contact_Account_Tele_2";
    			json_transmit = true;
    			
    			// Check SMS Verification
    			if(prefs.getBoolean("Setting_Contact_SMS_2", false)){
    				skip_sms = false;
    			}else{
    				skip_sms = true;
    			}
    			
    		}else if(prefs.getBoolean("Send_Contact_Account_3",false)){
    			prefs.edit().putBoolean("Send_Contact_Account_3", false).commit();
    			NameKey = "Setting_Contact_Account_Name_3";
    			PhoneNumKey = "Setting_Contact_Account_Tele_3";
    			json_transmit = true;
    			
    			// Check SMS Verification
    			if(prefs.getBoolean("Setting_Contact_SMS_3", false)){
    				skip_sms = false;
    			}else{
    				skip_sms = true;
    			}
    		}
    		
			if((Mainscreen.debug_option & Mainscreen.DEBUG_PHONE_CALL_SKIP_TX) == Mainscreen.DEBUG_PHONE_CALL_SKIP_TX){
				Log.d("JSON_Test","Stop for debug");
				return;
			}else{
				if(!json_transmit){
					Log.d("JSON_Test","No valid user info");
					return;
				}else{
					
					ServerCommunication.responseCode = 0;
					send_sms = false;
					
					lang_to_json = "";
					String final_number = "";
					String phone_to_json  = "";
					String name_to_json = "";
					int country_code = prefs.getInt("Select_Country_Code", 0);
			
					// Maps Select_Country_Code to digits prepended to the stored number; unknown
					// codes get the same digits as case 0.
					switch(country_code) {
						case 0:
							final_number = "43";
							break;
					    case 1:
					    	final_number = "49";
					        break;
					    case 2:
					    	final_number = "41";
					        break;
					    case 3:
					    	final_number = "386";        
					        break;
					    case 4:
					    	final_number = "852";        
					        break;
			    	    default:
			    	    	final_number = "43";        
			    	        break;
			    	 }
					  
					// The number enters the JSON unquoted, as a number; code 1 with stored 123456
					// gives phoneNumber 49123456.
					phone_to_json  = phone_to_json+final_number+prefs.getString(PhoneNumKey, getString(R.string.Setting_Page_Information_Tele));
					name_to_json = prefs.getString(NameKey, getString(R.string.Setting_Page_Information_Name));
					
					Log.d("JSON_Test","Name: "+prefs.getString(NameKey, getString(R.string.Setting_Page_Information_Name)));
					Log.d("JSON_Test","Phone: "+prefs.getString(PhoneNumKey, getString(R.string.Setting_Page_Information_Tele)));
					Log.d("JSON_Test","Transmit: "+json_transmit);
					
					// Codes 0 to 3 give de, en, fr or it; the strings carry their own JSON quotes
					// because they are spliced in verbatim.
					switch(prefs.getInt("Select_Language_Code", -1)) {
						case 0:
							lang_to_json = "\"de\"";
					        break;
					    case 1:
					    	lang_to_json = "\"en\"";
					        break;
					    case 2:
					    	lang_to_json = "\"fr\"";
					        break;
					    case 3:
					    	lang_to_json = "\"it\"";        
					        break;
			    	    default:
			    	    	// No language picked yet: sent as JSON null.
			    	    	lang_to_json = "null";
			    	        break;
			    	 } 
					 
			        // Result: {"deviceId":"ID","receivers":[{"phoneNumber":
			        // 49123456,"name":"..."}],"languageCode":"en"}; only the name is escaped,
			        // through JSONObject.quote.
			        String s1 = "{\"phoneNumber\": " + phone_to_json+',';
			        String s2 = "\"name\":" + JSONObject.quote(name_to_json) + "}";
			        receiver_info = s1 + s2;
			        
			        s1 = "{\"deviceId\":" + "\"" + DeviceID + "\""+",";
			        s2 = "\"receivers\":["+ receiver_info+"]"+",";
			        String s3 = "\"languageCode\":" + "" + lang_to_json + "" + "}";
			        Phone_Json = s1 + s2 + s3;
			        
			        Log.d("JSON_Test","Phone Json: "+Phone_Json);
			        
		        	ServerCommunication Server = new ServerCommunication();
		        	Server.SetWebAction(1,Phone_Json,DeviceID);
		        	Server.connectionResult = this;
		        	Server.execute("");	
				}
			}
    	}
	}
	
	/**
	 * True while any contact is still queued; taskFinish uses it to decide whether to post the
	 * next one.
	 */
	private Boolean check_send_contact(){
		Boolean send = false;
		
		if(prefs.getBoolean("Send_Contact_Account_1",false)){
			Log.d("JSON_Test","Account 1 Pending to send");
			send = true;
		}
		
		if(prefs.getBoolean("Send_Contact_Account_2",false)){
			Log.d("JSON_Test","Account 2 Pending to send");
			send = true;
		}
		
		if(prefs.getBoolean("Send_Contact_Account_3",false)){
			Log.d("JSON_Test","Account 3 Pending to send");
			send = true;
		}
		
		return send;
	}
    
    /**
     * Posts server action 2; it must follow PostDeviceSOSToServer, whose receiver_info and
     * lang_to_json it reuses.
     */
    private void send_location_to_server(){
        String DeviceID = prefs.getString("Panic_Alarm_ID","---");
        // 0,0 becomes 200,200, outside valid latitude and longitude; the statics keep 200 until
        // the listener reports a fix.
        if(latitude==0.0 && longitude==0.0){
        	latitude=200.0;
        	longitude=200.0;
        }
        
        String s1 = "\"latitude\":" + "" +latitude+",";
        String s2 = "\"longitude\":" + "" +longitude+",";
            
        String s3 = "\"deviceId\":" + "\"" + DeviceID + "\"" + ",";
        String s4 = "\"receivers\":["+receiver_info+"]"+",";
        String s5 = "\"languageCode\":"+lang_to_json+"}" ;
        
        // Result: {"Location":{"latitude":L,"longitude":G,"accuracy":0
        // },"deviceId":"ID","receivers":[...],"languageCode":...}; accuracy is the literal 0.
        Location_Json = "{\"Location\":{"+s1+s2+"\"accuracy\":"+0+" }"+","+s3+s4+s5;
        
        Log.d("JSON_Test","Location Json: "+Location_Json);
        
		  ServerCommunication Server = new ServerCommunication();
		  Server.SetWebAction(2,Location_Json,DeviceID);
		  Server.connectionResult = this;
		  Server.execute("");	

        
    }
    
    
    private int location_second = 0;
    /**
     * With no provider enabled the report goes out at once. Otherwise a 1 s timer sends as soon as
     * Got Location is true, or after 40 idle ticks, about 40 s, and stops itself after sending.
     */
    private void StartLocationTimer() {
        LocationManager Locmanager;
        Locmanager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean checking_gps = Locmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean checking_network = Locmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
    	Log.d("JSON_Test","StartLocationTimer");
        if(!checking_gps && !checking_network){
        	Log.d("JSON_Test","No Location Service");
        	send_location_to_server();
        	StopLocationTimer();
        }else if(LocationTimer==null){
    		LocationTimer = new Timer();
    		LocationTimer.schedule(new TimerTask(){
    			public void run() {
    				Log.d("JSON_Test","loc sec: "+location_second);
    		    	if(prefs.getBoolean("Got Location",false)){
    		    		send_location_to_server();	    			
        				StopLocationTimer();  			
    		    	}else if(location_second >= 40){	    			
	    		    	send_location_to_server();
        				StopLocationTimer();  
    		    	}else{
    		    		location_second++;
    		    	}
    			}
    		}, 0 , 1000);
    	}
    }
    
    /**
     * Resets the tick count so the next timer starts its wait from zero; it is also called from
     * inside the timer's own task, which Timer.cancel permits.
     */
    private void StopLocationTimer() {
    	location_second =0;
    	try{
	    	if(LocationTimer != null){
	    		LocationTimer.cancel();
	    		LocationTimer.purge();
	    		LocationTimer = null;
	    	}
    	}catch(Exception ex){
    		
    	}
    }
    
	/**
	 * Receives every ServerCommunication reply, told apart by the static responseCode and action.
	 * If send_sms is set, the result is treated as completed and the next contact or a device info
	 * fetch is scheduled; a 202 for a non-3 action either requests a location report and returns,
	 * or moves on; action 4 records the quota outcome. Then "completed" or "request fail" books
	 * tomorrow's check, and anything else is parsed as device info JSON.
	 */
	@Override
	public void taskFinish(String result) {
		Log.d("PA_Debug","taskFinish: "+result);
		Log.d("PA_Debug","ServerCommunication.responseCode: "+ServerCommunication.responseCode);
		
		if(send_sms){
			send_sms = false;
	    	Log.d("PA_Debug","Completed!!!");
	    	result = "completed";	
	    	
			if(check_send_contact()){
	    		Log.d("JSON_Test","Next Record 1!!!");
				Handler Delay = new Handler();
				Delay.postDelayed(new Runnable() {
				    public void run() {
				    	PostDeviceSOSToServer();
				    } 
				}, 1000);
				
			}else{
				Handler Delay = new Handler();
				Delay.postDelayed(new Runnable() {
				    public void run() {
			    		GetDeviceInformationFromServer();
				    } 
				}, 5000);
			}
			

		}else if(ServerCommunication.responseCode == 202 && (ServerCommunication.action != 3)){
		
			// SMS enabled for this contact: ACTION_LOCATION_JSON_SEND starts the location timer,
			// and returning here skips the rescheduling below.
			if(!skip_sms){
				Intent BroadData = new Intent(ACTION_LOCATION_JSON_SEND);
		        sendBroadcast(BroadData);
		        return;
			}else{
		    	result = "completed";
		    	send_sms = false;
				if(check_send_contact()){
		    		Log.d("JSON_Test","Next Record 2!!!");
					Handler Delay = new Handler();
					Delay.postDelayed(new Runnable() {
					    public void run() {
					    	PostDeviceSOSToServer();
					    } 
					}, 1000);
					
				}else{
		    		GetDeviceInformationFromServer();
				}
				
			}
		}else if(ServerCommunication.action == 4){
			// A 200 reply also starts a device info fetch; quota_result 1 stays pending until a
			// later step passes it to Quota_Status_Read.
			if(ServerCommunication.responseCode == 200){
				GetDeviceInformationFromServer(); // request succeeded, read quota and history
				quota_result = 1;
			}else{
				quota_result = 2;
		    	result = "request fail";            		
			}
			
		}
		
		try{
			// Terminal results reset the stored check time, book the next quota alarm for tomorrow
			// plus 1 to 15 minutes, and report any pending quota outcome.
			if(result.equals("request fail") || result.equals("completed")){
				

				prefs.edit().putLong("Last_Checking_Quota_Time", 0).commit(); // let alarm rerun
				
				// retry next day
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				Random ran = new Random();
				cal.add(Calendar.DAY_OF_YEAR, 1);
				cal.add(Calendar.MINUTE, ran.nextInt(15) + 1);
				Log.d("PanicAlarm","Check internet time: "+ sdf.format(cal.getTime()));
				Intent pintent = new Intent("Checking_SOS_Quota");
				pintent.putExtra("msg", "Connect_To_Internet");
				PendingIntent pi = PendingIntent.getBroadcast(Background.this, 1026,pintent,
						PendingIntent.FLAG_ONE_SHOT);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
					am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
				}else{
					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
				}
				
				
				if(quota_result != 0){
					Quota_Status_Read(quota_result);
				}
				quota_result = 0;
				
			}else{
				// Any other result must be device info JSON with alertCount and alertLimit; a
				// missing field throws and the outer catch drops the whole reply.
				JSONObject Return_Object = new JSONObject(result);
				Log.d("PA_Debug","Check : "+result);
				prefs.edit().putInt("Panic_Alarm_Quota", Return_Object.getInt("alertCount")).commit();
				prefs.edit().putInt("Panic_Alarm_Quota_Limit", Return_Object.getInt("alertLimit")).commit();
				Log.d("PA_Debug","Quota limit : "+prefs.getInt("Panic_Alarm_Quota_Limit", 0));
				Log.d("PA_Debug","Quota : "+prefs.getInt("Panic_Alarm_Quota", 0));
				
				Quota_Status_Read(quota_result);
				quota_result = 0;
				
				try {
					// Each log entry needs all six string fields; one missing field throws so no
					// entries are saved, yet History_Status_Save still broadcasts.
					JSONArray Logging = Return_Object.getJSONArray("logs");
					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					Log.d("PA_Debug","length : "+Logging.length());
		            for(int i = 0; i < Logging.length(); i++){
		            	HashMap<String, String> onedata = new HashMap<String, String>();
		            	onedata.put("KEY_ID", Logging.getJSONObject(i).getString("id"));
		            	onedata.put("KEY_DEVICE", Logging.getJSONObject(i).getString("deviceId"));
		            	onedata.put("KEY_TIME", Logging.getJSONObject(i).getString("timeStamp"));
		            	onedata.put("KEY_LOGCODE", Logging.getJSONObject(i).getString("logCode"));
		            	onedata.put("KEY_MESSAGE", Logging.getJSONObject(i).getString("message"));
		            	onedata.put("KEY_IP", Logging.getJSONObject(i).getString("ipAddress"));
		            	list.add(onedata);
		            }
		            db.CreateHistoryData(list);
				}catch(Exception ex){
					Log.d("PA_Debug","Throw Exception: "+ex.getMessage());
				}
				
				History_Status_Save();

			}
		}catch(Exception ex){}
		
	}
}
