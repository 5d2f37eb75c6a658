/*
 * The last walkthrough step, which inflates its layout and wires one click handler. Its Next label
 * calls FinishFragment on the host Walkthough activity instead of switching to another page, so
 * tapping it ends the sequence. The cast requires the host to be a Walkthough.
 */
package com.lanneren.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanneren.main.Walkthough;
import com.lanneren.panicalarm.R;

public class Walkthough_page7 extends Fragment
{

    public Walkthough_page7()
    {		

    }

	 @Override
    public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_walkthough_7, null);

        InitComp(view);
        
        return view;
    }
	 
	 private void InitComp(View view)
	 {
	
        TextView Next = (TextView) view.findViewById(R.id.walkthough_Page7_next);
        Next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Walkthough)getActivity()).FinishFragment();
            }
        });
        
	 }
}
