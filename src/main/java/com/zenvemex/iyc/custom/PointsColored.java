/*
 * Image view that shows the points drawable tinted through an SRC_ATOP colour filter. Each
 * constructor calls setDrawable, which reads the colour from the application controller, or uses
 * the green resource if that lookup throws. It then installs a state-list drawable whose state
 * callback calls setHighlighted. Pressed, focused, long-pressable or hovered states pick
 * focus_button; any other state picks color_button.
 */
package com.zenvemex.iyc.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;

public class PointsColored extends ImageView {
	private int color_button;
	private int focus_button;

	public PointsColored(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDrawable();
	}

	public PointsColored(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDrawable();
	}

	public PointsColored(Context context) {
		super(context);
		setDrawable();
	}

	public void setHighlighted(boolean highlighted) {
		if (highlighted)

			setColorFilter(focus_button, PorterDuff.Mode.SRC_ATOP);
		else
			setColorFilter(color_button, PorterDuff.Mode.SRC_ATOP);
	}

	private void setDrawable() {
		try {
			color_button = ApplicationController.getApplication()
					.getButtonColor();
			focus_button = color_button;
		} catch (Exception e) {
			color_button = getResources().getColor(R.color.green);
			focus_button = getResources().getColor(R.color.green);
		}
		// The anonymous subclass turns each drawable state change into a setHighlighted call on
		// this view, then runs the default handling.
		StateListDrawable selector = new StateListDrawable() {
			@Override
			protected boolean onStateChange(int[] states) {
				boolean highlighted = false;

				for (int state : states)

					if (state == android.R.attr.state_pressed
							|| state == android.R.attr.state_focused
							|| state == android.R.attr.state_long_pressable
							|| state == android.R.attr.state_hovered)
						highlighted = true;

				setHighlighted(highlighted);
				return super.onStateChange(states);
			}
		};

		Drawable d = getResources().getDrawable(R.drawable.ic_points);
		// An empty state set matches every state, so the one drawable is shown whatever the state.
		selector.addState(new int[] {}, d);
		setImageDrawable(selector.mutate());

	}
}
