/*
 * First walkthrough page: it inflates its layout and wires the next button so that the hosting
 * Walkthough activity swaps in page two through its SwitchFragment method.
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

public class Walkthough_page1 extends Fragment {
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View view = inflater.inflate(R.layout.activity_walkthough_1,null);
        //Init Components
        InitComp(view);     
        return view;
    }



	private void InitComp(View view) {
		TextView Next=(TextView) view.findViewById(R.id.walkthough_Page1_next);
		// Each click builds a new page-two fragment instead of reusing one, and the cast requires
		// the host activity to be Walkthough.
		Next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Walkthough)getActivity()).SwitchFragment(new Walkthough_page2());	
			}
		});
	}

}
