/*
 * Subclass of the hdodenhof CircleImageView that only forwards the three view constructors, so
 * layouts can use this class in its place.
 */
package com.zenvemex.iyc.custom;

import android.content.Context;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Image view drawn inside a circle (thumbnails and service icons).
 */
public class CircledImageView extends CircleImageView {

	public CircledImageView(Context context) {
		super(context);
	}

	public CircledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircledImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
