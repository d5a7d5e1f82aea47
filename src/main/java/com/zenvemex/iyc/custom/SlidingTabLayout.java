/*
 * Fills a horizontal scroll view with one TextView tab for each page of a ViewPager's adapter,
 * titled by getPageTitle. Tapping a tab sets the pager's current item. The page-change listener
 * then calls selectTab, which recolours every tab and scrolls to the selected one. setViewPager
 * needs the pager to have its adapter already, because getCount is called on it without a null
 * check.
 */
package com.zenvemex.iyc.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs for a ViewPager: one tab per page, titled by the adapter's page titles. A tap
 * opens the page, and the current page's tab is shown selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final LinearLayout tabStrip;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the strip to at least the scroll view's width, so the weighted tabs fill the
		// whole row.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		// Drops the tabs of any earlier pager; passing null leaves the strip empty.
		tabStrip.removeAllViews();
		if (viewPager == null)
			return;
		PagerAdapter adapter = viewPager.getAdapter();
		// Converts 12 dp to pixels for this screen, for example 24 px at density 2.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingTabLayout.this.viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives each tab an equal share of the strip; three tabs each
			// get a third.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Marks the current page right away, because onPageSelected fires only on later page
		// changes.
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			TextView tab = (TextView) tabStrip.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? Color.BLACK : Color.GRAY);
			tab.setBackgroundColor(i == position ? Color.LTGRAY : Color.TRANSPARENT);
		}
		// getChildAt returns null for a position outside the tabs, such as -1, and then no scroll
		// happens.
		View selected = tabStrip.getChildAt(position);
		if (selected != null)
			smoothScrollTo(selected.getLeft(), 0);
	}
}
