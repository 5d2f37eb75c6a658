/*
 * Shows history entries as list rows, each either collapsed (entry number and date) or expanded
 * (number, date, name and time). mChecked holds one expanded flag per position. Tapping the open
 * or close icon flips the flag and redraws the list. The context must be an Activity, because
 * getView casts it to get the inflater.
 */
package com.lanneren.ulity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanneren.panicalarm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Cs_listadapter extends ArrayAdapter<HashMap<String,String>> {
	
	/**
	 * Holds whichever view getView built last; each call replaces it.
	 */
	private View row;
	private Context cxt;
	/**
	 * Sized once from the initial data, so it must be extended whenever an entry is added later,
	 * or getView's lookup goes out of range.
	 */
	public  List<Boolean>mChecked;
	private ArrayList<HashMap<String, String>> data;

	public Cs_listadapter(Context context, int textViewResourceId, ArrayList<HashMap<String, String>> rdata) {
		super(context, textViewResourceId,rdata);
		cxt = context;
		data = rdata;
		mChecked = new ArrayList<Boolean>();
		// Every row starts collapsed.
		for (int i = 0; i < data.size(); i++) 
		{
			mChecked.add(false);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = ((Activity)cxt).getLayoutInflater();

		
		// convertView is never reused; every call inflates the layout that matches the row's
		// current state.
		if(mChecked.get(position)){  // expanded row shows the entry's details
			row = inflater.inflate(R.layout.cs_history_list_expand, parent, false);
			TextView tv_count = (TextView) row.findViewById(R.id.history_list_expand_count);
			TextView tv_date = (TextView) row.findViewById(R.id.history_list_expand_date);
			TextView tv_name = (TextView) row.findViewById(R.id.history_list_expand_name);
			TextView tv_time = (TextView) row.findViewById(R.id.history_list_expand_time);
			// The number shown is 1-based, so position 0 shows the count label followed by "1".
			tv_count.setText(cxt.getString(R.string.History_List_Count)+ " " + String.valueOf((position+1)));
			tv_date.setText(data.get(position).get("History_Date"));
			tv_name.setText(data.get(position).get("History_Name"));
			tv_time.setText(data.get(position).get("History_Time"));
			ImageView img_close = (ImageView) row.findViewById(R.id.history_list_expand_close);
			img_close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// notifyDataSetChanged makes the list call getView again, which swaps this row
					// to the collapsed layout.
					mChecked.set(position,false);
					notifyDataSetChanged();
				}
			});

		}
		else
		{
			row = inflater.inflate(R.layout.cs_history_list, parent, false);
			TextView tv_count = (TextView) row.findViewById(R.id.history_list_count);
			TextView tv_date = (TextView) row.findViewById(R.id.history_list_date);
			tv_count.setText(cxt.getString(R.string.History_List_Count)+ " " + String.valueOf((position+1)));
			tv_date.setText(data.get(position).get("History_Date"));
			ImageView img_open = (ImageView) row.findViewById(R.id.history_list_open);
			img_open.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					mChecked.set(position,true);
					notifyDataSetChanged();

				}
			});
			

		}

		return row;
	}

}
