/*
 * Shows the three stored emergency contacts as rows and lets the user place a test call to each
 * enabled one, marking a row with a tick once its call has started. InitComp reads the shared
 * preferences, works out the dialing prefix, finds the views and attaches a tap handler to each
 * row whose contact is enabled. A tap opens a dialog with the contact's name and full number. The
 * Call button fires a direct call intent, sets that row's sent flag and redraws through
 * ReloadDisplay. ReloadDisplay relies on the view fields InitComp assigns, so it may run only
 * after InitComp.
 */
package com.lanneren.testing;

import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Testingflow;
import com.lanneren.panicalarm.R;

/**
 * Hosted by the Testingflow activity; both navigation links hand control back to it through
 * FinishFragment.
 */
public class Testflow_page5 extends Fragment
{
	private SharedPreferences prefs;
	/**
	 * Dialing prefix chosen in InitComp, put in front of every stored number in both the dialog
	 * text and the tel: URI.
	 */
	private String Country_Code="";
	private TextView tv_next;

	private TextView tv_name1;
	private ImageView img_name1;
	private LinearLayout layout_name1;
	/**
	 * Becomes true only after the call intent for contact 1 started without an exception. It is
	 * kept in this fragment instance only, never written to the preferences, and selects the tick
	 * state in ReloadDisplay. Rows 2 and 3 use their own flags the same way.
	 */
	private boolean Name1_Send=false;

	private TextView tv_name2;
	private ImageView img_name2;
	private LinearLayout layout_name2;
	private boolean Name2_Send=false;

	private TextView tv_name3;
	private ImageView img_name3;
	private LinearLayout layout_name3;
	private boolean Name3_Send=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent, so the view is not attached here; the fragment manager
		// attaches the returned view.
		View view = inflater.inflate(R.layout.activity_testingflow_5, null);
		InitComp(view);
		return view;
	}

	private void InitComp(View v)
	{
		// The cast requires the application object to be a Backgroundapplication; this fragment
		// never writes to these preferences, it only reads them.
		prefs = ((Backgroundapplication) getActivity().getApplicationContext()).getPrefs();

		TextView tv=(TextView)v.findViewById(R.id.Testing_Flow_Page_5_Return);
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Return and Next below do the same thing; each cast requires the host activity to be a
		// Testingflow.
		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((Testingflow) getActivity()).FinishFragment();
			}
		});
		tv_next=(TextView)v.findViewById(R.id.Testing_Flow_Page_5_Next);
		tv_next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((Testingflow)getActivity()).FinishFragment();
			}
		});

		// Maps the stored country index to a prefix. For example index 3 gives "+386", while a
		// missing key (read as 0) or any index outside 0 to 4 falls back to "+43".
		switch(prefs.getInt("Select_Country_Code", 0))
		{
			case 0: Country_Code="+43"; break;
			case 1: Country_Code="+49"; break;
			case 2: Country_Code="+41"; break;
			case 3: Country_Code="+386"; break;
			case 4: Country_Code="+852"; break;
			default: Country_Code="+43"; break;
		}
		Log.d("PA_Debug", Country_Code);

		tv_name1=(TextView)v.findViewById(R.id.Testing_Flow_Page_5_Name1_Text);
		tv_name2=(TextView)v.findViewById(R.id.Testing_Flow_Page_5_Name2_Text);
		tv_name3=(TextView)v.findViewById(R.id.Testing_Flow_Page_5_Name3_Text);
		img_name1=(ImageView)v.findViewById(R.id.Testing_Flow_Page_5_Name1_Retry);
		img_name2=(ImageView)v.findViewById(R.id.Testing_Flow_Page_5_Name2_Retry);
		img_name3=(ImageView)v.findViewById(R.id.Testing_Flow_Page_5_Name3_Retry);
		layout_name1=(LinearLayout)v.findViewById(R.id.Testing_Flow_Page_5_Name1_Layout);
		layout_name2=(LinearLayout)v.findViewById(R.id.Testing_Flow_Page_5_Name2_Layout);
		layout_name3=(LinearLayout)v.findViewById(R.id.Testing_Flow_Page_5_Name3_Layout);

		// Retry icons start hidden; ReloadDisplay at the end sets each icon's final image and
		// visibility.
		img_name1.setVisibility(View.INVISIBLE);
		img_name2.setVisibility(View.INVISIBLE);
		img_name3.setVisibility(View.INVISIBLE);

		// The handler is attached only if contact 1 is enabled and not yet sent at setup. It is
		// never removed afterwards, so the row stays tappable after a call.
		if(prefs.getBoolean("Setting_Contact_Account_1", false) && Name1_Send==false)
		{
			layout_name1.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// Message is the name, a blank line, then prefix plus number, e.g. stored
					// number "123" with index 1 reads "+49123". Missing values fall back to the
					// placeholder strings.
					builder.setMessage(prefs.getString("Setting_Contact_Account_Name_1", getString(R.string.Setting_Page_Information_Name)) + "\n\n" + Country_Code + prefs.getString("Setting_Contact_Account_Tele_1", getString(R.string.Setting_Page_Information_Tele)));
					// The dialog closes only through its two buttons, not through back or an
					// outside tap.
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.Common_Action_CALL), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							//Call the receiver
							try
							{
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								// Built from the same preference values as the message, so the
								// number dialed matches the one shown.
								callIntent.setData(Uri.parse("tel:"+Country_Code+prefs.getString("Setting_Contact_Account_Tele_1", getString(R.string.Setting_Page_Information_Tele))));
								// ACTION_CALL dials at once without a dialer screen. Without the
								// CALL_PHONE permission it throws a SecurityException, which the
								// catch below absorbs.
								getActivity().startActivity(callIntent);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								return;
							}
							// Reached only when the call started, so only then the row counts as
							// sent and ReloadDisplay shows the tick.
							Name1_Send=true;
							ReloadDisplay();
						}
					});
					builder.setNegativeButton(getString(R.string.Common_Action_CONCLUDE), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							//Do nothing
						}
					});
					AlertDialog alert = builder.show();
					// The message view exists only once the dialog is shown, which is why the
					// centering comes after show().
					TextView messageText = (TextView)alert.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				}
			});
		}
		// Same flow as contact 1, using the keys and flag for account 2.
		if(prefs.getBoolean("Setting_Contact_Account_2", false) && Name2_Send==false)
		{
			layout_name2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(prefs.getString("Setting_Contact_Account_Name_2", getString(R.string.Setting_Page_Information_Name)) + "\n\n" + Country_Code + prefs.getString("Setting_Contact_Account_Tele_2", getString(R.string.Setting_Page_Information_Tele)));
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.Common_Action_CALL), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							//Call the receiver
							try
							{
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:"+Country_Code+prefs.getString("Setting_Contact_Account_Tele_2", getString(R.string.Setting_Page_Information_Tele))));
								getActivity().startActivity(callIntent);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								return;
							}
							Name2_Send=true;
							ReloadDisplay();
						}
					});
					builder.setNegativeButton(getString(R.string.Common_Action_CONCLUDE), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							//Do nothing
						}
					});
					AlertDialog alert = builder.show();
					TextView messageText = (TextView)alert.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				}
			});
		}
		// Same flow as contact 1, using the keys and flag for account 3.
		if(prefs.getBoolean("Setting_Contact_Account_3", false) && Name3_Send==false)
		{
			layout_name3.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(prefs.getString("Setting_Contact_Account_Name_3", getString(R.string.Setting_Page_Information_Name)) + "\n\n" + Country_Code + prefs.getString("Setting_Contact_Account_Tele_3", getString(R.string.Setting_Page_Information_Tele)));
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.Common_Action_CALL), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							//Call the receiver
							try
							{
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:"+Country_Code+prefs.getString("Setting_Contact_Account_Tele_3", getString(R.string.Setting_Page_Information_Tele))));
								getActivity().startActivity(callIntent);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								return;
							}
							Name3_Send=true;
							ReloadDisplay();
						}
					});
					builder.setNegativeButton(getString(R.string.Common_Action_CONCLUDE), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							//Do nothing
						}
					});
					AlertDialog alert = builder.show();
					TextView messageText = (TextView)alert.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				}
			});
		}
		// First render, so the rows show names and colours before any tap.
		ReloadDisplay();
	}
	
	/**
	 * Redraws all three rows from their sent flags and the enabled settings. Sent rows get black
	 * text and a visible tick. Enabled, unsent rows get black text and a red refresh image that
	 * stays hidden. Disabled rows get grey text (200,200,200) and a plain refresh image, also
	 * hidden. Runs after InitComp and after each started call.
	 */
	private void ReloadDisplay()
	{
		// Every row and the Next link are shown whether or not a contact is enabled; only colour
		// and icon tell them apart.
		tv_next.setVisibility(View.VISIBLE);
		layout_name1.setVisibility(View.VISIBLE);
		layout_name2.setVisibility(View.VISIBLE);
		layout_name3.setVisibility(View.VISIBLE);

		// Names are read again on each redraw, so a contact with no stored name shows the
		// placeholder string.
		tv_name1.setText(prefs.getString("Setting_Contact_Account_Name_1", getString(R.string.Setting_Page_Information_Name)));
		tv_name2.setText(prefs.getString("Setting_Contact_Account_Name_2", getString(R.string.Setting_Page_Information_Name)));
		tv_name3.setText(prefs.getString("Setting_Contact_Account_Name_3", getString(R.string.Setting_Page_Information_Name)));

		if(Name1_Send)
		{
			tv_name1.setTextColor(Color.rgb(0,0,0));
			img_name1.setImageResource(R.drawable.checktick_icon);
			img_name1.setVisibility(View.VISIBLE);
		}
		else
		{
			// Reached only while the row is unsent; the enabled setting then picks between the
			// black and the grey look.
			if(prefs.getBoolean("Setting_Contact_Account_1", false))
			{
				tv_name1.setTextColor(Color.rgb(0,0,0));
				img_name1.setImageResource(R.drawable.refresh_icon_red);
				img_name1.setVisibility(View.INVISIBLE);
			}
			else
			{
				tv_name1.setTextColor(Color.rgb(200,200,200));
				img_name1.setImageResource(R.drawable.refresh_icon);
				img_name1.setVisibility(View.INVISIBLE);
			}
		}

		if(Name2_Send)
		{
			tv_name2.setTextColor(Color.rgb(0,0,0));
			img_name2.setImageResource(R.drawable.checktick_icon);
			img_name2.setVisibility(View.VISIBLE);
		}
		else
		{
			if(prefs.getBoolean("Setting_Contact_Account_2", false))
			{
				tv_name2.setTextColor(Color.rgb(0,0,0));
				img_name2.setImageResource(R.drawable.refresh_icon_red);
				img_name2.setVisibility(View.INVISIBLE);
			}
			else
			{
				tv_name2.setTextColor(Color.rgb(200,200,200));
				img_name2.setImageResource(R.drawable.refresh_icon);
				img_name2.setVisibility(View.INVISIBLE);
			}
		}

		if(Name3_Send)
		{
			tv_name3.setTextColor(Color.rgb(0,0,0));
			img_name3.setImageResource(R.drawable.checktick_icon);
			img_name3.setVisibility(View.VISIBLE);
		}
		else
		{
			if(prefs.getBoolean("Setting_Contact_Account_3", false))
			{
				tv_name3.setTextColor(Color.rgb(0,0,0));
				img_name3.setImageResource(R.drawable.refresh_icon_red);
				img_name3.setVisibility(View.INVISIBLE);
			}
			else
			{
				tv_name3.setTextColor(Color.rgb(200,200,200));
				img_name3.setImageResource(R.drawable.refresh_icon);
				img_name3.setVisibility(View.INVISIBLE);
			}
		}
	}
}
