package com.zenvemex.iyc.util;

import android.view.animation.Interpolator;

/**
 * Linear timing, so the loading spinner turns at a constant speed on every repeat.
 */
public class CustomInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return input;
    }
}
