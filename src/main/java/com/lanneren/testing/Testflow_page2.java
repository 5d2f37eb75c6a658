/*
 * Runs the battery check page of the test flow. On creation it sets
 * "Panic_Alarm_Test_Mode_Battery_Test", shows a placeholder battery icon with a hidden status
 * icon, and registers a receiver for "com.panic.alarm.status.read" on the host activity. When that
 * broadcast arrives, the receiver reads "Panic_Alarm_Battery" from the shared preferences and
 * picks a battery icon and message. It also reveals Next, which switches to Testflow_page3. The
 * receiver is registered in onCreateView and removed in onDestroy.
 */
package com.lanneren.testing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Testingflow;
import com.lanneren.panicalarm.R;

public class Testflow_page2 extends Fragment {

	private TextView tv_batterystatus;
	private ImageView img_battery;
	private ImageView img_status;
	private TextView tv_battery_level;
	private TextView tv_battery_lastcheck;
	private TextView tv_next;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View myFragmentView = inflater.inflate(R.layout.activity_testingflow_2, null);
		((Backgroundapplication) getActivity().getApplicationContext()).getPrefs().edit().putBoolean("Panic_Alarm_Test_Mode_Battery_Test", true).commit();
		// InitComp must run before the receiver is registered, because onReceive writes to the
		// view fields that InitComp assigns.
		InitComp(myFragmentView);
		getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
				
		return myFragmentView;
	}


	@Override
	public void onDestroy() {
		// Removes the receiver that onCreateView registered on the activity, so that broadcasts no
		// longer reach this fragment's views once it is destroyed.
		getActivity().unregisterReceiver(mGattUpdateReceiver);
		super.onDestroy();
	}

	// Intent filter for battery status broadcasts
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// This action is the only criterion in the filter, so it must match the string the
		// broadcaster sends exactly.
		intentFilter.addAction("com.panic.alarm.status.read");
		return intentFilter;
	}

	// Handles battery status broadcasts
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Battery level returned
			if (action.equals("com.panic.alarm.status.read")) {
				// Next is made visible here, once a status broadcast has arrived.
				tv_next.setVisibility(View.VISIBLE);
				tv_batterystatus.setText("");
				img_status.setImageResource(R.drawable.checktick_icon);
				img_status.setVisibility(View.VISIBLE);


				// The broadcast carries no level; the value is read from the preferences instead,
				// and -1 is the default when the key is absent.
				int battery = ((Backgroundapplication) getActivity().getApplicationContext()).getPrefs().getInt("Panic_Alarm_Battery", -1);        		

				// Levels map as follows: -1 gives the empty icon and the "not checked" text, below
				// 25 gives one quarter, 25 to 41 gives half, and 42 or more gives the full icon.
				// For example, 30 selects the half icon, and any other negative value such as -5
				// falls into the below-25 branch.
				if (battery == -1) {
					img_battery.setImageResource(R.drawable.battery_0_4);
					tv_batterystatus.setText(getString(R.string.Main_Emergency_Battery_Level_NotCheck));
				} else {
					if (battery < 25){
						img_battery.setImageResource(R.drawable.battery_1_4);
						tv_batterystatus.setText(getString(R.string.Main_Emergency_Battery_Level_Less));
					} else if (battery < 42) {
						img_battery.setImageResource(R.drawable.battery_2_4);
						tv_batterystatus.setText(getString(R.string.Main_Emergency_Battery_Level_Half));
					} else {
						img_battery.setImageResource(R.drawable.battery_3_4);
						tv_batterystatus.setText(getString(R.string.Main_Emergency_Battery_Level_Full));
					}
				}
			}
		}
	};


	private void InitComp(View myFragmentView) {

		TextView tv_Return = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_2_Return);
		tv_Return.setPaintFlags(tv_Return.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tv_Return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Testingflow) getActivity()).FinishFragment();
			}
		});
		// These views are kept in fields because the receiver updates them later, outside
		// InitComp.
		tv_next = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_2_Next);
		tv_batterystatus = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_2_Battery_Text);
		img_battery = (ImageView) myFragmentView.findViewById(R.id.Testing_Flow_Page_2_Battery_Icon);
		img_status = (ImageView) myFragmentView.findViewById(R.id.Testing_Flow_Page_2_Battery_Status_Icon);

		tv_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Testingflow) getActivity()).SwitchFragment(new Testflow_page3());
			}
		});
		
		//Default battery Icon
		tv_batterystatus.setText("");
		img_battery.setImageResource(R.drawable.battery_0_4);
		// The status icon is prepared as a red refresh icon but kept invisible; the receiver swaps
		// it to a tick and shows it.
		img_status.setImageResource(R.drawable.refresh_icon_red);
		img_status.setVisibility(View.INVISIBLE);
		
	}

}
