/*
 * Country picker page of the walkthrough. Each of the four country text views stores a code from 0
 * to 3 under Select_Country_Code in the application's shared preferences, then calls
 * ChangeCountry, which restyles the views so the stored choice stands out. The next button moves
 * on to page 3b only once a code is stored. onResume reapplies the styling from preferences, so
 * the page shows the saved choice when it comes back.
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

public class Walkthough_page3 extends Fragment{
	/**
	 * Obtained from Backgroundapplication; reading Select_Country_Code gives -1 until a country
	 * has been tapped.
	 */
	private SharedPreferences prefs;
	private TextView tv_Austria,tv_Germany,tv_Switzerland,tv_Slovenia;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View view = inflater.inflate(R.layout.activity_walkthough_3,null);
        //Init Components
        InitComp(view);
        return view;
    }

	private void InitComp(View view) {
		
		prefs=((Backgroundapplication)getActivity().getApplicationContext()).getPrefs();
		
		TextView Next=(TextView) view.findViewById(R.id.walkthough_Page3_next);
		Next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// -1 is the default for a missing key, so taps on next do nothing, and show no
				// message, until a country is chosen.
				if (prefs.getInt("Select_Country_Code", -1) !=-1) {
					((Walkthough)getActivity()).SwitchFragment(new Walkthough_page3b());	
				}
			}
		});
		
		tv_Austria=(TextView) view.findViewById(R.id.walkthough_Page3_Country_Austria);
		tv_Germany=(TextView) view.findViewById(R.id.walkthough_Page3_Country_Germany);
		tv_Slovenia=(TextView) view.findViewById(R.id.walkthough_Page3_Country_Slovenia);
		tv_Switzerland=(TextView) view.findViewById(R.id.walkthough_Page3_Country_Switzerland);
		
		tv_Austria.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// commit() writes synchronously, so ChangeCountry on the next line reads the new
				// code.
				prefs.edit().putInt("Select_Country_Code",0).commit();
				ChangeCountry();
			}
		});
		
		tv_Germany.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prefs.edit().putInt("Select_Country_Code",1).commit();
				ChangeCountry();
			}
		});
		
		tv_Switzerland.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prefs.edit().putInt("Select_Country_Code",2).commit();
				ChangeCountry();
			}
		});
		
		tv_Slovenia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prefs.edit().putInt("Select_Country_Code",3).commit();
				ChangeCountry();
			}
		});
				
	}
	
	@Override
	public void onResume() {
		// Reapplies the highlight each time the page resumes, because the new view starts with
		// every country drawn unselected.
		ChangeCountry();
		super.onResume();
	}
	
	private void ChangeCountry() {
		// The selected country gets black text on the black-border drawable, and the others get
		// white text on the plain border. Code 1, for example, makes Germany black and turns
		// Austria, Switzerland and Slovenia white.
		switch(prefs.getInt("Select_Country_Code", -1)) {
		case 0:
			//Austria
			tv_Austria.setTextColor(Color.rgb(0, 0, 0));
			tv_Austria.setBackgroundResource(R.drawable.cs_textview_border_black);
			//Rest
			tv_Germany.setTextColor(Color.rgb(255, 255, 255));
			tv_Germany.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Switzerland.setTextColor(Color.rgb(255, 255, 255));
			tv_Switzerland.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Slovenia.setTextColor(Color.rgb(255, 255, 255));
			tv_Slovenia.setBackgroundResource(R.drawable.cs_textview_border);
			break;
		case 1:
			//Germany
			tv_Germany.setTextColor(Color.rgb(0, 0, 0));
			tv_Germany.setBackgroundResource(R.drawable.cs_textview_border_black);
			//Rest
			tv_Austria.setTextColor(Color.rgb(255, 255, 255));
			tv_Austria.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Switzerland.setTextColor(Color.rgb(255, 255, 255));
			tv_Switzerland.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Slovenia.setTextColor(Color.rgb(255, 255, 255));
			tv_Slovenia.setBackgroundResource(R.drawable.cs_textview_border);
			break;
		case 2:
			//Switzerland
			tv_Switzerland.setTextColor(Color.rgb(0, 0, 0));
			tv_Switzerland.setBackgroundResource(R.drawable.cs_textview_border_black);
			//Rest
			tv_Austria.setTextColor(Color.rgb(255, 255, 255));
			tv_Austria.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Germany.setTextColor(Color.rgb(255, 255, 255));
			tv_Germany.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Slovenia.setTextColor(Color.rgb(255, 255, 255));
			tv_Slovenia.setBackgroundResource(R.drawable.cs_textview_border);
			break;
		case 3:
			//Slovenia
			tv_Slovenia.setTextColor(Color.rgb(0, 0, 0));
			tv_Slovenia.setBackgroundResource(R.drawable.cs_textview_border_black);
			//Rest
			tv_Austria.setTextColor(Color.rgb(255, 255, 255));
			tv_Austria.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Germany.setTextColor(Color.rgb(255, 255, 255));
			tv_Germany.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Switzerland.setTextColor(Color.rgb(255, 255, 255));
			tv_Switzerland.setBackgroundResource(R.drawable.cs_textview_border);
			break;
		// Any other value, including -1 when nothing is stored, gives the unselected look to
		// Austria, Switzerland and Slovenia.
		default:
			tv_Austria.setTextColor(Color.rgb(255, 255, 255));
			tv_Austria.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Switzerland.setTextColor(Color.rgb(255, 255, 255));
			tv_Switzerland.setBackgroundResource(R.drawable.cs_textview_border);
			tv_Slovenia.setTextColor(Color.rgb(255, 255, 255));
			tv_Slovenia.setBackgroundResource(R.drawable.cs_textview_border);
			break;
		}
	}

}
