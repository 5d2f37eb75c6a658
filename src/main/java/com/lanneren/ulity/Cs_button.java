package com.lanneren.ulity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's image button: a plain button whose look comes from the background the screens set
 * (info, cross, toggle on/off, arrows).
 */
public class Cs_button extends Button {

	public Cs_button(Context context) {
		super(context);
	}

	public Cs_button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
