package com.zenvemex.iyc.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Icon button of the home screen and of the custom-button grid. The home layout lets it take
 * focus on touch, so the requests icon can open its panel when focused.
 */
public class HomeButton extends ImageButton {

    public HomeButton(Context context) {
        super(context);
    }

    public HomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
