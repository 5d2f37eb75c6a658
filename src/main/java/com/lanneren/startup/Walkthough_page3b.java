/*
 * A walkthrough page for picking one of four languages by tapping a label. The choice is stored as
 * an int code from 0 to 3 under "Select_Language_Code" in the application's shared preferences,
 * and the chosen label is highlighted. The Next label moves on to page 4 only once a code other
 * than -1 is stored. Highlighting is redrawn from the stored value after each tap and in onResume,
 * so InitComp must bind the views first.
 */
package com.lanneren.startup;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Walkthough;
import com.lanneren.panicalarm.R;

public class Walkthough_page3b  extends Fragment {
	
	/**
	 * Taken from the Backgroundapplication in InitComp and read again by every listener, so taps
	 * and repaints always see the same stored code.
	 */
	private SharedPreferences prefs;
	private TextView tv_German;
	private TextView tv_English;
	private TextView tv_French;
	private TextView tv_Italian;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_walkthough_3b, null);
		
		InitComp(view);
				
		return view;
	}

	private void InitComp(View view) {
		
		// The cast requires the application context to be a Backgroundapplication, otherwise this
		// throws ClassCastException.
		prefs = ((Backgroundapplication)getActivity().getApplicationContext()).getPrefs();
		
		final TextView Next = (TextView) view.findViewById(R.id.walkthough_Page3b_next);
		
		Next.setOnClickListener(new View.OnClickListener() {
			// -1 is the default meaning nothing was chosen, so tapping Next before a language does
			// nothing. The host activity must be a Walkthough for the cast.
			public void onClick(View v) {
				
				// wenn eine Sprache ausgewählt wurde in die nächste Seite springen
				
				if(prefs.getInt("Select_Language_Code", -1) != -1)
					((Walkthough)(Walkthough_page3b.this.getActivity())).SwitchFragment(new Walkthough_page4());
			}
		});
		
		tv_German = (TextView) view.findViewById(R.id.WalkThough_Page3b_language_German);
		tv_English = (TextView) view.findViewById(R.id.WalkThough_Page3b_Language_English);
		tv_French = (TextView) view.findViewById(R.id.WalkThough_Page3b_Language_French);
		tv_Italian = (TextView) view.findViewById(R.id.WalkThough_Page3b_Language_Italian);
		
		tv_German.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The code is written before ChangeLanguage reads it back, so the tapped label is
				// the one highlighted.
				prefs.edit().putInt("Select_Language_Code", 0).commit();
				ChangeLanguage();
			}
		});
		
		tv_English.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				prefs.edit().putInt("Select_Language_Code", 1).commit();
				ChangeLanguage();
			}
		});
		tv_French.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				prefs.edit().putInt("Select_Language_Code", 2).commit();
				ChangeLanguage();
			}
		});
		tv_Italian.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				prefs.edit().putInt("Select_Language_Code", 3).commit();
				ChangeLanguage();
			}
		});
	}
	
	@Override
    public void onResume() {
		
		// Restores the highlight from a choice saved earlier, e.g. a stored code of 2 marks French
		// when the page is shown again.
		ChangeLanguage();
		
		super.onResume();
    }
	
	/**
	 * Resets all four labels to white text with the plain border, then marks only the stored code
	 * black. A code of -1 or any value outside 0 to 3 leaves none highlighted.
	 */
	private void ChangeLanguage() {
		
		//alle Einträge wieder auf Initial setzen
		
		tv_German.setTextColor(Color.rgb(255 , 255, 255));	
		tv_German.setBackgroundResource(R.drawable.cs_textview_border);

    	tv_English.setTextColor(Color.rgb(255 , 255, 255));
		tv_English.setBackgroundResource(R.drawable.cs_textview_border);
		
		tv_French.setTextColor(Color.rgb(255 , 255, 255));
		tv_French.setBackgroundResource(R.drawable.cs_textview_border);
		
		tv_Italian.setTextColor(Color.rgb(255 , 255, 255));
		tv_Italian.setBackgroundResource(R.drawable.cs_textview_border);
		
		// jetzt die ausgewählte Sprache farblich setzen
		
		switch(prefs.getInt("Select_Language_Code", -1)) {
			case 0 : tv_German.setTextColor(Color.rgb(0 , 0, 0));	
						tv_German.setBackgroundResource(R.drawable.cs_textview_border_black);
						
						break;
						
			case 1 : tv_English.setTextColor(Color.rgb(0 , 0, 0));	
						tv_English.setBackgroundResource(R.drawable.cs_textview_border_black);
						
						break;
						
			case 2 : tv_French.setTextColor(Color.rgb(0 , 0, 0));	
						tv_French.setBackgroundResource(R.drawable.cs_textview_border_black);
						
						break;
						
			case 3 : tv_Italian.setTextColor(Color.rgb(0 , 0, 0));	
						tv_Italian.setBackgroundResource(R.drawable.cs_textview_border_black);
						
						break;
		}		
	}
}
