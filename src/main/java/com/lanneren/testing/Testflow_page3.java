/*
 * Runs the SOS sound test page of the test flow. On creation it sets "Panic_Alarm_SOS_Testing" and
 * "Panic_Alarm_Test_Mode_Battery_Test" to true and registers a receiver for
 * "com.panic.alarm.status.sos". When that broadcast arrives, the page shows a tick, switches to
 * the sound-on icon and reveals Stop and Next. Sound is stopped by starting the Background service
 * with the "Stop_SOS_Sound" extra. Return, Next and onDestroy each send that request and also
 * reset the SOS testing flag to false.
 */
package com.lanneren.testing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanneren.background.Background;
import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Testingflow;
import com.lanneren.panicalarm.R;

import java.util.Locale;

public class Testflow_page3 extends Fragment {

	private ImageView img_status;
	private ImageView img_sos;
	private TextView tv_next;
	private TextView tv_sosstop;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View myFragmentView = inflater.inflate(R.layout.activity_testingflow_3, null);
		// InitComp assigns the view fields before the receiver that updates them is registered.
		InitComp(myFragmentView);
		((Backgroundapplication) getActivity().getApplicationContext()).getPrefs().edit().putBoolean("Panic_Alarm_SOS_Testing", true).commit();
		((Backgroundapplication) getActivity().getApplicationContext()).getPrefs().edit().putBoolean("Panic_Alarm_Test_Mode_Battery_Test", true).commit();
		getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		return myFragmentView;
	}

	// Stop the SOS sound and leave SOS testing when the page is destroyed
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mGattUpdateReceiver);
		// Any failure while starting the service is swallowed, so the SOS testing flag is still
		// cleared and super.onDestroy still runs.
		try {
			Intent StopSound = new Intent(getActivity(), Background.class);
			StopSound.putExtra("Stop_SOS_Sound", true);
			getActivity().startService(StopSound);
		} catch (Exception e) {
		}
		((Backgroundapplication) getActivity().getApplicationContext()).getPrefs().edit().putBoolean("Panic_Alarm_SOS_Testing", false).commit();
		
		super.onDestroy();
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Must match the action of the SOS status broadcast exactly.
		intentFilter.addAction("com.panic.alarm.status.sos");
		return intentFilter;
	}

	// Handles SOS status broadcasts
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.panic.alarm.status.sos")) {
				// The Stop text and Next are revealed only here, once the SOS status broadcast
				// arrives.
				tv_sosstop.setVisibility(View.VISIBLE);
				tv_next.setVisibility(View.VISIBLE);
				img_status.setImageResource(R.drawable.checktick_icon);
				img_status.setVisibility(View.VISIBLE);
				img_sos.setImageResource(R.drawable.speak_icon_on);
				// Replaces the listener set in InitComp. After the broadcast, a tap also sends
				// "Stop_TEST_SOS_Sound" and logs. Each new broadcast installs a fresh listener
				// over the previous one.
				tv_sosstop.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){                
						Log.d("PA_Debug", "Stop Alarm");
						Intent StopSound = new Intent(getActivity(),Background.class);
						StopSound.putExtra("Stop_SOS_Sound", true);
						StopSound.putExtra("Stop_TEST_SOS_Sound", true);
						getActivity().startService(StopSound);
					}
				});   
				
			}
		}
	};



	private void InitComp(View myFragmentView){

		// Only French (14sp) and Italian (13sp) shrink the signal text; other languages keep the
		// size from the layout.
		if (Locale.getDefault().getLanguage().equals("fr")){
			TextView tem = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_3_Signal_Text);
			tem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else if (Locale.getDefault().getLanguage().equals("it")){
			TextView tem = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_3_Signal_Text);
			tem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		}

		TextView tv_Return = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_3_Return );
		tv_Return.setPaintFlags(tv_Return.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tv_Return.setOnClickListener(new View.OnClickListener() {
			// Return ends the flow, asks the service to stop the sound, and clears the SOS testing
			// flag.
			public void onClick(View v){
				((Testingflow) getActivity()).FinishFragment();
				Intent StopSound = new Intent(getActivity(),Background.class);
				StopSound.putExtra("Stop_SOS_Sound", true);
				getActivity().startService(StopSound);
				((Backgroundapplication) getActivity().getApplicationContext()).getPrefs().edit().putBoolean("Panic_Alarm_SOS_Testing", false).commit();
			}
		});
		tv_next = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_3_Next);
		tv_next.setOnClickListener(new View.OnClickListener()
		{
			// Next switches to Testflow_page4 and then performs the same stop request and flag
			// reset as Return.
			public void onClick(View v)
			{
				((Testingflow) getActivity()).SwitchFragment(new Testflow_page4());
				Intent StopSound = new Intent(getActivity(),Background.class);
				StopSound.putExtra("Stop_SOS_Sound", true);
				getActivity().startService(StopSound);
				((Backgroundapplication) getActivity().getApplicationContext()).getPrefs().edit().putBoolean("Panic_Alarm_SOS_Testing", false).commit();
			}
		});   
		// This is the same view as the signal text resized above; it serves as the Stop control.
		tv_sosstop = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_3_Signal_Text);
		// Until a broadcast arrives, tapping the text sends only "Stop_SOS_Sound".
		tv_sosstop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){                
				Intent StopSound = new Intent(getActivity(),Background.class);
				StopSound.putExtra("Stop_SOS_Sound", true);
				getActivity().startService(StopSound);
			}
		});   

		img_sos = (ImageView) myFragmentView.findViewById(R.id.Testing_Flow_Page_3_Signal_Icon);
		
		img_status = (ImageView) myFragmentView.findViewById(R.id.Testing_Flow_Page_3_Signal_Status_Icon);
		// Initial state is a hidden red refresh icon and the speaker-off icon; the receiver swaps
		// both once the SOS status is reported.
		img_status.setImageResource(R.drawable.refresh_icon_red);
		img_status.setVisibility(View.INVISIBLE);
		img_sos.setImageResource(R.drawable.speak_icon_off);
	}
}
