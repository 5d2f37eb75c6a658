/*
 * Screen that lists saved SOS history entries. On every resume, and whenever a
 * com.panic.alarm.history.save broadcast arrives, LoadList reads all rows from the database
 * handler. It splits each stored timestamp into a date string and a time string, takes the text
 * between parentheses from the message, and binds a fresh adapter. Creation also asks the
 * Background service to check device logging. Resume and pause send GPS enable or disable
 * broadcasts according to the stored "GPS Enable" preference, except that the title-bar back
 * button suppresses one such call.
 */
package com.lanneren.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.lanneren.background.Background;
import com.lanneren.background.DatabaseHandler;
import com.lanneren.panicalarm.R;
import com.lanneren.ulity.Cs_button;
import com.lanneren.ulity.Cs_listadapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class History extends Activity {

	private DatabaseHandler db;
	private Backgroundapplication app;
	private Cs_listadapter ListAdapter;
	private ArrayList<HashMap<String, String>> history_list = new ArrayList<HashMap<String, String>>();
	private ListView SOS_History_List;
	private boolean skip_gps_control = false;
	private SharedPreferences prefs;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so history saves refresh the list for
	 * the whole activity lifetime, not only while it is visible.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d("PA_Debug", "History Receive:" + action);
			if (action.equals("com.panic.alarm.history.save")) {
				LoadList();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before InitActionBar and InitComp, because both look up views in
		// it.
		setContentView(R.layout.activity_history);
		InitActionBar();
		InitComp();
		
		// Registering before RequestUpdate means the activity is already listening for any save
		// broadcast sent after the request.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());	
		RequestUpdate();
		super.onCreate(savedInstanceState);
	}

	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mGattUpdateReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		disable_gps();
		super.onPause();

	}

	@Override
	protected void onResume() {
		LoadList();
		enable_gps();
		super.onResume();

	}
	
	/**
	 * Sends the enable broadcast only when the stored "GPS Enable" preference is false, which is
	 * also the default when the key is unset. If the back button has set skip_gps_control, this
	 * call only clears the flag.
	 */
	public void enable_gps() {
		if(skip_gps_control){
			skip_gps_control=false;
			return;
		}
		Boolean gps_enable = prefs.getBoolean("GPS Enable", false);
		if (!gps_enable){
			Intent BroadData = new Intent("com.panic.alarm.sos.enable");
			this.sendBroadcast(BroadData);
		}
	}

	/**
	 * Mirror of enable_gps: it broadcasts disable only when the preference is true. After the
	 * title-bar back button, the pause that follows skips this and clears the flag, so leaving
	 * that way sends no disable broadcast.
	 */
	public void disable_gps() {
		if(skip_gps_control){
			skip_gps_control=false;
			return;
		}				
		Boolean gps_enable = prefs.getBoolean("GPS Enable", false);
		if (gps_enable){
			Intent BroadData = new Intent("com.panic.alarm.sos.disable");
			this.sendBroadcast(BroadData);
		}
	}	
	
	private void RequestUpdate(){
		Intent RequestUpdate = new Intent(this, Background.class);
		RequestUpdate.putExtra("Check_Deivce_Logging", true);
		// startService delivers the request and starts the Background service if it is not already
		// running.
		startService(RequestUpdate);
	}
	
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.panic.alarm.history.save");
		return intentFilter;
	}

	private void InitActionBar() {
		Cs_button LeftAction = (Cs_button) findViewById(R.id.history_titlebar_action_left_icon);
		LeftAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set before onBackPressed so that the onPause it triggers skips disable_gps.
				skip_gps_control=true;
				History.this.onBackPressed();
			}
		});
	}
	
	private void InitComp(){
		db = new DatabaseHandler(this);	
		app = (Backgroundapplication) getApplicationContext();
		app.sendGA_Report_Screen(app.getDefaultTracker(), "History Screen");
		// Prefs must be assigned here, in onCreate, because onResume runs later and calls
		// enable_gps, which reads them.
		prefs = app.getPrefs();		
		SOS_History_List= (ListView)findViewById(R.id.history_list);
	}
	

	/**
	 * Pattern used to parse the stored KEY_TIME values; the two formats below build the dd.MM.yyyy
	 * and HH:mm display strings, such as 14:07.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSS");
	private SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy");
	private SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");
	public void LoadList(){
		ArrayList<HashMap<String, String>> rdata=db.ReadHistoryData();
		Calendar TimeChanger=Calendar.getInstance();
		// The list is cleared and rebuilt on each call, so repeated save broadcasts do not
		// duplicate rows.
		this.history_list.clear();
		for (int i=0;i<rdata.size();i++){
			HashMap<String, String> sample = new HashMap<String, String>();
			String msg=rdata.get(i).get("KEY_MESSAGE");
			String time=rdata.get(i).get("KEY_TIME");

			// A parse failure is ignored and the calendar keeps its last value: the current time
			// for the first row, otherwise the previous row's time.
			try {TimeChanger.setTime(sdf.parse(time));
			} catch (Exception e) {}				
			sample.put("History_Date", sdf_date.format(TimeChanger.getTime()));
			sample.put("History_Time", sdf_time.format(TimeChanger.getTime()));
			// Takes the text between the first '(' and the first ')', so the message "SOS sent
			// (Home)" gives "Home".
			sample.put("History_Name", msg.substring(msg.indexOf("(") + 1, msg.indexOf(")")));
			this.history_list.add(sample);
		}
		// A new adapter is built on every reload rather than updating the existing one.
		this.ListAdapter=new Cs_listadapter(this,0, this.history_list);
		SOS_History_List.setAdapter(ListAdapter);
	}	
}
