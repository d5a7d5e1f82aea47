package com.zenvemex.iyc.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Text field with suggestions (the e-mail of the sign-in form); its hint names the field.
 */
public class AutoHintEditText extends AutoCompleteTextView {

	public AutoHintEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoHintEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoHintEditText(Context context) {
		super(context);
	}
}
