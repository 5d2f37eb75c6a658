/*
 * Runs a settings screen that shows and edits values kept in the application's SharedPreferences:
 * contacts, country, language, notification and debug toggles. It also drives pairing and firmware
 * update for a Bluetooth LE watch. Most edits write a preference and then call UpdateValue, which
 * redraws the whole screen from the stored values. Pairing goes from the pair button through a
 * one-second PairTimer to PairingWatch's scan, whose callback binds BluetoothLEService;
 * mGattUpdateReceiver then walks through identify, firmware read, battery read and an info write
 * before the address is saved as Panic_Alarm_ID. Firmware update goes from the update button
 * through Firmware's download, the one-second DownloadTimer poll and a broadcast that the same
 * receiver turns into firmware_update_start, whose dialog a polling thread refreshes from
 * progress_value.
 */
package com.lanneren.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanneren.background.Background;
import com.lanneren.background.DownloadTask;
import com.lanneren.background.Firmware;
import com.lanneren.panicalarm.R;
import com.lanneren.ulity.BluetoothLEService;
import com.lanneren.ulity.Cs_button;
import com.lanneren.ulity.SampleGattAttributes;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Setting extends Activity {

	/**
	 * Static, so the bound service reference is shared by every Setting instance and can outlive
	 * this activity. It is set in onServiceConnected and cleared in onServiceDisconnected. The
	 * receiver's pairing branches dereference it directly, so they assume the service has already
	 * connected.
	 */
	static private BluetoothLEService mBluetoothLeService = null;
    private static final long SCAN_PERIOD = 10000;
	/**
	 * Overlays on each contact's SMS row. UpdateValue shows one while its contact is off and sets
	 * it to GONE while the contact is on.
	 */
	private View Layout_disable_1, Layout_disable_2, Layout_disable_3;
	private Backgroundapplication app;
	/**
	 * Application-wide preferences taken from Backgroundapplication in InitComp. The field is null
	 * until InitComp runs, so nothing that reads prefs may run before it.
	 */
	private SharedPreferences prefs;
	private TextView tv_pair, tv_firmwareversion, tv_appversion,tv_update, tv_device,tv_selScan,tv_selBatt;
	private TextView tv_enter;
	private TextView tv_msg;
	private EditText tv_selFirmware;

	private Cs_button but_info_sms, but_info_notification, but_info_message,
			but_info_help, but_info_device, but_info_name;
	private Cs_button but_name1, but_name2, but_name3, but_sms1, but_sms2,
			but_sms3;
	private Cs_button but_notiifcation;
	private Cs_button but_debug,but_debug2,but_debug3;

	private TextView tv_country, tv_selcountry, tv_sellanguage;
	private TextView tv_name1, tv_name2, tv_name3;
	private TextView tv_smsname1, tv_smsname2, tv_smsname3;
	private TextView tv_tel1, tv_tel2, tv_tel3;
	private TextView tv_code1, tv_code2, tv_code3;
	private RelativeLayout Layout_Tele1, Layout_Tele2, Layout_Tele3,Layout_Debug;

	/**
	 * One shared reference for every info dialog. Each OK listener cancels whatever this field
	 * holds at tap time, which is the dialog opened most recently.
	 */
	private Dialog dialog;

	/**
	 * Created only by the pair button. The receiver's DISCONNECTED branch and SendInfoSOSWatch
	 * change its text and cancel it, so those paths assume pairing was started from this screen.
	 */
	private ProgressDialog ConnectingDialog;
	/**
	 * ConnectTimer holds the 30-second pairing give-up task and is cancelled on GATT connect and
	 * in onDestroy. PairTimer runs PairingWatch once after one second and then cancels itself.
	 */
	private Timer ConnectTimer,PairTimer;
	private Handler mHandler;
	private Handler download_handler;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private ScanSettings scanSettings;
	private List<ScanFilter> scanFilters;
	private ScanFilter scanFilter;
	private BluetoothLeAdvertiser bluetoothLeAdvertiser;
	private BluetoothLeScanner bluetoothLeScanner;

    /**
     * One-shot flag: when true, the next call to enable_gps or disable_gps clears it and sends no
     * broadcast.
     */
    private boolean skip_gps_control = false;
	
	/**
	 * Latest update progress on a 0 to 100 scale, written by the receiver's firmware.update
	 * branch. The handle below copies it into progressDoalog every 200 ms.
	 */
	private int progress_value = 0;
    private ProgressDialog UpdatingDialog;
    ProgressDialog progressDoalog;

	/**
	 * Created while the activity's fields are initialised, so it runs handleMessage on the thread
	 * that built the activity. This lets the polling thread in firmware_update_start update the
	 * dialog through messages. Each message copies progress_value into the bar, and once
	 * Firmware_Update_Mode is 2 or more it replaces the key-press prompt with the updating text.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			progressDoalog.setProgress(progress_value);
			if (prefs.getInt("Firmware_Update_Mode", 0)>=2){
				progressDoalog.setMessage("Firmware Updating...");
			}
		}
	};
	
	/**
	 * Address of the device last seen with the pairing pattern. onServiceConnected connects to it,
	 * and SendInfoSOSWatch saves it as Panic_Alarm_ID after a successful exchange. It stays empty
	 * until a match is found.
	 */
	private String Conadd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before the three Init calls because they look up views. InitComp
		// also assigns prefs, which the Move_to_Contact check below reads.
		setContentView(R.layout.activity_setting);
		Log.d("PA_Debug", "Start Setting");
		InitActionBar();
		InitComp();
		InitAction();

		mHandler = new Handler();
		// Only a toast is shown; the screen still opens and the pair button stays active.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
		}
		
		// The flag is only logged and cleared here, so the first Setting opened after it is set
		// consumes it.
		if (prefs.getBoolean("Move_to_Contact", false)==true){
			Log.d("PA_Debug", "Move to conact");
			prefs.edit().putBoolean("Move_to_Contact", false).commit();
		} else {
			Log.d("PA_Debug", "Not Move to conact");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		Log.d("PanicAlarm", "Setting Destory");
		// Reset a contact whose stored phone number is not numeric
		try {
			// Long.parseLong throws for an empty string, inner spaces or letters, and for values
			// beyond the long range. For example, "0664 123" throws, so the contact is switched
			// off and its name and number are set back to the resource defaults. The parsed value
			// is discarded, so a valid number such as "0043664" keeps its leading zeros.
			Long.parseLong(prefs.getString(
					"Setting_Contact_Account_Tele_1",
					getString(R.string.Setting_Page_Information_Tele)));
		} catch (Exception e) {
			prefs.edit().putBoolean("Setting_Contact_Account_1", false).commit();
			prefs.edit()
					.putString(
							"Setting_Contact_Account_Name_1",
							getString(R.string.Setting_Page_Information_Name))
					.commit();
			prefs.edit().putString("Setting_Contact_Account_Tele_1",getString(R.string.Setting_Page_Information_Tele))
						.commit();
		}
		try {
			// Same check for the second contact: a stored number that does not parse switches it
			// off and restores the default name and number.
			Long.parseLong(prefs.getString(
					"Setting_Contact_Account_Tele_2",
					getString(R.string.Setting_Page_Information_Tele)));
		} catch (Exception e) {
			prefs.edit().putBoolean("Setting_Contact_Account_2", false).commit();
			prefs.edit()
					.putString(
							"Setting_Contact_Account_Name_2",
							getString(R.string.Setting_Page_Information_Name))
					.commit();
			prefs.edit().putString("Setting_Contact_Account_Tele_2",getString(R.string.Setting_Page_Information_Tele))
					.commit();

		}
		try {
			// Same check for the third contact.
			Long.parseLong(prefs.getString(
					"Setting_Contact_Account_Tele_3",
					getString(R.string.Setting_Page_Information_Tele)));
		} catch (Exception e) {
			prefs.edit().putBoolean("Setting_Contact_Account_3", false).commit();
			prefs.edit()
					.putString(
							"Setting_Contact_Account_Name_3",
							getString(R.string.Setting_Page_Information_Name))
					.commit();
			prefs.edit().putString("Setting_Contact_Account_Tele_3",getString(R.string.Setting_Page_Information_Tele))
						.commit();
		}
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. That happens when neither pairing nor a firmware update registered it,
			// or when the DISCONNECTED branch already removed it. The empty catch absorbs this.
			Log.d("PanicAlarm", "Setting: unregisterReceiver");
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {

		}
		// Stops a pending 30-second give-up task, which would otherwise still run on its timer
		// thread and touch ConnectingDialog after the screen is gone.
		if (ConnectTimer != null) {
			ConnectTimer.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Starts or stops the legacy LE scan with mLeScanCallback. mBluetoothAdapter is set only by
	 * InitBLE, so InitBLE must run first. When Bluetooth is off, both the start and the stop do
	 * nothing.
	 */
	private void scanLeDevice(final boolean enable) {
		if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			if (enable) {
				Log.d("test", "Scan Enable 1");
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				Log.d("test", "Scan Disable 1");
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}
	
	private void PairingWatch(){
		// Runs on PairTimer's thread one second after the pair tap. A non-zero
		// Firmware_Update_Mode means an update may be running, so a stop.dfu broadcast is sent
		// before scanning begins.
		if (prefs.getInt("Firmware_Update_Mode", 0) != 0) {
			Intent BroadData = new Intent(
					"com.panic.alarm.stop.dfu");
			sendBroadcast(BroadData);
		}
		Log.d("PanicAlarm", "PairingWatch");
		InitBLE();
		// Stopping before starting ends any scan an earlier attempt left running with the same
		// callback, so only one scan is active.
		scanLeDevice(false);
		scanLeDevice(true);
	}

	/**
	 * Fetches the adapter through BluetoothManager and registers mGattUpdateReceiver for the
	 * pairing actions. It runs on every pairing attempt, so each attempt registers the receiver
	 * again.
	 */
	private void InitBLE() {
		Log.d("test", "InitBLE");
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		registerGattReceiver(makeGattUpdateIntentFilter());
	}

	private void registerGattReceiver(IntentFilter filter) {
		// From API 33 the export flag is passed. RECEIVER_NOT_EXPORTED stops other apps'
		// broadcasts from reaching this receiver, and older releases take the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, filter);
		}
	}

	/**
	 * Wires the title-bar back icon.
	 */
	private void InitActionBar() {
		Cs_button LeftAction = (Cs_button) findViewById(R.id.setting_titlebar_action_left_icon);
		LeftAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Set before onBackPressed so that the disable_gps call in onPause consumes the
                // flag and sends nothing when the user leaves by this icon.
                skip_gps_control = true;
				onBackPressed();
			}
		});
	}


	/**
	 * Called for each advertisement while scanning. It logs every device and records its address
	 * through Mainscreen.WriteDownBLE, and only devices whose name contains "SOS" and whose record
	 * is non-empty are checked for the pattern.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = 
			new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			Log.d("PanicAlarm", "Device: "+device.getName());
			Mainscreen.WriteDownBLE("address:"+device.getAddress());
	        int length = scanRecord.length;
			try {
				// getName can return null for a device without a name. The NullPointerException
				// that follows is swallowed by the empty catch, so such a device is simply
				// skipped.
				if ((length>0 && device.getName().contains("SOS"))) {
					Log.d("PanicAlarm", "Device: SOS Found ");
					// Look for the pairing-mode pattern 0x02 0x0A 0x00 in the advertisement
					for (int i = 0; i < scanRecord.length - 2; i++) {
						// Bytes are masked with 0xff so they compare as unsigned values. The bound
						// length-2 keeps i+2 inside the array; a 31-byte record, for example,
						// tests start positions 0 to 28.
						if ((scanRecord[i] & 0xff) == 0x02) {
							if ((scanRecord[i + 1] & 0xff) == 0x0A) {
								if ((scanRecord[i + 2] & 0xff) == 0x00) {
									Log.d("PanicAlarm", "Device: PAIR MODE Found ");
									// On a match, the address is kept for onServiceConnected,
									// scanning stops, and BIND_AUTO_CREATE starts
									// BluetoothLEService if needed. The connect itself waits until
									// the binding is delivered. The loop keeps running after a
									// match, so a record holding the pattern twice repeats these
									// steps.
									Conadd = device.getAddress();
									scanLeDevice(false);
									Intent gattServiceIntent = new Intent(
											Setting.this,
											BluetoothLEService.class);
									bindService(gattServiceIntent,
											mServiceConnection, BIND_AUTO_CREATE);
								}
							}
						}
					}
				}
			} catch (Exception e){
				
			}
		}
	};
	
	

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is this process's LocalBinder, so the service object is used directly. If
			// initialize returns false, no connect is attempted and the 30-second ConnectTimer
			// later reports failure.
			mBluetoothLeService = ((BluetoothLEService.LocalBinder) service)
					.getService();
			if (mBluetoothLeService.initialize()) {
				mBluetoothLeService.connect(Conadd);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The platform calls this when the service's process is lost, not after unbindService.
			// It closes the service and drops the shared reference.
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
				mBluetoothLeService = null;
			}
		}
	};

	/**
	 * One receiver handles both the pairing actions registered by InitBLE and the update actions
	 * from makeGattUpdateIntentFilter_UpdateOnly, and onReceive runs on the main thread. Pairing
	 * advances through the branches as each one triggers the next: CONNECTED cancels the timeout,
	 * SERVICES_DISCOVERED writes the identify command, EXTRA_DATA reads firmware and then battery,
	 * and BATTERY_AVAILABLE sends the info write that finishes pairing.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d("PanicAlarm", "Setting Receive:" + action);
			if ("com.lanneren.sos.watch.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d("PanicAlarm", "Setting:ACTION_GATT_CONNECTED");
				try {
				// A connection was reached, so the 30-second give-up task is cancelled. The try
				// absorbs the exception when ConnectTimer was never created.
				ConnectTimer.cancel();
				} catch (Exception e){
				}
			} else if ("com.lanneren.sos.watch.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// Ends the session. It unbinds the service and unregisters this receiver, which
				// drops all its filters, including the update ones. It then restarts the
				// background service that the pair button stopped. After a successful pairing,
				// SendInfoSOSWatch has already saved the ID and closed the dialog before this
				// disconnect, so only a failed attempt reaches the message below.
				unbindService(mServiceConnection);
				Log.d("PanicAlarm", "Setting:Background");
				unregisterReceiver(mGattUpdateReceiver);
				Intent BackgroundService = new Intent(Setting.this,Background.class);
				BackgroundService.putExtra("Start_Background_Service", true);
				startService(BackgroundService);
				// No ID was stored, so the dialog shows the failure text for two seconds and then
				// closes.
				if (prefs.getString("Panic_Alarm_ID", "---").equals("---")){
					runOnUiThread(new Runnable() {
			            @Override 
			            public void run() {
			            	ConnectingDialog.setMessage("Cannot find device");
			            }
			        });
					new Handler().postDelayed(new Runnable() {
			            @Override 
			            public void run() {
			            	ConnectingDialog.cancel();
			            }
			        }, 2000);
				}
			} else if ("com.lanneren.sos.watch.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Services are known, so the identify command built by IdentifyCmd is written. The
				// watch's reply arrives as the EXTRA_DATA action handled below.
				SendRequestSOSWatch(mBluetoothLeService.getSupportGattServices(),IdentifyCmd());
			} else if ("com.lanneren.sos.watch.ACTION_FIRMWARE_AVAILABLE"
					.equals(action)) {
				Log.d("PA_Debug", "ACTION_FIRMWARE_AVAILABLE");
				String data = intent.getStringExtra("DATA_RECEIVED");
				Log.d("PA_Debug", "Check watch firmware: "+data);
				// Stored as received. UpdateValue displays it, and the update button passes it to
				// Firmware.FirmwareCheck.
				prefs.edit().putString("Panic_Alarm_Firmware", data).commit();
			} else if ("com.panic.alarm.ACTION_FIRMWARE_UPDATE"
					.equals(action)) {
				Log.d("test", "ACTION_FIRMWARE_UPDATE");
				firmware_update_start();
			} else if ("com.panic.alarm.ACTION_FIRMWARE_UPDATE_CONFIRM"
					.equals(action)) {
				Log.d("test", "ACTION_FIRMWARE_UPDATE_CONFIRM");
				// Only recorded in this field. The update button sets it back to false before each
				// check.
				firmware_confirm = true;
			} else if ("com.lanneren.sos.watch.EXTRA_DATA".equals(action)) {
				Log.d("PA_Debug", "ACTION_DATA_EXTRA");
				// First read of the exchange. The battery read follows one second later instead of
				// immediately, so that the second request is not issued while the first may still
				// be pending.
				ReadSOSWatchFirmware(mBluetoothLeService.getSupportGattServices());
				Handler BattDelay = new Handler();
				BattDelay.postDelayed(new Runnable() {
					@Override
					public void run() {
						ReadSOSWatchBattery(mBluetoothLeService.getSupportGattServices());
					}
				}, 1000);
			} else if ("com.lanneren.sos.watch.ACTION_BATTERY_AVAILABLE"
					.equals(action)) {
				Log.d("PA_Debug", "ACTION_BATTERY_AVAILABLE");
				String data = intent.getStringExtra("DATA_RECEIVED");
				// Percent signs are removed before parsing, so "87%" is stored as 87. Any other
				// non-digit text makes Integer.parseInt throw inside onReceive.
				data = data.replace("%", "");
				prefs.edit().putInt("Panic_Alarm_Battery", Integer.parseInt(data)).commit();
				// The read time is kept in epoch milliseconds. The info write that follows
				// completes pairing, and status.read is broadcast only after both values are
				// committed.
				prefs.edit().putLong("Panic_Alarm_Battery_Last_Read",Calendar.getInstance().getTimeInMillis()).commit();
				byte key[] = {0x60, 0x03};
				SendInfoSOSWatch(mBluetoothLeService.getSupportGattServices(),key);
				Intent BroadData = new Intent(
						"com.panic.alarm.status.read");
				sendBroadcast(BroadData);
			} else if ("com.panic.alarm.firmware.update"
					.equals(action)) {
				// Three cases: -777 resets the bar to 0; 777 shows a success toast, dismisses the
				// dialog and re-enables GPS; any other value becomes the progress. For example, 45
				// sets progress_value to 45, which handle shows on its next 200 ms tick.
				int progress = intent.getIntExtra("Process_Status", 0);
				if (progress == -777){
					progress_value = 0;
				} else if (progress == 777){
					Toast.makeText(getApplicationContext(), "Firmware udpate success!",
							Toast.LENGTH_LONG).show();
					progressDoalog.dismiss();
					enable_gps();
				} else {
					progress_value = progress;
				}
			}
		}
	};

	/**
	 * Starts the on-device update phase after the download finishes. It runs only when a device is
	 * paired; with Panic_Alarm_ID at "---" the broadcast is ignored.
	 */
	private void firmware_update_start() {
		if (prefs.getString("Panic_Alarm_ID", "---").equals("---") == false) {
			ConnectTimer = new Timer();
			// Mode 1 marks an update as started. While the mode is non-zero, PairingWatch sends
			// stop.dfu, and handle switches the dialog text once the stored mode reaches 2.
			prefs.edit().putInt("Firmware_Update_Mode", 1).commit();
			// Registers the receiver for the update actions so that progress broadcasts reach it
			// while this dialog is open.
			registerGattReceiver(makeGattUpdateIntentFilter_UpdateOnly());
			// GPS is switched off for the update, and the 777 success branch switches it back on.
			disable_gps();
			progress_value=0;
			progressDoalog = new ProgressDialog(Setting.this);
            progressDoalog.setMax(100);
            progressDoalog.setMessage("Please press any key on SOS Watch!");
            progressDoalog.setTitle("Firmware Update");
            progressDoalog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancel broadcasts stop.dfu and closes the dialog, which also ends the polling
            // thread's loop.
            progressDoalog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	
    				Intent BroadData = new Intent(
    						"com.panic.alarm.stop.dfu");
    				sendBroadcast(BroadData);
                    dialog.dismiss();
                }
            });
            progressDoalog.show();
            // Refresh the progress dialog from progress_value every 200 ms
            final Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        // Polls every 200 ms while the dialog shows and dismisses it once
                        // progress reaches the maximum of 100.
                        while (progressDoalog.isShowing()) {
                            // The worker thread only sleeps and posts messages; setProgress runs
                            // on the main thread through handle. The check below may still see the
                            // value from the previous message, so dismissal at 100 can lag by one
                            // 200 ms tick.
                            Thread.sleep(200);
                            handle.sendMessage(handle.obtainMessage());
                            if (progressDoalog.getProgress() == progressDoalog
                                    .getMax()) {
                            	progressDoalog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
		}
	}

	/**
	 * Builds a separate non-cancellable dialog on a 0 to 1000 scale. The percent format keeps one
	 * decimal, so progress 125 shows as 12.5%. The null number format hides the "125/1000"
	 * counter.
	 */
	private void InitProgressDialog() {
		UpdatingDialog = new ProgressDialog(Setting.this);
		UpdatingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		UpdatingDialog.setProgress(0);
		UpdatingDialog.setMax(1000);
		UpdatingDialog.setTitle("Firmware Updating");
		UpdatingDialog.setMessage("Updating please wait...");
		UpdatingDialog.setCancelable(false);
		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(1);
		UpdatingDialog.setProgressPercentFormat(percentFormat);
		UpdatingDialog.setProgressNumberFormat(null);
	}

	private void InitComp() {
		// The application object must be a Backgroundapplication, or this cast fails. prefs is
		// assigned here, which is why InitComp runs before InitAction and before any preference
		// read.
		app = (Backgroundapplication) getApplicationContext();
		app.sendGA_Report_Screen(app.getDefaultTracker(), "Setting Screen");
		prefs = app.getPrefs();
		but_name1 = (Cs_button) findViewById(R.id.setting_main_name_but_1);
		but_name2 = (Cs_button) findViewById(R.id.setting_main_name_but_2);
		but_name3 = (Cs_button) findViewById(R.id.setting_main_name_but_3);
		but_sms1 = (Cs_button) findViewById(R.id.setting_main_name_sms_1);
		but_sms2 = (Cs_button) findViewById(R.id.setting_main_name_sms_2);
		but_sms3 = (Cs_button) findViewById(R.id.setting_main_name_sms_3);
		but_notiifcation = (Cs_button) findViewById(R.id.setting_main_name_notiifcation);
		but_debug =  (Cs_button) findViewById(R.id.debug_button);
		but_debug2 =  (Cs_button) findViewById(R.id.debug_button2);
		but_debug3  =  (Cs_button) findViewById(R.id.debug_button3);
		
		tv_pair = (TextView) findViewById(R.id.setting_main_device_pair);
		tv_device = (TextView) findViewById(R.id.setting_main_device_id);
		tv_country = (TextView) findViewById(R.id.setting_main_country);
		tv_selcountry = (TextView) findViewById(R.id.setting_main_country_sel);
		tv_sellanguage = (TextView) findViewById(R.id.setting_sms_language);
		tv_selScan = (TextView) findViewById(R.id.debug_setting);
		tv_selBatt = (TextView) findViewById(R.id.debug_battery);
		tv_selFirmware = (EditText) findViewById(R.id.debug_firmware);
		
		tv_appversion = (TextView) findViewById(R.id.setting_main_app_version);
		tv_firmwareversion = (TextView) findViewById(R.id.setting_main_firmware_version);
		tv_update = (TextView) findViewById(R.id.setting_main_firmware_update);
		tv_smsname1 = (TextView) findViewById(R.id.setting_main_name_sms_text_1);
		tv_smsname2 = (TextView) findViewById(R.id.setting_main_name_sms_text_2);
		tv_smsname3 = (TextView) findViewById(R.id.setting_main_name_sms_text_3);

		tv_name1 = (TextView) findViewById(R.id.setting_main_name_text_1);
		tv_name2 = (TextView) findViewById(R.id.setting_main_name_text_2);
		tv_name3 = (TextView) findViewById(R.id.setting_main_name_text_3);

		tv_tel1 = (TextView) findViewById(R.id.setting_main_tele_text_1);
		tv_tel2 = (TextView) findViewById(R.id.setting_main_tele_text_2);
		tv_tel3 = (TextView) findViewById(R.id.setting_main_tele_text_3);
		
		tv_code1 = (TextView) findViewById(R.id.setting_main_code_text_1);
		tv_code2 = (TextView) findViewById(R.id.setting_main_code_text_2);
		tv_code3 = (TextView) findViewById(R.id.setting_main_code_text_3);

		Layout_Tele1 = (RelativeLayout) findViewById(R.id.setting_main_contact_layout_1);
		Layout_Tele2 = (RelativeLayout) findViewById(R.id.setting_main_contact_layout_2);
		Layout_Tele3 = (RelativeLayout) findViewById(R.id.setting_main_contact_layout_3);
		Layout_Debug = (RelativeLayout) findViewById(R.id.debug_layout);
		
		// The debug rows show only when every bit of DEBUG_OPTION_DISPLAY is set in
		// Mainscreen.debug_option.
		if ((Mainscreen.debug_option & Mainscreen.DEBUG_OPTION_DISPLAY)==Mainscreen.DEBUG_OPTION_DISPLAY){
			Layout_Debug.setVisibility(View.VISIBLE);
		} else {
			Layout_Debug.setVisibility(View.GONE);
		}
		Layout_disable_1 = findViewById(R.id.setting_main_sms_disable_1);
		Layout_disable_2 = findViewById(R.id.setting_main_sms_disable_2);
		Layout_disable_3 = findViewById(R.id.setting_main_sms_disable_3);

		but_info_device = (Cs_button) findViewById(R.id.setting_info_device);
		but_info_name = (Cs_button) findViewById(R.id.setting_info_name);
		but_info_sms = (Cs_button) findViewById(R.id.setting_info_sms);
		but_info_notification = (Cs_button) findViewById(R.id.setting_info_noti);
		but_info_message = (Cs_button) findViewById(R.id.setting_info_message);
		but_info_help = (Cs_button) findViewById(R.id.setting_info_help);

		// Each info button builds a new non-cancellable Dialog with a transparent window and a
		// message from resources. Because back and outside taps are blocked, the OK text is the
		// only way to close it.
		but_info_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new Dialog(Setting.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				dialog.setContentView(R.layout.cs_dialog_layout);
				dialog.setCancelable(false);

				TextView tv_msg = (TextView) dialog
						.findViewById(R.id.main_dialog_msg);
				tv_msg.setText(getString(R.string.Setting_Info_Dialog_Message));

				TextView tv_enter = (TextView) dialog
						.findViewById(R.id.main_dialog_ok);
				tv_enter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});
		// The device info uses its own layout, cs_dialog_device_layout, but otherwise follows the
		// same pattern as the other info dialogs.
		but_info_device.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new Dialog(Setting.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				dialog.setContentView(R.layout.cs_dialog_device_layout);
				dialog.setCancelable(false);

				TextView tv_msg = (TextView) dialog
						.findViewById(R.id.main_dialog_msg);
				tv_msg.setText(getString(R.string.Setting_Info_Dialog_Device));

				TextView tv_enter = (TextView) dialog
						.findViewById(R.id.main_dialog_ok);
				tv_enter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});
		but_info_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("test", "but_info_name");
				dialog = new Dialog(Setting.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				dialog.setContentView(R.layout.cs_dialog_layout);
				dialog.setCancelable(false);
				TextView tv_msg = ((TextView) dialog
						.findViewById(R.id.main_dialog_msg));
				tv_msg.setText(getString(R.string.Setting_Info_Dialog_Name));
				TextView tv_enter = (TextView) dialog
						.findViewById(R.id.main_dialog_ok);
				tv_enter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});
		but_info_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new Dialog(Setting.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				dialog.setContentView(R.layout.cs_dialog_layout);
				dialog.setCancelable(false);
				TextView tv_msg = ((TextView) dialog
						.findViewById(R.id.main_dialog_msg));
				tv_msg.setText(getString(R.string.Setting_Info_Dialog_SMS));
				TextView tv_enter = (TextView) dialog
						.findViewById(R.id.main_dialog_ok);
				tv_enter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});
		but_info_notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new Dialog(Setting.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				dialog.setContentView(R.layout.cs_dialog_layout);
				dialog.setCancelable(false);
				TextView tv_msg = ((TextView) dialog
						.findViewById(R.id.main_dialog_msg));
				tv_msg.setText(getString(R.string.Setting_Info_Dialog_Noti));
				TextView tv_enter = (TextView) dialog
						.findViewById(R.id.main_dialog_ok);
				tv_enter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});
		// The help dialog sets no message text; its content comes entirely from
		// cs_dialog_help_layout.
		but_info_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new Dialog(Setting.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				dialog.setContentView(R.layout.cs_dialog_help_layout);
				dialog.setCancelable(false);

				TextView tv_enter = (TextView) dialog
						.findViewById(R.id.main_dialog_ok);
				tv_enter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});

		// Checks the stored firmware version, or a debug override, with Firmware.FirmwareCheck.
		// When that returns true it starts the download, registers the update actions and starts
		// the one-second download poll. When the poll sees the download finish, it broadcasts
		// ACTION_FIRMWARE_UPDATE, which the receiver turns into firmware_update_start.
		tv_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("PA_Debug", "Update Firmware");
				// An empty default means no firmware has been read from a watch yet. The value
				// passed to FirmwareCheck is then an empty string unless the debug override below
				// supplies one.
				String current_version = prefs.getString("Panic_Alarm_Firmware", "");
				// With the DEBUG_OPTION_DISPLAY bit set, a non-empty override field replaces the stored firmware
				// version for this check. An empty field keeps the stored version.
				if ((Mainscreen.debug_option & Mainscreen.DEBUG_OPTION_DISPLAY)!=0){
					Log.d("test", "Firmware version override: "+tv_selFirmware.getText().toString());
					if (tv_selFirmware.getText().toString().equals("")==false)
					{
						current_version = tv_selFirmware.getText().toString();
						Toast.makeText(getApplicationContext(), "Firmware version override",
								Toast.LENGTH_LONG).show();
					}
					Log.d("test", "Current version: "+current_version);
				}
				// Cleared before each check so that only a confirm broadcast arriving after this
				// tap can set it.
				firmware_confirm = false;
				if (Firmware.FirmwareCheck(Setting.this,current_version)) {
					Firmware.FirmwareDownload(Setting.this);
					registerGattReceiver(makeGattUpdateIntentFilter_UpdateOnly());
					StartDownloadTimer();
				} else {
					// FirmwareCheck returned false, so only the up-to-date notice is shown and
					// nothing is registered or started.
					dialog = new Dialog(Setting.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);
					dialog.setContentView(R.layout.cs_dialog_layout);
					dialog.setCancelable(false);
					TextView tv_msg = ((TextView) dialog
							.findViewById(R.id.main_dialog_msg));
					tv_msg.setText(getString(R.string.Setting_Page_Firmware_up_to_date));
					
					TextView tv_enter = (TextView) dialog
							.findViewById(R.id.main_dialog_ok);
					tv_enter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				}
			}
		});

		// Draws the screen from preferences once every view has been looked up.
		UpdateValue();
	}

	/**
	 * Asks for a phone number for the given preference key and redraws the screen on Done. Cancel
	 * has no listener, so it only closes the dialog and leaves the stored value alone.
	 */
	private void tv_tele_dialog_create(final String account_name) {
		final EditText taskEditText = new EditText(this);
		taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(taskEditText)
				.setPositiveButton(
						getString(R.string.Common_Action_Done),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Leading spaces are removed one at a time by rewriting the field.
								// For example, "  0664" becomes "0664".
								while (taskEditText.getEditableText().toString()
										.startsWith(" ")) {
									taskEditText.setText(taskEditText
											.getEditableText().toString()
											.substring(1));
								}
								// Only text longer than one character is stored. An empty or
								// one-digit entry, such as "  5" which trims to "5", restores the
								// default number text instead.
								if (taskEditText.getEditableText().toString()
										.length() > 1) {
									prefs.edit()
											.putString(
													account_name,
													taskEditText
															.getEditableText()
															.toString())
											.commit();
								} else {
									prefs.edit()
											.putString(
													account_name,
													getString(R.string.Setting_Page_Information_Tele))
											.commit();
								}
								UpdateValue();
							}
						}).setNegativeButton(getString(R.string.Common_Action_Cancel), null).create();
		dialog.show();
	}

	/**
	 * Same flow as the phone dialog but with free text and the default name. A name of a single
	 * character is also replaced by the default.
	 */
	private void tv_name_dialog_create(final String account_name) {
		final EditText taskEditText = new EditText(this);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(taskEditText)
				.setPositiveButton(
						getString(R.string.Common_Action_Done),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								while (taskEditText.getEditableText().toString()
										.startsWith(" ")) {
									taskEditText.setText(taskEditText
											.getEditableText().toString()
											.substring(1));
								}
								if (taskEditText.getEditableText().toString()
										.length() > 1) {
									prefs.edit()
											.putString(
													account_name,
													taskEditText
															.getEditableText()
															.toString())
											.commit();
								} else {
									prefs.edit()
											.putString(
													account_name,
													getString(R.string.Setting_Page_Information_Name))
											.commit();
								}
								UpdateValue();
							}
						}).setNegativeButton(getString(R.string.Common_Action_Cancel), null).create();
		dialog.show();
	}

	/**
	 * Sends Change_Scan_Rate with no extras. The new value exists only in the preferences
	 * committed just before the call.
	 */
	private void UpdateScanValue(){
		Log.d("PA_Debug", "UpdateScanValue");
		Intent BroadData = new Intent("Change_Scan_Rate");
		sendBroadcast(BroadData);
	}	
	
	/**
	 * Wires every editable control. Each picker dialog writes the chosen index to a preference and
	 * then refreshes either the whole screen or its own label.
	 */
	private void InitAction() {
		tv_sellanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout linearLayout = new RelativeLayout(Setting.this);
				final NumberPicker aNumberPicker = new NumberPicker(Setting.this);
				final String[] nums = new String[] {
						getString(R.string.WalkThough_Page3b_Language_GERMAN),
						getString(R.string.WalkThough_Page3b_Language_ENGLISH),
						getString(R.string.WalkThough_Page3b_Language_FRENCH),
						getString(R.string.WalkThough_Page3b_Language_ITALIAN)};
				// Indices 0 to 3 map to the languages in this order, and UpdateValue's final
				// switch uses the same order.
				aNumberPicker.setMaxValue(nums.length - 1);
				aNumberPicker.setMinValue(0);
				aNumberPicker.setWrapSelectorWheel(false);
				aNumberPicker.setDisplayedValues(nums);
				aNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				// The stored index is used directly as the picker value, and it is 0 when nothing
				// is stored yet.
				int i = prefs.getInt("Select_Language_Code", 0);
				aNumberPicker.setValue(i);

				// The wrapper gets a fixed 50 by 50 pixel size, and the picker inside it is
				// centred horizontally.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
				RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				numPicerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				linearLayout.setLayoutParams(params);
				linearLayout.addView(aNumberPicker, numPicerParams);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Setting.this);
				alertDialogBuilder.setView(linearLayout);
				alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.Common_Action_Done),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						prefs.edit().putInt("Select_Language_Code", aNumberPicker.getValue()).commit();
						UpdateValue();
					}
				}).setNegativeButton(getString(R.string.Common_Action_Cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		});

		tv_selcountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout linearLayout = new RelativeLayout(Setting.this);
				final NumberPicker aNumberPicker = new NumberPicker(Setting.this);
				final String[] nums = new String[] {
						getString(R.string.WalkThough_Page3_Country_AUSTRIA),
						getString(R.string.WalkThough_Page3_Country_GERMANY),
						getString(R.string.WalkThough_Page3_Country_SWITZERLAND),
						getString(R.string.WalkThough_Page3_Country_SLOVENIA),
						getString(R.string.WalkThough_Page3_Country_HONGKONG)};
				// The last entry is only selectable with the DEBUG_PHONE_CALL_TEST bit set
				if ((Mainscreen.debug_option & Mainscreen.DEBUG_PHONE_CALL_TEST)==Mainscreen.DEBUG_PHONE_CALL_TEST){
					aNumberPicker.setMaxValue(nums.length - 1);		
				} else {
					// Five entries, so the normal range is 0 to 3 and index 4 is left out.
					// UpdateValue shows any code other than 0 to 3 with the last entry's prefix.
					aNumberPicker.setMaxValue(nums.length - 2);
				}
				aNumberPicker.setMinValue(0);
				aNumberPicker.setWrapSelectorWheel(false);
				aNumberPicker.setDisplayedValues(nums);
				aNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				// The stored code is used as the picker value, 0 when unset.
				int i = prefs.getInt("Select_Country_Code", 0);
				aNumberPicker.setValue(i);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
				RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				numPicerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				linearLayout.setLayoutParams(params);
				linearLayout.addView(aNumberPicker, numPicerParams);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Setting.this);
				alertDialogBuilder.setView(linearLayout);
				alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.Common_Action_Done),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						prefs.edit().putInt("Select_Country_Code", aNumberPicker.getValue()).commit();
						UpdateValue();
					}
				}).setNegativeButton(getString(R.string.Common_Action_Cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		});

		tv_selScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout linearLayout = new RelativeLayout(Setting.this);
				final NumberPicker aNumberPicker = new NumberPicker(Setting.this);
				final String[] nums = new String[] {
						"0",
						"1",
						"2",
						"3",
						"4",
						"5",
						"6",
						"7",
						"8",
						"9",
						"10"};
				aNumberPicker.setMaxValue(nums.length - 1);
				aNumberPicker.setMinValue(0);
				aNumberPicker.setWrapSelectorWheel(false);
				aNumberPicker.setDisplayedValues(nums);
				aNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				// The index equals the displayed number, so a stored rate must be 0 to 10 for
				// nums[i]. The default is 3 both here and after Done.
				int i = prefs.getInt("Select_Scan_Rate", 3);
				tv_selScan.setText(nums[i]);
				aNumberPicker.setValue(i);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
				RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				numPicerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				linearLayout.setLayoutParams(params);
				linearLayout.addView(aNumberPicker, numPicerParams);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Setting.this);
				alertDialogBuilder.setView(linearLayout);
				alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.Common_Action_Done),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The label is refreshed from the value just committed, and listeners are
						// told through UpdateScanValue. UpdateValue is not called.
						prefs.edit().putInt("Select_Scan_Rate", aNumberPicker.getValue()).commit();
						tv_selScan.setText(nums[prefs.getInt("Select_Scan_Rate", 3)]);
						UpdateScanValue();
					}
				}).setNegativeButton(getString(R.string.Common_Action_Cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		});
		
		tv_selBatt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout linearLayout = new RelativeLayout(Setting.this);
				final NumberPicker aNumberPicker = new NumberPicker(Setting.this);
				final String[] nums = new String[] {
						"none",
						"poor",
						"good",
						"very good"
						};
				aNumberPicker.setMaxValue(nums.length - 1);
				aNumberPicker.setMinValue(0);
				aNumberPicker.setWrapSelectorWheel(false);
				aNumberPicker.setDisplayedValues(nums);
				aNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				// Levels are stored by index 0 to 3, with 0 as the default.
				int i = prefs.getInt("Select_Batt_Level", 0);
				tv_selBatt.setText(nums[i]);
				aNumberPicker.setValue(i);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
				RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				numPicerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				linearLayout.setLayoutParams(params);
				linearLayout.addView(aNumberPicker, numPicerParams);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Setting.this);
				alertDialogBuilder.setView(linearLayout);
				alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.Common_Action_Done),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						prefs.edit().putInt("Select_Batt_Level", aNumberPicker.getValue()).commit();
						tv_selBatt.setText(nums[prefs.getInt("Select_Batt_Level", 0)]);
						// A battery level change also sends Change_Scan_Rate, the same broadcast
						// as a scan rate change.
						UpdateScanValue();
					}
				}).setNegativeButton(getString(R.string.Common_Action_Cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		});
		// Gaining focus clears the field for fresh input. Losing focus with an empty field brings
		// back the saved "Override Firmware" value or leaves the field blank. Losing focus with
		// text saves it. The update button reads the field's text, not the preference.
		tv_selFirmware.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			    if(hasFocus) {
			        tv_selFirmware.setText("");
			        Log.d("test", "Override firmware: Got Focus");
			    } else {
			        Log.d("test", "Override firmware: Lost Focus");
			        if (tv_selFirmware.getText().toString().equals("")){
			        	if (prefs.getString("Override Firmware", "").equals("")){
			        		tv_selFirmware.setText("");
			        	} else {
			        		tv_selFirmware.setText(prefs.getString("Override Firmware", ""));
			        	}
			        } else { 
			        	prefs.edit().putString("Override Firmware", tv_selFirmware.getText().toString()).commit();
			        }
			    }
			}
		});

		// Flips the stored switch, whose default is false, and redraws the screen.
		but_notiifcation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit()
						.putBoolean(
								"Setting_Notification_Switch",
								!prefs.getBoolean(
										"Setting_Notification_Switch", false))
						.commit();
				UpdateValue();
			}
		});
		
		but_debug.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wake_Lock_Enable defaults to true both here and in UpdateValue. On a fresh
				// install the toggle therefore shows on, and the first tap stores false. Keep the
				// two defaults equal.
				prefs.edit()
						.putBoolean(
								"Wake_Lock_Enable",
								!prefs.getBoolean(
										"Wake_Lock_Enable", true))
						.commit();
				UpdateValue();
			}
		});
		but_debug2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips "Default Volume", default false.
				prefs.edit()
						.putBoolean(
								"Default Volume",
								!prefs.getBoolean(
										"Default Volume", false))
						.commit();
				UpdateValue();
			}
		});
		but_debug3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips "Enable Logging". UpdateValue then mirrors it into
				// Mainscreen.debug_option.
				prefs.edit()
						.putBoolean(
								"Enable Logging",
								!prefs.getBoolean(
										"Enable Logging", false))
						.commit();
				UpdateValue();
			}
		});

		but_sms1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An SMS switch can be toggled only while its contact is enabled. Taps on a
				// disabled contact are ignored.
				if (prefs.getBoolean("Setting_Contact_Account_1", false)) {
					prefs.edit()
							.putBoolean(
									"Setting_Contact_SMS_1",
									!prefs.getBoolean("Setting_Contact_SMS_1",
											false)).commit();
					UpdateValue();
				}
			}
		});
		but_sms2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("Setting_Contact_Account_2", false)) {
					prefs.edit()
							.putBoolean(
									"Setting_Contact_SMS_2",
									!prefs.getBoolean("Setting_Contact_SMS_2",
											false)).commit();
					UpdateValue();
				}
			}
		});
		but_sms3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("Setting_Contact_Account_3", false)) {
					prefs.edit()
							.putBoolean(
									"Setting_Contact_SMS_3",
									!prefs.getBoolean("Setting_Contact_SMS_3",
											false)).commit();
					UpdateValue();
				}
			}
		});

		but_name1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enabling a contact also turns its SMS on, and disabling turns it off, so an SMS
				// flag is never left on for a disabled contact through this switch.
				if (prefs.getBoolean("Setting_Contact_Account_1", false) == false) {
					prefs.edit().putBoolean("Setting_Contact_Account_1", true).commit();
					prefs.edit().putBoolean("Setting_Contact_SMS_1", true).commit();
				} else {
					prefs.edit().putBoolean("Setting_Contact_Account_1", false).commit();
					prefs.edit().putBoolean("Setting_Contact_SMS_1", false).commit();
				}
				UpdateValue();
			}
		});
		but_name2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("Setting_Contact_Account_2", false) == false) {
					prefs.edit().putBoolean("Setting_Contact_Account_2", true).commit();
					prefs.edit().putBoolean("Setting_Contact_SMS_2", true).commit();
				} else {
					prefs.edit().putBoolean("Setting_Contact_Account_2", false).commit();
					prefs.edit().putBoolean("Setting_Contact_SMS_2", false).commit();
				}
				UpdateValue();
			}
		});
		but_name3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("Setting_Contact_Account_3", false) == false) {
					prefs.edit().putBoolean("Setting_Contact_Account_3", true).commit();
					prefs.edit().putBoolean("Setting_Contact_SMS_3", true).commit();
				} else {
					prefs.edit().putBoolean("Setting_Contact_Account_3", false).commit();
					prefs.edit().putBoolean("Setting_Contact_SMS_3", false).commit();
				}
				UpdateValue();
			}
		});

		tv_name1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A contact's name and number can be edited only while it is enabled.
				if (prefs.getBoolean("Setting_Contact_Account_1", false)) {
					tv_name_dialog_create("Setting_Contact_Account_Name_1");
				}
			}
		});
		tv_name2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("Setting_Contact_Account_2", false)) {
					tv_name_dialog_create("Setting_Contact_Account_Name_2");
				}
			}
		});
		tv_name3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("Setting_Contact_Account_3", false)) {
					tv_name_dialog_create("Setting_Contact_Account_Name_3");
				}
			}
		});
		tv_tel1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("Setting_Contact_Account_1", false)) {
					tv_tele_dialog_create("Setting_Contact_Account_Tele_1");
				}
			}
		});
		tv_tel2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("Setting_Contact_Account_2", false)) {
					tv_tele_dialog_create("Setting_Contact_Account_Tele_2");
				}
			}
		});
		tv_tel3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("Setting_Contact_Account_3", false)) {
					tv_tele_dialog_create("Setting_Contact_Account_Tele_3");
				}
			}
		});
		// When no device is stored, tapping starts pairing. When one is stored, tapping forgets
		// it.
		tv_pair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getString("Panic_Alarm_ID", "---").equals("---")) {
					// Before pairing, GPS is switched off and the background service is asked to
					// stop.
					disable_gps();
					Intent BackgroundService = new Intent(Setting.this,Background.class);
					BackgroundService.putExtra("Stop_Background_Service", true);
					startService(BackgroundService);
					// ConnectTimer is replaced here, so onDestroy and the CONNECTED branch cancel
					// the task scheduled by this tap.
					ConnectTimer = new Timer();
					PairTimer = new Timer();
					ConnectingDialog = new ProgressDialog(Setting.this);
					ConnectingDialog.setMessage(getString(R.string.Setting_Device_BLE_Connecting));
					ConnectingDialog.setCancelable(false);
					ConnectingDialog.show();
					// The one-second delay runs PairingWatch on the timer thread after the
					// background service has been asked to stop.
					PairTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							PairingWatch();
							PairTimer.cancel();
						}
					}, 1000);
					// Give up pairing after 30 seconds
					ConnectTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							scanLeDevice(false);
							runOnUiThread(new Runnable() {
					            @Override
					            public void run() {
					            	ConnectingDialog.setMessage(getString(R.string.Setting_Device_BLE_Fail));
					            }
					        });
							// This sleep runs on ConnectTimer's own thread and keeps the failure
							// text on screen for two seconds. After it, GPS is re-enabled and the
							// dialog closes on the UI thread.
							try {
								Thread.sleep(2000);
							} catch (Exception e) {}
							runOnUiThread(new Runnable() {
					            @Override 
					            public void run() {
					            	enable_gps();
					            	ConnectingDialog.cancel();
					            	ConnectTimer.cancel();
					            }
					        });
						}
					}, 30000);
					
				} else {
					// Forgetting the device resets the ID to "---", the battery to -1 and its read
					// time to 0, then stops the background service and redraws.
					prefs.edit().putString("Panic_Alarm_ID", "---").commit();
					prefs.edit().putInt("Panic_Alarm_Battery", -1).commit();
					prefs.edit().putLong("Panic_Alarm_Battery_Last_Read",0).commit();
					Intent BackgroundService = new Intent(Setting.this,Background.class);
					BackgroundService.putExtra("Stop_Background_Service", true);
					startService(BackgroundService);
					UpdateValue();
				}
			}
		});
	}

	/**
	 * Redraws every control from preferences, so it can be called after any change. It also writes
	 * to preferences: the quota keys when no device is stored, and the logging bit of
	 * Mainscreen.debug_option.
	 */
	private void UpdateValue() {
		tv_appversion.setText(getString(R.string.app_version));
		if (prefs.getString("Panic_Alarm_ID", "---").equals("---") == false) {
			tv_pair.setText(getString(R.string.Device_Action_Connected));
			tv_pair.setBackgroundResource(R.drawable.cs_textview_border_green);
			tv_pair.setTextColor(Color.rgb(0, 163, 0));
		} else {
			tv_pair.setText(getString(R.string.Device_Action_Pairing));
			tv_pair.setBackgroundResource(R.drawable.cs_textview_border_red);
			// Both quota values are reset to -1 on each redraw while no device is paired.
			prefs.edit().putInt("Panic_Alarm_Quota",-1).commit();
			prefs.edit().putInt("Panic_Alarm_Quota_Limit",-1).commit();
			tv_pair.setTextColor(Color.rgb(255, 0, 0));
		}
		tv_pair.setPadding(0, 15, 0, 15);
		
		tv_device.setText(prefs.getString("Panic_Alarm_ID", "---"));
		// Codes 0 to 3 map to +43, +49, +41 and +386, and the same prefix is shown on all three
		// contact rows. Any other value, including -1 when unset and the debug-only 4, shows +852.
		if (prefs.getInt("Select_Country_Code", -1) == 0) {
			tv_country.setText(getString(R.string.Setting_Page_Country_Code)
					+ " " + "+43");
			tv_selcountry
					.setText(getString(R.string.WalkThough_Page3_Country_AUSTRIA));
			tv_code1.setText("+43");
			tv_code2.setText("+43");
			tv_code3.setText("+43");
		} else if (prefs.getInt("Select_Country_Code", -1) == 1) {
			tv_country.setText(getString(R.string.Setting_Page_Country_Code)
					+ " " + "+49");
			tv_selcountry
					.setText(getString(R.string.WalkThough_Page3_Country_GERMANY));
			tv_code1.setText("+49");
			tv_code2.setText("+49");
			tv_code3.setText("+49");
		} else if (prefs.getInt("Select_Country_Code", -1) == 2) {
			tv_country.setText(getString(R.string.Setting_Page_Country_Code)
					+ " " + "+41");
			tv_selcountry
					.setText(getString(R.string.WalkThough_Page3_Country_SWITZERLAND));
			tv_code1.setText("+41");
			tv_code2.setText("+41");
			tv_code3.setText("+41");
		} else if (prefs.getInt("Select_Country_Code", -1) == 3) {
			tv_country.setText(getString(R.string.Setting_Page_Country_Code)
					+ " " + "+386");
			tv_selcountry
					.setText(getString(R.string.WalkThough_Page3_Country_SLOVENIA));
			tv_code1.setText("+386");
			tv_code2.setText("+386");
			tv_code3.setText("+386");
		} else {
			tv_country.setText(getString(R.string.Setting_Page_Country_Code)
					+ " " + "+852");
			tv_selcountry
					.setText(getString(R.string.WalkThough_Page3_Country_HONGKONG));
			tv_code1.setText("+852");
			tv_code2.setText("+852");
			tv_code3.setText("+852");
		}

			// An empty version shows the label followed by a space. A stored version shows "label
			// - version".
			if (prefs.getString("Panic_Alarm_Firmware", "").equals("")) {
				tv_firmwareversion.setText(getString(R.string.Setting_Page_Version_Firmware)+ " "+ prefs.getString("Panic_Alarm_Firmware", ""));
			} else {
				tv_firmwareversion.setText(getString(R.string.Setting_Page_Version_Firmware)
					+ " - "
					+ prefs.getString("Panic_Alarm_Firmware", ""));
			}
		
		if (prefs.getBoolean("Setting_Notification_Switch", false)) {
			but_notiifcation.setBackgroundResource(R.drawable.toggle_on);
		} else {
			but_notiifcation.setBackgroundResource(R.drawable.toggle_off);
		}
		
		if (prefs.getBoolean("Wake_Lock_Enable", true)) {
			but_debug.setBackgroundResource(R.drawable.toggle_on);
		} else {
			but_debug.setBackgroundResource(R.drawable.toggle_off);
		}
		
		if (prefs.getBoolean("Default Volume", false)) {
			but_debug2.setBackgroundResource(R.drawable.toggle_on);
		} else {
			but_debug2.setBackgroundResource(R.drawable.toggle_off);
		}
		
		if (prefs.getBoolean("Enable Logging", false)) {
			but_debug3.setBackgroundResource(R.drawable.toggle_on);
			// Enable Logging is mirrored into the DEBUG_LOGGING bit of Mainscreen.debug_option, and the other
			// bits are kept. For example, 0x11 becomes 0x31 when on and goes back to 0x11 when
			// off.
			Mainscreen.debug_option = Mainscreen.debug_option | Mainscreen.DEBUG_LOGGING;
		} else {
			but_debug3.setBackgroundResource(R.drawable.toggle_off);
			// Clearing only DEBUG_LOGGING leaves the other bits of debug_option as they are.
			Mainscreen.debug_option = Mainscreen.debug_option & ~Mainscreen.DEBUG_LOGGING;
		}

		tv_name1.setText(prefs.getString("Setting_Contact_Account_Name_1",
				getString(R.string.Setting_Page_Information_Name)));
		tv_name2.setText(prefs.getString("Setting_Contact_Account_Name_2",
				getString(R.string.Setting_Page_Information_Name)));
		tv_name3.setText(prefs.getString("Setting_Contact_Account_Name_3",
				getString(R.string.Setting_Page_Information_Name)));

		tv_tel1.setText(prefs.getString("Setting_Contact_Account_Tele_1",
				getString(R.string.Setting_Page_Information_Tele)));
		tv_tel2.setText(prefs.getString("Setting_Contact_Account_Tele_2",
				getString(R.string.Setting_Page_Information_Tele)));
		tv_tel3.setText(prefs.getString("Setting_Contact_Account_Tele_3",
				getString(R.string.Setting_Page_Information_Tele)));

		tv_smsname1.setText(prefs.getString("Setting_Contact_Account_Name_1",
				getString(R.string.Setting_Page_Information_Name)));
		tv_smsname2.setText(prefs.getString("Setting_Contact_Account_Name_2",
				getString(R.string.Setting_Page_Information_Name)));
		tv_smsname3.setText(prefs.getString("Setting_Contact_Account_Name_3",
				getString(R.string.Setting_Page_Information_Name)));
		// Each SMS row is drawn from its own flag: black text and the on toggle when set, the
		// other colour and the off toggle when not.
		if (prefs.getBoolean("Setting_Contact_SMS_1", false)) {
			tv_smsname1.setTextColor(Color.rgb(0, 0, 0));
			but_sms1.setBackgroundResource(R.drawable.toggle_on);
		} else {
			tv_smsname1.setTextColor(Color.rgb(400, 400, 400));
			but_sms1.setBackgroundResource(R.drawable.toggle_off);
		}

		if (prefs.getBoolean("Setting_Contact_SMS_2", false)) {
			tv_smsname2.setTextColor(Color.rgb(0, 0, 0));
			but_sms2.setBackgroundResource(R.drawable.toggle_on);
		} else {
			tv_smsname2.setTextColor(Color.rgb(400, 400, 400));
			but_sms2.setBackgroundResource(R.drawable.toggle_off);
		}

		if (prefs.getBoolean("Setting_Contact_SMS_3", false)) {
			tv_smsname3.setTextColor(Color.rgb(0, 0, 0));
			but_sms3.setBackgroundResource(R.drawable.toggle_on);
		} else {
			tv_smsname3.setTextColor(Color.rgb(400, 400, 400));
			but_sms3.setBackgroundResource(R.drawable.toggle_off);
		}

		// All three contact blocks are always visible; enabled or disabled state is shown by
		// colours and the overlays below.
		Layout_Tele1.setVisibility(View.VISIBLE);
		Layout_Tele2.setVisibility(View.VISIBLE);
		Layout_Tele3.setVisibility(View.VISIBLE);

		TextView contact_name1 = (TextView) findViewById(R.id.setting_main_name_text_1);
		TextView contact_name2 = (TextView) findViewById(R.id.setting_main_name_text_2);
		TextView contact_name3 = (TextView) findViewById(R.id.setting_main_name_text_3);
		contact_name2.setTextColor(Color.rgb(400, 400, 400));
		contact_name3.setTextColor(Color.rgb(400, 400, 400));

		TextView contact_phone1 = (TextView) findViewById(R.id.setting_main_tele_text_1);
		TextView contact_phone2 = (TextView) findViewById(R.id.setting_main_tele_text_2);
		TextView contact_phone3 = (TextView) findViewById(R.id.setting_main_tele_text_3);
		contact_phone2.setTextColor(Color.rgb(400, 400, 400));
		contact_phone2.setTextColor(Color.rgb(400, 400, 400));
		// An enabled contact gets the on toggle, black name and number, and a hidden overlay. A
		// disabled one gets the off toggle, the other colour and a visible overlay.
		if (prefs.getBoolean("Setting_Contact_Account_1", false)) {
			but_name1.setBackgroundResource(R.drawable.toggle_on);
			contact_name1.setTextColor(Color.rgb(0, 0, 0));
			contact_phone1.setTextColor(Color.rgb(0, 0, 0));
			Layout_disable_1.setVisibility(View.GONE);
		} else {
			but_name1.setBackgroundResource(R.drawable.toggle_off);
			contact_name1.setTextColor(Color.rgb(400, 400, 400));
			contact_phone1.setTextColor(Color.rgb(400, 400, 400));
			Layout_disable_1.setVisibility(View.VISIBLE);
		}
		if (prefs.getBoolean("Setting_Contact_Account_2", false)) {
			but_name2.setBackgroundResource(R.drawable.toggle_on);
			contact_name2.setTextColor(Color.rgb(0, 0, 0));
			contact_phone2.setTextColor(Color.rgb(0, 0, 0));
			Layout_disable_2.setVisibility(View.GONE);
		} else {
			but_name2.setBackgroundResource(R.drawable.toggle_off);
			contact_name2.setTextColor(Color.rgb(400, 400, 400));
			contact_phone2.setTextColor(Color.rgb(400, 400, 400));
			Layout_disable_2.setVisibility(View.VISIBLE);
		}
		if (prefs.getBoolean("Setting_Contact_Account_3", false)) {
			but_name3.setBackgroundResource(R.drawable.toggle_on);
			contact_name3.setTextColor(Color.rgb(0, 0, 0));
			contact_phone3.setTextColor(Color.rgb(0, 0, 0));
			Layout_disable_3.setVisibility(View.GONE);
		} else {
			but_name3.setBackgroundResource(R.drawable.toggle_off);
			contact_name3.setTextColor(Color.rgb(400, 400, 400));
			contact_phone3.setTextColor(Color.rgb(400, 400, 400));
			Layout_disable_3.setVisibility(View.VISIBLE);
		}
		
		// Unknown or unset codes, such as the -1 default, leave the language label empty.
		switch (prefs.getInt("Select_Language_Code", -1)) {
		case 0:tv_sellanguage.setText(getString(R.string.WalkThough_Page3b_Language_GERMAN));break;
		case 1:tv_sellanguage.setText(getString(R.string.WalkThough_Page3b_Language_ENGLISH));break;
		case 2:tv_sellanguage.setText(getString(R.string.WalkThough_Page3b_Language_FRENCH));break;
		case 3:tv_sellanguage.setText(getString(R.string.WalkThough_Page3b_Language_ITALIAN));break;
		default:tv_sellanguage.setText("");
		}
	}
	
	
	/**
	 * Finds the firmware characteristic inside the device service and starts an asynchronous read.
	 * The receiver's FIRMWARE_AVAILABLE branch is where this activity handles a firmware value. A
	 * null service list makes it disconnect instead, which leads to the DISCONNECTED branch.
	 */
	private void ReadSOSWatchFirmware(List<BluetoothGattService> gattServices) {
		Log.d("PA_Debug", "ReadSOSWatchFirmware");
		if (gattServices == null) {
			Log.d("PA_Debug", "No gattServices");
			mBluetoothLeService.disconnect();
			return;
		} else {
			Log.d("PA_Debug", "Check Characteristic");
			String uuid = null;
			BluetoothGattCharacteristic receivedcharacteristic = null;
			for (BluetoothGattService gattService : gattServices) {
				uuid = gattService.getUuid().toString();
				if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_DEVICE)) {
					final List<BluetoothGattCharacteristic> gattCharacteristics = gattService
							.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						uuid = gattCharacteristic.getUuid().toString();
						Log.d("PA_Debug", "Check UUID: "+uuid);
						// If several characteristics match, the last one found is read.
						if (uuid.equals(SampleGattAttributes.SOSWATCH_FIRMWARE_CHECK)) {
							receivedcharacteristic = gattCharacteristic;
						}
					}
				}
			}
			// When nothing matches, no read is issued and the exchange stops at this step.
			if (receivedcharacteristic != null) {
				Log.d("PA_Debug", "Read Characteristic");
				mBluetoothLeService.readCharacteristic(receivedcharacteristic);
			}
		}
	}
	
	/**
	 * Same lookup as the firmware read, but on the battery service and characteristic. Its result
	 * is handled by the BATTERY_AVAILABLE branch.
	 */
	private void ReadSOSWatchBattery(List<BluetoothGattService> gattServices) {
		if (gattServices == null) {
			mBluetoothLeService.disconnect();
			return;
		} else {
			String uuid = null;
			BluetoothGattCharacteristic receivedcharacteristic = null;
			for (BluetoothGattService gattService : gattServices) {
				uuid = gattService.getUuid().toString();
				if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_BATTERY)) {
					final List<BluetoothGattCharacteristic> gattCharacteristics = gattService
							.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						uuid = gattCharacteristic.getUuid().toString();
						if (uuid.equals(SampleGattAttributes.SOSWATCH_BATTERY_CHECK)) {
							receivedcharacteristic = gattCharacteristic;
						}
					}
				}
			}
			if (receivedcharacteristic != null) {
				mBluetoothLeService.readCharacteristic(receivedcharacteristic);
			}
		}
	}

	// Builds the identify command: 0x28, four random bytes, then four check bytes
	private byte[] IdentifyCmd() {
		// Worked example with random bytes 01 02 03 04: Q1 = 2 + 6 + 12 + 20 = 40, so the check
		// bytes are 0x28, 0x00, 01^03 = 0x02 and 02^04 = 0x06. A new Random draws new bytes on
		// every call.
		byte[] CMD = { 0x28 };
		byte[] IDCMD = new byte[4];
		Random r = new Random();
		r.nextBytes(IDCMD);
		byte[] CRC = new byte[4];
		// Weights 2, 3, 4 and 5 on unsigned bytes give at most 255 × 14 = 3570 (0x0DF2), so Q1
		// always fits in the two bytes below. For FF FF FF FF the first two check bytes are 0xF2
		// and 0x0D.
		int Q1 = ((IDCMD[0] & 0xFF) * 2) + ((IDCMD[1] & 0xFF) * 3)+ ((IDCMD[2] & 0xFF) * 4) + ((IDCMD[3] & 0xFF) * 5);
		CRC[0] = (byte) (Q1 & 0xFF);
		// The high byte of Q1, without masking; Q1 is below 0x1000, so nothing above bit 11 is
		// ever set.
		CRC[1] = (byte) (Q1 >> 8);
		CRC[2] = (byte) ((IDCMD[0] & 0xFF) ^ (IDCMD[2] & 0xFF));
		CRC[3] = (byte) ((IDCMD[1] & 0xFF) ^ (IDCMD[3] & 0xFF));
		byte[] result = { CMD[0], IDCMD[0], IDCMD[1], IDCMD[2], IDCMD[3],CRC[0], CRC[1], CRC[2], CRC[3] };
		return result;
	}

	/**
	 * The six pairing actions handled by the receiver's watch branches. It is registered by
	 * InitBLE on each pairing attempt.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanneren.sos.watch.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.lanneren.sos.watch.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.lanneren.sos.watch.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.lanneren.sos.watch.EXTRA_DATA");
		intentFilter.addAction("com.lanneren.sos.watch.ACTION_BATTERY_AVAILABLE");
		intentFilter.addAction("com.lanneren.sos.watch.ACTION_FIRMWARE_AVAILABLE");
		return intentFilter;
	}
	
	/**
	 * Sets the shared download status to 1 and polls it every second, starting at once. Status 0
	 * means the download finished, which sends ACTION_FIRMWARE_UPDATE and stops the timer. If a
	 * timer already exists, only the counter and status are reset, which gives the running poll a
	 * fresh ten tries.
	 */
	private void StartDownloadTimer() {
		Log.d("test", "Start Download Timer");
		download_timer_counter = 0;
		DownloadTask.set_download_status(1);
		if (DownloadTimer == null) {
			DownloadTimer = new Timer();
			// Poll the download status every second, giving up after 10 polls
			DownloadTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (DownloadTask.get_download_status() == 0) {
						Log.d("test", "Firmware download completed!");
						Intent BroadData_DOWNLOAD = new Intent("com.panic.alarm.ACTION_FIRMWARE_UPDATE");
						sendBroadcast(BroadData_DOWNLOAD);
						StopLocationTimer();
					} else {
						download_timer_counter++;
						// Polls run at 0, 1, … 9 seconds, so a download still pending at the tenth
						// poll stops the timer about nine seconds after the start, with no
						// broadcast.
						if (download_timer_counter == 10){
							StopLocationTimer();
						}
					}
				}
			}, 0, 1000);
		}
	}
	
	/**
	 * Cancels and drops DownloadTimer and resets the counter, so the next StartDownloadTimer
	 * builds a new timer.
	 */
	private void StopLocationTimer() {
		download_timer_counter = 0;
		try {
			if (DownloadTimer != null) {
				DownloadTimer.cancel();
				DownloadTimer.purge();
				DownloadTimer = null;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Created by StartDownloadTimer and set back to null by StopLocationTimer. A null value is how
	 * StartDownloadTimer tells that no poll is running.
	 */
	private Timer DownloadTimer;
	/**
	 * Count of polls that still saw the download pending, reset at start and stop.
	 */
	private int download_timer_counter = 0;
	/**
	 * Set by the confirm broadcast and cleared by the update button.
	 */
	private boolean firmware_confirm = false;
	
	private static void broadcast_firmware_udpate(){
	}
	/**
	 * The three update actions handled by the receiver's progress, confirm and start branches.
	 */
	private static IntentFilter makeGattUpdateIntentFilter_UpdateOnly() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.panic.alarm.firmware.update");
		intentFilter.addAction("com.panic.alarm.ACTION_FIRMWARE_UPDATE_CONFIRM");
		intentFilter.addAction("com.panic.alarm.ACTION_FIRMWARE_UPDATE");
		return intentFilter;
	}
	
	/**
	 * Needs both the status request and status receive characteristics in the advertised service;
	 * if either is missing, nothing is written. Notifications are turned on for the receive side
	 * only if it supports them, so the watch's reply can come back as an event.
	 */
	private void SendRequestSOSWatch(List<BluetoothGattService> gattServices, byte[] data) {
		if (gattServices == null) {
			mBluetoothLeService.disconnect();
			return;
		} else {
			String uuid = null;
			BluetoothGattCharacteristic writecharacteristic = null;
			BluetoothGattCharacteristic receivedcharacteristic = null;
			for (BluetoothGattService gattService : gattServices) {
				uuid = gattService.getUuid().toString();
				if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_SERVICE)) {
					final List<BluetoothGattCharacteristic> gattCharacteristics = gattService
							.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						uuid = gattCharacteristic.getUuid().toString();
						if (uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_REQUEST)) {
							writecharacteristic = gattCharacteristic;
						} else if (uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_RECEIVE)) {
							receivedcharacteristic = gattCharacteristic;
						}
					}
				}
			}
			if (writecharacteristic != null && receivedcharacteristic != null) {
				final int charaProp = receivedcharacteristic
						.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					mBluetoothLeService.setCharacteristicNotification(receivedcharacteristic, true);
				}  
				try {
					// This half-second pause runs on the receiver's main thread. It gives the
					// notification setup time before the command is written.
					Thread.sleep(500);
				} catch (Exception e) {}
				mBluetoothLeService.writeCharacteristic(writecharacteristic,data);
			}
		}
	}	
	
	/**
	 * Writes an info command to the status request characteristic and treats that as a successful
	 * pairing. The success text is shown at once, and two seconds later the address is saved, the
	 * dialog closes, the link drops and the background service starts. Unlike SendRequestSOSWatch,
	 * it needs no receive characteristic.
	 */
	private void SendInfoSOSWatch(List<BluetoothGattService> gattServices, byte[] data) {
		Log.d("PA_Debug", "SendInfoSOSWatch");
		if (gattServices == null) {
			Log.d("PA_Debug", "No gattServices");
			mBluetoothLeService.disconnect();
			return;
		} else {
			Log.d("PA_Debug", "SendInfoSOSWatch check Characteristic");
			String uuid = null;
			BluetoothGattCharacteristic writecharacteristic = null;
			for (BluetoothGattService gattService : gattServices) {
				uuid = gattService.getUuid().toString();
				if (uuid.equals(SampleGattAttributes.SOSWATCH_ADVERT_SERVICE)) {
					final List<BluetoothGattCharacteristic> gattCharacteristics = gattService
							.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						uuid = gattCharacteristic.getUuid().toString();
						if (uuid.equals(SampleGattAttributes.SOSWATCH_STATUS_REQUEST)) {
							writecharacteristic = gattCharacteristic;
						} 
					}
				}
			}
			// With no writable characteristic, nothing is written and the dialog stays open until
			// ConnectTimer gives up.
			if (writecharacteristic != null) {
				mBluetoothLeService.writeCharacteristic(writecharacteristic,data);
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	ConnectingDialog.setMessage(getString(R.string.Setting_Device_BLE_Success));
		            }
		        });
				// Runs after the success message. The two-second delay keeps that message visible
				// before the address is saved, the link is dropped, and the background service is
				// started with Check_Deivce_Logging.
				new Handler().postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	// Panic_Alarm_ID is committed before disconnect, so the DISCONNECTED
		            	// branch that follows finds a stored ID and skips its failure message.
		            	prefs.edit().putString("Panic_Alarm_ID", Conadd).commit();
		            	ConnectingDialog.cancel();
		    			mBluetoothLeService.disconnect();
		    			Intent BackgroundService = new Intent(Setting.this,Background.class);
		    			BackgroundService.putExtra("Check_Deivce_Logging", true);
		    			startService(BackgroundService);
		    			UpdateValue();
		            }
		        }, 2000);
			}
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen sends the GPS disable broadcast unless the back icon set
		// skip_gps_control.
		disable_gps();
		super.onPause();
	}

	@Override
	protected void onResume() {
        // Returning to the screen sends the matching enable broadcast.
        enable_gps();
        super.onResume();
	}

    /**
     * Consumes a pending skip and sends nothing. Otherwise it broadcasts sos.enable only when the
     * "GPS Enable" preference is false.
     */
    public void enable_gps(){
        if(skip_gps_control){
            skip_gps_control = false;
        }
        else {
            Boolean gps_enable = prefs.getBoolean("GPS Enable", false);

            if (gps_enable == false) {
                Intent BroadData = new Intent("com.panic.alarm.sos.enable");
                sendBroadcast(BroadData);
            }
        }
    }

    /**
     * Mirror of enable_gps: it consumes a pending skip, or else broadcasts sos.disable only when
     * "GPS Enable" is true. Because both share one flag, a skip set for one call is used up by
     * whichever of the two runs next.
     */
    public void disable_gps(){
        if(skip_gps_control){
            skip_gps_control = false;
        }
        else {
            Boolean gps_enable = prefs.getBoolean("GPS Enable", false);

            if (gps_enable == true) {
                Intent BroadData = new Intent("com.panic.alarm.sos.disable");
                sendBroadcast(BroadData);
            }
        }
    }
}
