/*
 * ViewPager that ignores touches while pagingEnabled is false; setCurrentItem is not overridden
 * and still changes pages.
 */
package com.zenvemex.iyc.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off with setPagingEnabled(false).
 */
public class SwipeableIfNeedViewPager extends ViewPager {
	private boolean pagingEnabled = true;

	public SwipeableIfNeedViewPager(Context context) {
		super(context);
	}

	public SwipeableIfNeedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When paging is off, the short circuit skips super entirely, so the pager neither scrolls
		// nor consumes the touch.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false leaves touches with child views instead of taking them as a swipe.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
