/*
 * Runs one page of a test flow that lets the user open their current location on a map and send a
 * prefilled test SMS to up to three contacts stored in SharedPreferences. InitComp binds the
 * views, picks the dialing prefix and attaches click handlers once, based on the stored settings.
 * ReloadDisplay redraws the page from the fields Status and Name1_Send to Name3_Send. Status moves
 * from 0 to 1 when the map link is opened, then to 2 one second later through a Timer, which hides
 * the map row. onDestroy cancels that Timer.
 */
package com.lanneren.testing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanneren.background.Background;
import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Testingflow;
import com.lanneren.panicalarm.R;

import java.util.Timer;
import java.util.TimerTask;

public class Testflow_page4 extends Fragment {
	
	//SharedPreferences
	private SharedPreferences prefs;
	
	/**
	 * Dialing prefix chosen in InitComp from the stored country index. It is put in front of each
	 * stored phone number, both in the confirmation dialog text and in the sms: URI.
	 */
	private String Country_Code = "";
	/**
	 * 0 means the map has not been opened yet, 1 means it was just opened, and 2 means the
	 * one-second delay has passed and the map row is hidden. It is set to 1 only by the location
	 * link and to 2 only by the timer task.
	 */
	private int Status = 0;
	/**
	 * Set to true only after the SMS composer was started without an exception. The field is not
	 * written to preferences, so a new instance of this fragment starts with it false again.
	 */
	private boolean Name1_Send = false;
	private boolean Name2_Send = false;
	private boolean Name3_Send = false;
	
	//Dialog
	private Dialog dialog;
	
	//Timer
	private Timer TimerChange = new Timer();
	
	//TextView
	private TextView tv_intro, tv_next, tv_name1, tv_name2, tv_name3;
	
	//ImageView
	private ImageView img_name1, img_name2, img_name3, img_map;
	
	//LinearLayout
	private LinearLayout layout_name1, layout_name2, layout_name3, layout_map;
	
	//View
	private View line_name1, line_name2, line_name3, line_map;


	
    /**
     * InitComp must run before the view is returned, because it ends with ReloadDisplay, which
     * writes into the views. Inflating with a null parent means layout parameters on the root of
     * the layout are not applied.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
    	View view = inflater.inflate(R.layout.activity_testingflow_4, null);
    	InitComp(view);
    	
		return view;
	}
    
    @Override
    public void onDestroy() {
    	// Cancelling drops any pending Status 2 task, so it cannot fire after the fragment is
    	// destroyed and call getActivity() then.
    	TimerChange.cancel();
    	super.onDestroy();
    }
    
    
    /**
     * Reads the preferences, resolves every view and attaches the listeners. Each contact row gets
     * a listener only if that contact is enabled when this runs. Once attached, the listener
     * stays, so tapping a row after a send opens its dialog again.
     */
    private void InitComp(View view) {
    	
       	//Initialize SP
    	prefs = ((Backgroundapplication)getActivity().getApplicationContext()).getPrefs();
    	
    	//Exit Testing and Return to Menu
    	TextView tv_Return = (TextView) view.findViewById(R.id.Testing_Flow_Page_4_Return);
    	// ORing in the underline flag keeps any paint flags the TextView already has.
    	tv_Return.setPaintFlags(tv_Return.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    	tv_Return.setOnClickListener(new View.OnClickListener(){
		
    		@Override
			public void onClick(View arg0) {
    			//Finish Fragment
    			((Testingflow)getActivity()).FinishFragment();
    			//Reset SOS signal
    			Intent StopSound = new Intent(getActivity(), Background.class);
    			// Sends a plain Intent with no action or extras to the Background service. This
    			// happens after FinishFragment and before the testing flag is cleared with commit,
    			// which writes synchronously.
    			getActivity().startService(StopSound);
    			//Reset testing flag
    			((Backgroundapplication)getActivity().getApplicationContext()).getPrefs().edit().putBoolean("Panic_Alarm_SOS_Testing", false).commit();
			}
		});
    	
    	//Next Page
    	tv_next = (TextView) view.findViewById(R.id.Testing_Flow_Page_4_Next);
    	tv_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//Next Page
				((Testingflow)getActivity()).SwitchFragment(new Testflow_page5());
			}
		});
    	
    	//Country code
    	int country_code = prefs.getInt("Select_Country_Code", 0);
    	// Maps the stored index to a prefix: 0 gives +43, 1 gives +49, 2 gives +41, 3 gives +386
    	// and 4 gives +852. Any other value falls to the default +43, as does a missing key, which
    	// reads as 0.
    	switch(country_code) {
    	case 0:
    		Country_Code = "+43";
    		break;
    	case 1:
    		Country_Code = "+49";
    		break;
    	case 2:
    		Country_Code = "+41";
    		break;
    	case 3:
    		Country_Code = "+386";
    		break;
        case 4:
        	Country_Code = "+852";
        	break;
        default:
        	Country_Code = "+43";
    	}
    	// Logs the chosen prefix under the tag PA_Debug.
    	Log.d("PA_Debug", Country_Code);
    	
    	//Initialize TextView
    	tv_intro = (TextView) view.findViewById(R.id.Testing_Flow_Page_4_Intro_2);
    	tv_name1 = (TextView) view.findViewById(R.id.Testing_Flow_Page_4_Name1_Text);
    	tv_name2 = (TextView) view.findViewById(R.id.Testing_Flow_Page_4_Name2_Text);
    	tv_name3 = (TextView) view.findViewById(R.id.Testing_Flow_Page_4_Name3_Text);

    	//Initialize ImageView
		img_name1 = (ImageView) view.findViewById(R.id.Testing_Flow_Page_4_Name1_Retry);
		img_name2 = (ImageView) view.findViewById(R.id.Testing_Flow_Page_4_Name2_Retry);
		img_name3 = (ImageView) view.findViewById(R.id.Testing_Flow_Page_4_Name3_Retry);
		img_map = (ImageView) view.findViewById(R.id.Testing_Flow_Page_4_Map_Retry);
    	
    	//Initialize LinearLayout
		layout_name1 = (LinearLayout) view.findViewById(R.id.Testing_Flow_Page_4_Name1_Layout);
		layout_name2 = (LinearLayout) view.findViewById(R.id.Testing_Flow_Page_4_Name2_Layout);
		layout_name3 = (LinearLayout) view.findViewById(R.id.Testing_Flow_Page_4_Name3_Layout);
		layout_map = (LinearLayout) view.findViewById(R.id.Testing_Flow_Page_4_Map_Layout);
		
		//Initialize View
		line_name1 = view.findViewById(R.id.Testing_Flow_Page_4_Name1_Line);
		line_name2 = view.findViewById(R.id.Testing_Flow_Page_4_Name2_Line);
		line_name3 = view.findViewById(R.id.Testing_Flow_Page_4_Name3_Line);
		line_map = view.findViewById(R.id.Testing_Flow_Page_4_Map_Line);
		
		//Set visibility
		img_name1.setVisibility(View.INVISIBLE);
		img_name2.setVisibility(View.INVISIBLE);
		img_name3.setVisibility(View.INVISIBLE);
		img_map.setVisibility(View.INVISIBLE);
		
		//Show location (Dialog)
		if (Status == 0) {
			layout_map.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {

					//Location details
					double lat = ((Backgroundapplication)getActivity().getApplicationContext()).getLocationLat();
			    	double lon = ((Backgroundapplication)getActivity().getApplicationContext()).getLocationLon();
			    	// Embeds the coordinates twice, as the place and as the centre, with zoom 17.
			    	// For example, lat 48.2 and lon 16.37 give
			    	// ".../place/48.2,16.37/@48.2,16.37,17z".
			    	final String MsgContent = "http://www.google.com/maps/place/" + lat + "," + lon + "/@" + lat + "," + lon + "," + "17z";
			    	
		    		//Launch Alert Dialog
		  	    	dialog = new Dialog(getActivity());
		  	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  	    	dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		  	    	dialog.setContentView(R.layout.cs_dialog_location_layout);
		  	    	// The dialog cannot be cancelled, so only the location link or the OK view
		  	    	// closes it.
		  	    	dialog.setCancelable(false);
		  	    	
		  	    	//Show location
		  	    	TextView tv_location = (TextView) dialog.findViewById(R.id.location_id);
		  	    	tv_location.setPaintFlags(tv_location.getPaintFlags() 
        					| Paint.UNDERLINE_TEXT_FLAG);
		  	    	tv_location.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							
							//Open Map
							Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(MsgContent));
							// Opening the map is what counts as done for this row. Setting Status
							// to 1 before ReloadDisplay makes it start the one-second timer that
							// leads to Status 2.
							startActivity(intent);
							//Set status
							img_map.setImageResource(R.drawable.checktick_icon);
							img_map.setVisibility(View.VISIBLE);
							Status = 1;
							ReloadDisplay();
							//Close Dialog
							dialog.cancel();	
						}
					});
		  	    	
		  	    	//Close Dialog
		  	    	TextView tv_enter = (TextView) dialog.findViewById(R.id.main_dialog_ok);
		  	    	// Closing the dialog here leaves Status at 0, so the map row stays tappable.
		  	    	tv_enter.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							//Close Dialog
							dialog.cancel();	
						}
					});
		  	    	//Show Dialog
		    		dialog.show();
				}
			});
		}
		
    	// Name1_Send is still false for a new instance, so in practice only the enabled flag
    	// decides whether the row gets a listener.
    	if (prefs.getBoolean("Setting_Contact_Account_1", false) && !Name1_Send) {
			layout_name1.setOnClickListener(new View.OnClickListener(){
	    		
		    		@Override
		    		public void onClick(View arg0) {
		    			
		    			//Launch Alert Dialog
		        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        		// The message shows the stored name, a blank line, then the prefix joined
		        		// directly to the stored number. With prefix +49 and a stored number 1234
		        		// it shows "+491234". A missing entry falls back to the placeholder
		        		// strings.
		        		builder.setMessage(prefs.getString("Setting_Contact_Account_Name_1", getString(R.string.Setting_Page_Information_Name)) + "\n\n" 
		        				+ Country_Code + prefs.getString("Setting_Contact_Account_Tele_1", getString(R.string.Setting_Page_Information_Tele)));
		        		builder.setCancelable(false);

		        		builder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dr, int whichButton) {
		        				
		        				// Any exception, for example when no app handles the sms: URI,
		        				// returns early. In that case Name1_Send stays false and the row
		        				// is not ticked.
		        				try{
		        					//Location details
		        					double lat = ((Backgroundapplication)getActivity().getApplicationContext()).getLocationLat();
		        			    	double lon = ((Backgroundapplication)getActivity().getApplicationContext()).getLocationLon();
		        			    	// The SMS text is the localized title string followed directly
		        			    	// by the same map URL format used for the location dialog.
		        			    	String MsgContent = getString(R.string.Testing_Flow_Page_4_GoogleMap_Title_Dialog) + "http://www.google.com/maps/place/" + lat + "," + lon + "/@" + lat + "," + lon + "," + "17z";
		        			    	
		        					//Send SMS
		        					Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + Country_Code 
		        							+ prefs.getString("Setting_Contact_Account_Tele_1", getString(R.string.Setting_Page_Information_Tele))));
		    		            	// sms_body only prefills the composer. The user still sends
		    		            	// the message in the messaging app, so the tick marks a
		    		            	// launched composer, not a delivered message.
		    		            	sendIntent.putExtra("sms_body", MsgContent);
		    		            	startActivity(sendIntent);
		        				}catch(Exception e) {return;}
		    		            	
		        				//Set name 1
		        				Name1_Send = true;
		        				//Reload
		        				ReloadDisplay();
		        			}
		        		});

		        		// The empty handler means this button only dismisses the dialog and
		        		// nothing is marked.
		        		builder.setNegativeButton(getString(R.string.Common_Action_CONCLUDE), new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dr, int whichButton) {
		        			}
		        		});
		        		
		        		// show() builds and displays the dialog. Its message TextView is looked up
		        		// through android.R.id.message after that and centred.
		        		AlertDialog dialog_show = builder.show();
		        		((TextView)dialog_show.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		    		}
		    	});
    	}
    	
    	// Same flow as contact 1, using the _2 keys and Name2_Send.
    	if (prefs.getBoolean("Setting_Contact_Account_2", false) && !Name2_Send) {
			layout_name2.setOnClickListener(new View.OnClickListener(){
	    		
		    		@Override
		    		public void onClick(View arg0) {
		    			
		    			//Launch Alert Dialog
		        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        		builder.setMessage(prefs.getString("Setting_Contact_Account_Name_2", getString(R.string.Setting_Page_Information_Name)) + "\n\n" 
		        				+ Country_Code + prefs.getString("Setting_Contact_Account_Tele_2", getString(R.string.Setting_Page_Information_Tele)));
		        		builder.setCancelable(false);

		        		builder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dr, int whichButton) {
		        				
		        				try{
		        					//Location details
		        					double lat = ((Backgroundapplication)getActivity().getApplicationContext()).getLocationLat();
		        			    	double lon = ((Backgroundapplication)getActivity().getApplicationContext()).getLocationLon();
		        			    	String MsgContent = getString(R.string.Testing_Flow_Page_4_GoogleMap_Title_Dialog) + "http://www.google.com/maps/place/" + lat + "," + lon + "/@" + lat + "," + lon + "," + "17z";
		        			    	
		        					//Send SMS
		        					Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + Country_Code 
		        							+ prefs.getString("Setting_Contact_Account_Tele_2", getString(R.string.Setting_Page_Information_Tele))));
		    		            	sendIntent.putExtra("sms_body", MsgContent);
		    		            	startActivity(sendIntent);
		    		            	
		        				}catch(Exception e) {return;}
		    		            	
		        				//Set name 2
		        				Name2_Send = true;
		        				//Reload
		        				ReloadDisplay();
		        			}
		        		});

		        		builder.setNegativeButton(getString(R.string.Common_Action_CONCLUDE), new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dr, int whichButton) {
		        			}
		        		});
		        		
		        		AlertDialog dialog_show = builder.show();
		        		((TextView)dialog_show.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		    		}
		    	});
    	}
    	
    	// Same flow as contact 1, using the _3 keys and Name3_Send.
    	if (prefs.getBoolean("Setting_Contact_Account_3", false) && !Name3_Send) {
			layout_name3.setOnClickListener(new View.OnClickListener(){
	    		
		    		@Override
		    		public void onClick(View arg0) {
		    			
		    			//Launch Alert Dialog
		        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        		builder.setMessage(prefs.getString("Setting_Contact_Account_Name_3", getString(R.string.Setting_Page_Information_Name)) + "\n\n" 
		        				+ Country_Code + prefs.getString("Setting_Contact_Account_Tele_3", getString(R.string.Setting_Page_Information_Tele)));
		        		builder.setCancelable(false);

		        		builder.setPositiveButton(getString(R.string.Common_Action_OK), new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dr, int whichButton) {
		        				
		        				try{
		        					//Location details
		        					double lat = ((Backgroundapplication)getActivity().getApplicationContext()).getLocationLat();
		        			    	double lon = ((Backgroundapplication)getActivity().getApplicationContext()).getLocationLon();
		        			    	String MsgContent = getString(R.string.Testing_Flow_Page_4_GoogleMap_Title_Dialog) + "http://www.google.com/maps/place/" + lat + "," + lon + "/@" + lat + "," + lon + "," + "17z";
		        			    	
		        					//Send SMS
		        					Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + Country_Code 
		        							+ prefs.getString("Setting_Contact_Account_Tele_3", getString(R.string.Setting_Page_Information_Tele))));
		    		            	sendIntent.putExtra("sms_body", MsgContent);
		    		            	startActivity(sendIntent);
		    		            	
		        				}catch(Exception e) {return;}
		    		            	
		        				//Set name 3
		        				Name3_Send = true;
		        				//Reload
		        				ReloadDisplay();
		        			}
		        		});

		        		builder.setNegativeButton(getString(R.string.Common_Action_CONCLUDE), new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dr, int whichButton) {
		        			}
		        		});
		        		
		        		AlertDialog dialog_show = builder.show();
		        		((TextView)dialog_show.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		    		}
		    	});
    	}
		
		//Reload
		ReloadDisplay();
		
    }
    
    /**
     * Idempotent redraw from the current fields and preferences, except that Status 1 also
     * restarts the timer. It has to run on the UI thread, which is why the timer task posts back
     * through runOnUiThread.
     */
    private void ReloadDisplay() {
    	
    	// Status 0 shows the first intro text and the map row with its icon still hidden.
    	if (Status == 0) {
    		//intro
    		tv_intro.setText(getString(R.string.Testing_Flow_Page_4_Intro));
        	//visibility
        	layout_map.setVisibility(View.VISIBLE);
        	line_map.setVisibility(View.VISIBLE);
    	}else if (Status == 1) {
    		//intro
    		tv_intro.setText(getString(R.string.Testing_Flow_Page_4_Intro));
        	//visibility
        	layout_map.setVisibility(View.VISIBLE);
        	line_map.setVisibility(View.VISIBLE);
        	//Set status
        	img_map.setImageResource(R.drawable.checktick_icon);
        	// Below, a cancelled Timer cannot schedule again, so a new one is created each time.
        	// Cancelling first discards any earlier pending task, so each entry into Status 1
        	// restarts the full one-second delay.
        	img_map.setVisibility(View.VISIBLE);
        	//Change Layout
    		try{
    			//Cancel Before Timer
    			TimerChange.cancel();
    		}finally{
    			//Initialize Timer
    			TimerChange = new Timer();
    		}
    		//Launch Timer
    		TimerChange.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// This runs on the Timer's thread. Only the field is changed here, and the
					// view work is posted to the main thread.
					Status = 2;
					// The posted ReloadDisplay now sees Status 2 and takes the branch that hides
					// the map row.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							//Reload Display
							ReloadDisplay();
						}
					});
				}
			}, 1000);
    	}else if (Status == 2) {
    		//intro
    		tv_intro.setText(getString(R.string.Testing_Flow_Page_4_Intro_b));
    		//visibility
        	layout_map.setVisibility(View.GONE);
        	// GONE rather than INVISIBLE removes the map row and its divider from the layout, so
        	// the contact rows move up.
        	line_map.setVisibility(View.GONE);
    	}
    	//Visibility
    	tv_next.setVisibility(View.VISIBLE);
    	// The Next link and all three contact rows are shown in every Status, including contacts
    	// that are disabled.
    	layout_name1.setVisibility(View.VISIBLE);
    	line_name1.setVisibility(View.VISIBLE);
    	layout_name2.setVisibility(View.VISIBLE);
    	line_name2.setVisibility(View.VISIBLE);
    	layout_name3.setVisibility(View.VISIBLE);
    	line_name3.setVisibility(View.VISIBLE);
    	//Name text
    	tv_name1.setText(prefs.getString("Setting_Contact_Account_Name_1", getString(R.string.Setting_Page_Information_Name)));
    	tv_name2.setText(prefs.getString("Setting_Contact_Account_Name_2", getString(R.string.Setting_Page_Information_Name)));
    	tv_name3.setText(prefs.getString("Setting_Contact_Account_Name_3", getString(R.string.Setting_Page_Information_Name)));
    	// Each contact has one of three looks. Sent gives black text and a visible tick. Enabled
    	// but not sent gives black text and a red refresh icon that is set but kept invisible.
    	// Disabled gives grey text, rgb(200, 200, 200), with a hidden icon.
    	if (Name1_Send) {
    		//Status
    		tv_name1.setTextColor(Color.rgb(0, 0, 0));
    		img_name1.setImageResource(R.drawable.checktick_icon);
    		img_name1.setVisibility(View.VISIBLE);
    	}else if (prefs.getBoolean("Setting_Contact_Account_1", false)) {
    		//Status
    		tv_name1.setTextColor(Color.rgb(0, 0, 0));
    		img_name1.setImageResource(R.drawable.refresh_icon_red);
    		img_name1.setVisibility(View.INVISIBLE);
    	}else {
    		//Status
    		tv_name1.setTextColor(Color.rgb(200, 200, 200));
    		img_name1.setImageResource(R.drawable.refresh_icon);
    		img_name1.setVisibility(View.INVISIBLE);
    	}
    	// Same three-way choice for contact 2.
    	if (Name2_Send) {
    		//Status
    		tv_name2.setTextColor(Color.rgb(0, 0, 0));
    		img_name2.setImageResource(R.drawable.checktick_icon);
    		img_name2.setVisibility(View.VISIBLE);
    	}else if (prefs.getBoolean("Setting_Contact_Account_2", false)) {
    		//Status
    		tv_name2.setTextColor(Color.rgb(0, 0, 0));
    		img_name2.setImageResource(R.drawable.refresh_icon_red);
    		img_name2.setVisibility(View.INVISIBLE);
    	}else {
    		//Status
    		tv_name2.setTextColor(Color.rgb(200, 200, 200));
    		img_name2.setImageResource(R.drawable.refresh_icon);
    		img_name2.setVisibility(View.INVISIBLE);
    	}
    	// Same three-way choice for contact 3.
    	if (Name3_Send) {
    		//Status
    		tv_name3.setTextColor(Color.rgb(0, 0, 0));
    		img_name3.setImageResource(R.drawable.checktick_icon);
    		img_name3.setVisibility(View.VISIBLE);
    	}else if (prefs.getBoolean("Setting_Contact_Account_3", false)) {
    		//Status
    		tv_name3.setTextColor(Color.rgb(0, 0, 0));
    		img_name3.setImageResource(R.drawable.refresh_icon_red);
    		img_name3.setVisibility(View.INVISIBLE);
    	}else {
    		//Status
    		tv_name3.setTextColor(Color.rgb(200, 200, 200));
    		img_name3.setImageResource(R.drawable.refresh_icon);
    		img_name3.setVisibility(View.INVISIBLE);
    	}

    }
    
}
