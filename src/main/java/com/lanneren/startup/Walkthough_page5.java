/*
 * A walkthrough step with no state of its own. onCreateView inflates its layout, and InitComp
 * makes the Next label ask the host activity, which must be a Walkthough, to swap in page 6.
 * Nothing is read or saved here, so the step can be shown again without side effects.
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

public class Walkthough_page5 extends Fragment
{

    public Walkthough_page5()
    {		

    }

	 @Override
    public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_walkthough_5, null);

        InitComp(view);
        
        return view;
    }
	 
	 private void InitComp(View view)
	 {
        TextView Next = (TextView) view.findViewById(R.id.walkthough_Page5_next);
        Next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Walkthough)getActivity()).SwitchFragment(new Walkthough_page6());
            }
        });
        
	 }
}
