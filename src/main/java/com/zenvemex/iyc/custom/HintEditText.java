package com.zenvemex.iyc.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field of the sign-in and profile forms; its hint names the field.
 */
public class HintEditText extends EditText {

	public HintEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HintEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HintEditText(Context context) {
		super(context);
	}
}
