/*
 * A walkthrough step that lets the user switch on up to three emergency contact slots and edit
 * each slot's name and phone number, all kept in the app's SharedPreferences. onCreateView
 * inflates the layout, InitComp looks up the widgets and calls InitAction to attach the click
 * handlers, and then FillForm paints every widget from the stored values. Each handler that writes
 * to prefs then calls FillForm again, so the screen is redrawn from prefs rather than from widget
 * state. Slots open in order: slot 2 can only be switched on while slot 1 is on, and slot 3 only
 * while slots 1 and 2 are both on. The Next label asks the host activity to swap in page 5.
 */
package com.lanneren.startup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Walkthough;
import com.lanneren.panicalarm.R;
import com.lanneren.ulity.Cs_button;

public class Walkthough_page4 extends Fragment
{
    /**
     * Set in InitComp from the application object and read by FillForm and by every handler. It
     * must be assigned before any of them runs, and the call order in onCreateView ensures this.
     */
    private SharedPreferences prefs;

	/**
	 * One toggle per contact slot. FillForm switches each one's background between the toggle_on
	 * and toggle_off drawables to match the stored Account flag.
	 */
	private Cs_button but_account1,but_account2,but_account3;
    /**
     * These are the name, phone and prefix fields for each slot, plus tv_intr, the instruction
     * label that FillForm empties while slot 3 is on and refills while it is off.
     */
    private TextView tv_name1,tv_tel1,tv_name2,tv_tel2,tv_name3,tv_tel3,tv_code1,tv_code2,tv_code3,tv_intr;
    /**
     * Containers for each slot's details. FillForm shows one only while that slot's Account flag
     * is true and sets it to GONE otherwise.
     */
    private LinearLayout Layout_account1,Layout_account2,Layout_account3;

    /**
     * The fragment framework needs a public no-argument constructor to re-create this page, for
     * example after a configuration change.
     */
    public Walkthough_page4()
    {        

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the root's layout_ attributes are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.activity_walkthough_4, null);

        // InitComp must run first, because FillForm uses prefs and the widget fields that InitComp
        // assigns.
        InitComp(view);
        FillForm();

        return view;
    }

	 private void InitComp(View view)
	 {
        // Takes the preferences object held by the app's Backgroundapplication instance.
        // getActivity() is non-null here because this runs inside onCreateView.
        prefs = ((Backgroundapplication) getActivity()
                .getApplicationContext()).getPrefs();

        TextView Next = (TextView) view.findViewById(R.id.walkthough_Page4_next);
        // The click handler casts the host to Walkthough, so if this fragment were hosted by any
        // other activity the tap would throw a ClassCastException.
        Next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Walkthough)getActivity()).SwitchFragment(new Walkthough_page5());
            }
        });

        but_account1 = (Cs_button) view.findViewById(R.id.walkThough_Page4_Button_1);
        but_account2 = (Cs_button) view.findViewById(R.id.walkThough_Page4_Button_2);
        but_account3 = (Cs_button) view.findViewById(R.id.walkThough_Page4_Button_3);

        tv_name1 = (TextView) view.findViewById(R.id.walkThough_Page4_Name_1);
        tv_name2 = (TextView) view.findViewById(R.id.walkThough_Page4_Name_2);
        tv_name3 = (TextView) view.findViewById(R.id.walkThough_Page4_Name_3);

        tv_code1 = (TextView) view.findViewById(R.id.walkThough_Page4_Code_1);
        tv_code2 = (TextView) view.findViewById(R.id.walkThough_Page4_Code_2);
        tv_code3 = (TextView) view.findViewById(R.id.walkThough_Page4_Code_3);
        
        tv_tel1 = (TextView) view.findViewById(R.id.walkThough_Page4_Tele_1);
        tv_tel2 = (TextView) view.findViewById(R.id.walkThough_Page4_Tele_2);
        tv_tel3 = (TextView) view.findViewById(R.id.walkThough_Page4_Tele_3);

        Layout_account1 = (LinearLayout) view.findViewById(R.id.walkThough_Page4_Account_1);
        Layout_account2 = (LinearLayout) view.findViewById(R.id.walkThough_Page4_Account_2);
        Layout_account3 = (LinearLayout) view.findViewById(R.id.walkThough_Page4_Account_3);
        tv_intr = (TextView) view.findViewById(R.id.walkThough_Page4_Name_Instruction);
        
        // Number input type is set on the phone labels themselves. The actual editing happens in
        // the dialogs opened by their click handlers, which set the same type on their own
        // EditText.
        tv_tel1.setInputType(InputType.TYPE_CLASS_NUMBER);
        tv_tel2.setInputType(InputType.TYPE_CLASS_NUMBER);
        tv_tel3.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Listeners are attached only after every field above is assigned, because the anonymous
        // handlers read those fields when they fire.
        InitAction();
	 }

    /**
     * Wires the three toggles and the six tap-to-edit fields. Each toggle flips a slot's Account
     * flag and its SMS flag together, so after any toggle the two keys of that slot hold the same
     * value.
     */
    private void InitAction()
    {
        but_account1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Slot 1 has no precondition. A tap turns it on when it is off and off when it is
            	// on, and turning it off leaves the stored flags of slots 2 and 3 as they were.
            	if(!prefs.getBoolean("Setting_Contact_Account_1", false))
            	{       		
            		// The two keys go through separate edit and commit pairs, and each commit
            		// writes to disk synchronously on the UI thread.
            		prefs.edit().putBoolean("Setting_Contact_Account_1", true).commit();
                    prefs.edit().putBoolean("Setting_Contact_SMS_1", true).commit();
            	}
            	else
            	{
            		prefs.edit().putBoolean("Setting_Contact_Account_1", false).commit();
                    prefs.edit().putBoolean("Setting_Contact_SMS_1", false).commit();
            	}
            	
                FillForm();
            }
        });

        but_account2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// When slot 2 is off, it can only switch on while slot 1 is on. If slot 1 is off
            	// the tap writes nothing, and FillForm just redraws the same state.
            	if(!prefs.getBoolean("Setting_Contact_Account_2", false))
            	{
            			if(prefs.getBoolean("Setting_Contact_Account_1", false))
            			{        		
            				prefs.edit().putBoolean("Setting_Contact_Account_2", true).commit();
                            prefs.edit().putBoolean("Setting_Contact_SMS_2", true).commit();
            			}
            	}
            	else
            	{
            		// Switching slot 2 off has no condition.
            		prefs.edit().putBoolean("Setting_Contact_Account_2", false).commit();
                    prefs.edit().putBoolean("Setting_Contact_SMS_2", false).commit();
            	}

                FillForm();
            }
        });

        but_account3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if(!prefs.getBoolean("Setting_Contact_Account_3", false))
            	{
            			// Slot 3 switches on only when slots 1 and 2 are both on. For example,
            			// with slot 1 on and slot 2 off, a tap leaves slot 3 off.
            			if(prefs.getBoolean("Setting_Contact_Account_2", false) && prefs.getBoolean("Setting_Contact_Account_1", false))
            			{
            				prefs.edit().putBoolean("Setting_Contact_Account_3", true).commit();
                            prefs.edit().putBoolean("Setting_Contact_SMS_3", true).commit();
            			}
                }
            	else
            	{
            		prefs.edit().putBoolean("Setting_Contact_Account_3", false).commit();
                    prefs.edit().putBoolean("Setting_Contact_SMS_3", false).commit();
            	}
            	
                FillForm();
            }
        });
        
        tv_name1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
			   // The name dialog opens only for an enabled slot, and taps on a disabled slot's
			   // name are ignored.
			   if(prefs.getBoolean("Setting_Contact_Account_1", false))
               {  
            		 final EditText taskEditText = new EditText(getActivity());
            		 AlertDialog dialog = new AlertDialog.Builder(getActivity())
            		    .setView(taskEditText)
            		    .setPositiveButton(getString(R.string.Common_Action_Done), new DialogInterface.OnClickListener() {
            		     @Override
            		     public void onClick(DialogInterface dialog, int which) {
            		    	 // Leading spaces are removed one at a time by writing the shortened
            		    	 // text back into the EditText. Trailing spaces stay, so "  Ann " is
            		    	 // stored as "Ann ".
            		    	 while(taskEditText.getEditableText().toString().startsWith(" "))
            		    	 {
            		    		 taskEditText.setText(taskEditText.getEditableText().toString().substring(1));
            		    	 }
            		    	 
            		    	 // Only text longer than one character is saved. Empty or
            		    	 // single-character input such as "A" stores the name placeholder
            		    	 // string instead, which FillForm then treats as unset and draws in
            		    	 // white.
            		    	 if(taskEditText.getEditableText().toString().length()>1)
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Name_1", taskEditText.getEditableText().toString()).commit();
            		    	 }
            		    	 else
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Name_1", getString(R.string.Setting_Page_Information_Name)).commit();
            		    	 }
            		       
            		    	 FillForm();
            		     }
            		    })
            		   .setNegativeButton(getString(R.string.Common_Action_Cancel), null)
            		   .create();
            		   
            		   // The Cancel button has no listener, so it only closes the dialog and
            		   // leaves prefs and the form unchanged.
            		   dialog.show();
               }
            }
        });
        
        tv_name2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
			   // This follows the same dialog flow as slot 1, gated on slot 2's flag and writing
			   // Setting_Contact_Account_Name_2.
			   if(prefs.getBoolean("Setting_Contact_Account_2", false))
               {
            		 final EditText taskEditText = new EditText(getActivity());
            		 AlertDialog dialog = new AlertDialog.Builder(getActivity())
            		    .setView(taskEditText)
            		    .setPositiveButton(getString(R.string.Common_Action_Done), new DialogInterface.OnClickListener() {
            		     @Override
            		     public void onClick(DialogInterface dialog, int which) {
            		    	 while(taskEditText.getEditableText().toString().startsWith(" "))
            		    	 {
            		    		 taskEditText.setText(taskEditText.getEditableText().toString().substring(1));
            		    	 }
            		    	 
            		    	 if(taskEditText.getEditableText().toString().length()>1)
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Name_2", taskEditText.getEditableText().toString()).commit();
            		    	 }
            		    	 else
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Name_2", getString(R.string.Setting_Page_Information_Name)).commit();
            		    	 }
            		       
            		    	 FillForm();
            		     }
            		    })
            		   .setNegativeButton(getString(R.string.Common_Action_Cancel), null)
            		   .create();
            		   
            		   dialog.show();
               }
            }
        });
        
        tv_name3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
			   // This follows the same dialog flow as slot 1, gated on slot 3's flag and writing
			   // Setting_Contact_Account_Name_3.
			   if(prefs.getBoolean("Setting_Contact_Account_3", false))
               {
				 	   final EditText taskEditText = new EditText(getActivity());
            		   AlertDialog dialog = new AlertDialog.Builder(getActivity())
            		    .setView(taskEditText)
            		    .setPositiveButton(getString(R.string.Common_Action_Done), new DialogInterface.OnClickListener() {
            		     @Override
            		     public void onClick(DialogInterface dialog, int which) {
            		    	 while(taskEditText.getEditableText().toString().startsWith(" "))
            		    	 {
            		    		 taskEditText.setText(taskEditText.getEditableText().toString().substring(1));
            		    	 }
            		    	 
            		    	 if(taskEditText.getEditableText().toString().length()>1)
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Name_3", taskEditText.getEditableText().toString()).commit();
            		    	 }
            		    	 else
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Name_3", getString(R.string.Setting_Page_Information_Name)).commit();
            		    	 }
            		       
            		    	 FillForm();
            		     }
            		    })
            		   .setNegativeButton(getString(R.string.Common_Action_Cancel), null)
            		   .create();
            		   
            		   dialog.show();
               
               }
            }
        });
        
        tv_tel1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
			   if(prefs.getBoolean("Setting_Contact_Account_1", false))
               {
			 	   final EditText taskEditText = new EditText(getActivity());
               	   // The number input type makes the keyboard offer digits. Beyond stripping
               	   // leading spaces and the length check, nothing else is done to the string
               	   // before it is stored.
               	   taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            		 
            	   AlertDialog dialog = new AlertDialog.Builder(getActivity())
            		    .setView(taskEditText)
            		    .setPositiveButton(getString(R.string.Common_Action_Done), new DialogInterface.OnClickListener() {
            		     @Override
            		     public void onClick(DialogInterface dialog, int which) {
            		    	 
            		    	 while(taskEditText.getEditableText().toString().startsWith(" "))
            		    	 {
            		    		 taskEditText.setText(taskEditText.getEditableText().toString().substring(1));
            		    	 }
            		    	 
            		    	 if(taskEditText.getEditableText().toString().length()>1)
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Tele_1", taskEditText.getEditableText().toString()).commit();
            		    	 }
            		    	 else
            		    	 {
            		    		 // Short or empty input falls back to the phone placeholder
            		    		 // resource, not the name one, and FillForm compares against that
            		    		 // same string.
            		    		 prefs.edit().putString("Setting_Contact_Account_Tele_1", getString(R.string.Setting_Page_Information_Tele)).commit();
            		    	 }
            		       
            		    	 FillForm();
            		     }
            		    })
            		   .setNegativeButton(getString(R.string.Common_Action_Cancel), null)
            		   .create();
            		   
            		   dialog.show();
               }
            }
        });
        
        tv_tel2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
			   // This follows the same phone dialog flow as slot 1, gated on slot 2 and writing
			   // Setting_Contact_Account_Tele_2.
			   if(prefs.getBoolean("Setting_Contact_Account_2", false))
               {
				 	   final EditText taskEditText = new EditText(getActivity());
				 	   taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            		   AlertDialog dialog = new AlertDialog.Builder(getActivity())
            		    .setView(taskEditText)
            		    .setPositiveButton(getString(R.string.Common_Action_Done), new DialogInterface.OnClickListener() {
            		     @Override
            		     public void onClick(DialogInterface dialog, int which) {
            		    	 
            		    	 while(taskEditText.getEditableText().toString().startsWith(" "))
            		    	 {
            		    		 taskEditText.setText(taskEditText.getEditableText().toString().substring(1));
            		    	 }
            		    	 
            		    	 if(taskEditText.getEditableText().toString().length()>1)
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Tele_2", taskEditText.getEditableText().toString()).commit();
            		    	 }
            		    	 else
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Tele_2", getString(R.string.Setting_Page_Information_Tele)).commit();
            		    	 }
            		       
            		    	 FillForm();
            		     }
            		    })
            		   .setNegativeButton(getString(R.string.Common_Action_Cancel), null)
            		   .create();
            		   
            		   dialog.show();
               }
            }
        });
        
        tv_tel3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
			   // This follows the same phone dialog flow as slot 1, gated on slot 3 and writing
			   // Setting_Contact_Account_Tele_3.
			   if(prefs.getBoolean("Setting_Contact_Account_3", false))
               {
				 	   final EditText taskEditText = new EditText(getActivity());
				 	  taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            		 
            		   AlertDialog dialog = new AlertDialog.Builder(getActivity())
            		    .setView(taskEditText)
            		    .setPositiveButton(getString(R.string.Common_Action_Done), new DialogInterface.OnClickListener() {
            		     @Override
            		     public void onClick(DialogInterface dialog, int which) {
            		    	 
            		    	 while(taskEditText.getEditableText().toString().startsWith(" "))
            		    	 {
            		    		 taskEditText.setText(taskEditText.getEditableText().toString().substring(1));
            		    	 }
            		    	 
            		    	 if(taskEditText.getEditableText().toString().length()>1)
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Tele_3", taskEditText.getEditableText().toString()).commit();
            		    	 }
            		    	 else
            		    	 {
            		    		 prefs.edit().putString("Setting_Contact_Account_Tele_3", getString(R.string.Setting_Page_Information_Tele)).commit();
            		    	 }
            		       
            		    	 FillForm();
            		     }
            		    })
            		   .setNegativeButton(getString(R.string.Common_Action_Cancel), null)
            		   .create();
            		   
            		   dialog.show();
               }
            }
        });
    }

    /**
     * Rebuilds the whole page from prefs: toggle drawables, field borders and text colours, slot
     * visibility, the instruction text, the dialing prefixes, and the stored names and numbers. It
     * keeps no state of its own and gives the same result for the same prefs, so it is called
     * after every change.
     */
    private void FillForm()
    {
    	 // First Account
    	
    	 if(prefs.getBoolean("Setting_Contact_Account_1", false))
         {
    		 but_account1.setBackgroundResource(R.drawable.toggle_on);
    		 tv_name1.setBackgroundResource(R.drawable.cs_textview_border_black);
    		 // A stored name equal to the placeholder string counts as unset and is drawn white
    		 // (rgb 255,255,255). A missing key counts as unset too, because the default is that
    		 // same placeholder. Any other text is drawn black.
    		 if(prefs.getString("Setting_Contact_Account_Name_1", getString(R.string.Setting_Page_Information_Name)).equals(getString(R.string.Setting_Page_Information_Name) ))
    		 {
    			 tv_name1.setTextColor(Color.rgb(255, 255, 255));
    		 }
    		 else
    		 {
    			 tv_name1.setTextColor(Color.rgb(0, 0, 0));
    		 }
    		 
    		 // Phone numbers follow the same white-when-placeholder, black-when-entered rule,
    		 // compared against the phone placeholder string.
    		 if(prefs.getString("Setting_Contact_Account_Tele_1", getString(R.string.Setting_Page_Information_Tele)).equals(getString(R.string.Setting_Page_Information_Tele) ))
    		 {
    			 tv_tel1.setTextColor(Color.rgb(255, 255, 255));	 
    		 }
    		 else
    		 {
    			 tv_tel1.setTextColor(Color.rgb(0, 0, 0));
       		 }
    		 Layout_account1.setVisibility(View.VISIBLE);
         }
    	 else
    	 {
    		 // For a disabled slot the toggle shows the off drawable, the name gets the plain
    		 // border and white text, and the detail container is hidden. The phone text colour is
    		 // left as it was last set.
    		 but_account1.setBackgroundResource(R.drawable.toggle_off);
    		 tv_name1.setBackgroundResource(R.drawable.cs_textview_border);
    		 tv_name1.setTextColor(Color.rgb(255, 255, 255));
    		 Layout_account1.setVisibility(View.GONE);
    	 }

        // Second Account
    	
    	if(prefs.getBoolean("Setting_Contact_Account_2", false))
        {
   		 	// Slot 2 gets the same rendering as slot 1, driven by its own flag and keys.
   		 	but_account2.setBackgroundResource(R.drawable.toggle_on);
   		 	tv_name2.setBackgroundResource(R.drawable.cs_textview_border_black);
   		 	if(prefs.getString("Setting_Contact_Account_Name_2", getString(R.string.Setting_Page_Information_Name)).equals(getString(R.string.Setting_Page_Information_Name) ))
   		 	{
   		 		tv_name2.setTextColor(Color.rgb(255, 255, 255));
   		 	}
   		 	else
   		 	{
   		 		tv_name2.setTextColor(Color.rgb(0, 0, 0));
   		 	}
    		 
   		 	if(prefs.getString("Setting_Contact_Account_Tele_2", getString(R.string.Setting_Page_Information_Tele)).equals(getString(R.string.Setting_Page_Information_Tele) ))
   		 	{
   		 		tv_tel2.setTextColor(Color.rgb(255, 255, 255));	 
   		 	}
   		 	else
   		 	{
   		 		tv_tel2.setTextColor(Color.rgb(0, 0, 0));
   		 	}
   		 	Layout_account2.setVisibility(View.VISIBLE);
        }
   	 	else
   	 	{
   		 	but_account2.setBackgroundResource(R.drawable.toggle_off);
   		 	tv_name2.setBackgroundResource(R.drawable.cs_textview_border);
   		 	tv_name2.setTextColor(Color.rgb(255, 255, 255));
   		 	Layout_account2.setVisibility(View.GONE);
   	 	}

      // Third Account
    	
    	if(prefs.getBoolean("Setting_Contact_Account_3", false))
        {
   		 	// Slot 3 gets the same rendering as slot 1, and in addition it controls the
   		 	// instruction label below.
   		 	but_account3.setBackgroundResource(R.drawable.toggle_on);
   		 	tv_name3.setBackgroundResource(R.drawable.cs_textview_border_black);
   		 	if(prefs.getString("Setting_Contact_Account_Name_3", getString(R.string.Setting_Page_Information_Name)).equals(getString(R.string.Setting_Page_Information_Name) ))
   		 	{
   		 		tv_name3.setTextColor(Color.rgb(255, 255, 255));
   		 	}
   		 	else
   		 	{
   		 		tv_name3.setTextColor(Color.rgb(0, 0, 0));
   		 	}
    		 
   		 	if(prefs.getString("Setting_Contact_Account_Tele_3", getString(R.string.Setting_Page_Information_Tele)).equals(getString(R.string.Setting_Page_Information_Tele) ))
   		 	{
   		 		tv_tel3.setTextColor(Color.rgb(255, 255, 255));	 
   		 	}
   		 	else
   		 	{
   		 		tv_tel3.setTextColor(Color.rgb(0, 0, 0));
   		 	}
   		 	Layout_account3.setVisibility(View.VISIBLE);
   		 	// The instruction text is cleared while account 3 is on and put back when it is off.
   		 	tv_intr.setText("");
        }
   	 	else
   	 	{
   		 	but_account3.setBackgroundResource(R.drawable.toggle_off);
   		 	tv_name3.setBackgroundResource(R.drawable.cs_textview_border);
   		 	tv_name3.setTextColor(Color.rgb(255, 255, 255));
   		 	Layout_account3.setVisibility(View.GONE);
   		 	// While slot 3 is off the instruction string is shown again, so the label has text
   		 	// whenever slot 3 is off.
   		 	tv_intr.setText(getString(R.string.WalkThough_Page4_Name_Instruction_1));
   	 	}

           // The stored country index 0 to 4 selects one prefix string, which is written into all
           // three code fields. Any other value, including the -1 default when the key is unset,
           // leaves the fields as they were.
           if(prefs.getInt("Select_Country_Code", -1)==0)
           {
                           tv_code1.setText("+43");
                           tv_code2.setText("+43");
                           tv_code3.setText("+43");
           }
           else if(prefs.getInt("Select_Country_Code", -1)==1)
           {
                           tv_code1.setText("+49");
                           tv_code2.setText("+49");
                           tv_code3.setText("+49");
           }
           else if(prefs.getInt("Select_Country_Code", -1)==2)
           {
                           tv_code1.setText("+41");
                           tv_code2.setText("+41");
                           tv_code3.setText("+41");
           }
           else if(prefs.getInt("Select_Country_Code", -1)==3)
           {
                           tv_code1.setText("+386");
                           tv_code2.setText("+386");
                           tv_code3.setText("+386");
           }
           else if(prefs.getInt("Select_Country_Code", -1)==4)
           {
                           tv_code1.setText("+852");
                           tv_code2.setText("+852");
                           tv_code3.setText("+852");
           }
           
         // FILL NAME
           
         tv_name1.setPadding(20, 0, 0, 0);
         // Together with the line above, this gives every name and phone field a left padding of
         // 20 pixels, applied after this pass has set the backgrounds.
         tv_name2.setPadding(20, 0, 0, 0);
         tv_name3.setPadding(20, 0, 0, 0);
         tv_tel1.setPadding(20, 0, 0, 0);
         tv_tel2.setPadding(20, 0, 0, 0);
         tv_tel3.setPadding(20, 0, 0, 0);
         
         // Texts are filled last, from prefs with the placeholder strings as defaults, so the
         // white-or-black colour chosen above always matches the text shown.
         tv_name1.setText(prefs.getString("Setting_Contact_Account_Name_1", getString(R.string.Setting_Page_Information_Name) ));
         tv_name2.setText(prefs.getString("Setting_Contact_Account_Name_2", getString(R.string.Setting_Page_Information_Name) ));
         tv_name3.setText(prefs.getString("Setting_Contact_Account_Name_3", getString(R.string.Setting_Page_Information_Name) ));
     
         tv_tel1.setText(prefs.getString("Setting_Contact_Account_Tele_1", getString(R.string.Setting_Page_Information_Tele) ));
         tv_tel2.setText(prefs.getString("Setting_Contact_Account_Tele_2", getString(R.string.Setting_Page_Information_Tele) ));
         tv_tel3.setText(prefs.getString("Setting_Contact_Account_Tele_3", getString(R.string.Setting_Page_Information_Tele) ));
    	 
    }
}
