/*
 * Runs the first page of the test flow. When its view is created, it commits two flags to the
 * shared preferences held by Backgroundapplication: "Panic_Alarm_Test_Mode" is set true and "SOS
 * Alarm Stopped" is reset to false. It then builds the intro text and wires two links. Return
 * calls the host Testingflow activity's FinishFragment, and Start passes a new Testflow_page2 to
 * SwitchFragment.
 */
package com.lanneren.testing;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Testingflow;
import com.lanneren.panicalarm.R;

import java.util.Locale;

public class Testflow_page1 extends Fragment {

	private SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View myFragmentView = inflater.inflate(R.layout.activity_testingflow_1, null);
		// commit() writes synchronously, so both preference flags are stored before the view is
		// handed back.
		InitComp(myFragmentView);
		((Backgroundapplication) getActivity().getApplicationContext()).getPrefs().edit().putBoolean("Panic_Alarm_Test_Mode", true).commit();
		return myFragmentView;
	}

	private void InitComp(View myFragmentView){
		// Stays false unless the default language is English or German; in every other language
		// only part a of the intro is shown.
		Boolean show_extra_message=false;

		prefs = ((Backgroundapplication) getActivity().getApplicationContext()).getPrefs(); 

		prefs.edit().putBoolean("SOS Alarm Stopped",false).commit();

		TextView mText = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_1_Intro_3);
		SpannableStringBuilder builder=new SpannableStringBuilder();
		// Two spaces are appended so that an icon span can later cover the last one while the
		// first stays as a visible gap.
		builder.append(getString(R.string.Testing_Flow_Page_1_Intro_3a)).append("  ");
		// With a French default locale, for example, the text ends as part a followed by two plain
		// spaces and no icons.
		if (Locale.getDefault().getLanguage().equals("en") || Locale.getDefault().getLanguage().equals("de")){show_extra_message=true;}
		if (show_extra_message){
			// Replace the trailing space with an inline icon
			builder.setSpan(new ImageSpan(getActivity(), R.drawable.checktick_icon_small), builder.length() - 1, builder.length(), 0);
			// The span again covers only the final character of the new "  b  " run, which places
			// the cross icon after part b.
			builder.append("  ").append(getString(R.string.Testing_Flow_Page_1_Intro_3b)).append("  ");
			builder.setSpan(new ImageSpan(getActivity(), R.drawable.checkcross_icon_small), builder.length() - 1, builder.length(), 0);
			builder.append("  ").append(getString(R.string.Testing_Flow_Page_1_Intro_3c));
		}
		mText.setText(builder);		

		TextView tv_Return = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_1_Return);
		// OR-ing keeps the view's existing paint flags and adds only the underline.
		tv_Return.setPaintFlags(tv_Return.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tv_Return.setOnClickListener(new View.OnClickListener() {
			// The cast needs the host activity to be a Testingflow.
			public void onClick(View v){
				((Testingflow) getActivity()).FinishFragment();
			}
		});
		TextView tv_Start = (TextView) myFragmentView.findViewById(R.id.Testing_Flow_Page_1_Start);
		tv_Start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				((Testingflow) getActivity()).SwitchFragment(new Testflow_page2());
			}
		});   
	}
}
