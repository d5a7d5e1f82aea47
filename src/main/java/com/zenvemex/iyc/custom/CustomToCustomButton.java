package com.zenvemex.iyc.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button of the PDF screen that opens the downloaded document again.
 */
public class CustomToCustomButton extends Button {

	public CustomToCustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomToCustomButton(Context context) {
		super(context);
	}
}
