/*
 * Runs a swipeable tutorial of up to five pages, each a HowFragment built from a title, a text, an
 * image and a layout type, with a circle indicator and a skip button. onCreate reads the page
 * count from the default data and caps it at five; the offscreen limit and HowAdapter.getCount
 * both use that count. Touch events always reach the views first, and they reach a
 * SimpleGestureFilter only while the last page shows, so a left swipe there ends the tutorial with
 * RESULT_OK. The skipMustShowFirstLogin extra decides whether leaving by skip, back or that swipe
 * first starts FirstLoginActivity.
 */
package com.zenvemex.iyc.activity.help;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.FirstLoginActivity;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.custom.ReaderViewPagerTransformer;
import com.zenvemex.iyc.fragment.HowFragment;
import com.zenvemex.iyc.util.SimpleGestureFilter;
import com.viewpagerindicator.CirclePageIndicator;

public class HowActivity extends BaseFragmentActivity implements SimpleGestureFilter.SimpleGestureListener {

	//Client settings fields
	private boolean skipMustShowFirstLogin;

	// Types of fragments
	private int TYPE_IMAGE_TEXT = 1;
	/**
	 * Together with TYPE_IMAGE_TEXT above, these are the layout types passed to
	 * HowFragment.newInstance: page 0 uses the four-image type, page 1 the three-image type, and
	 * pages 2 to 4 plain image and text.
	 */
	private int TYPE_IMAGE_TEXT_FOUR_IMAGE = 2;
	private int TYPE_IMAGE_TEXT_THREE_IMAGE = 3;
	/**
	 * finishOnLastPosition and dispatchTouchEvent read the current page from this pager.
	 */
	private ViewPager pager;

	// Screen count
	private int count;

	/**
	 * Fed only from dispatchTouchEvent; it reports swipes back to onSwipe.
	 */
	private SimpleGestureFilter detector;

	/**
	 * As a FragmentStatePagerAdapter it may drop pages and rebuild them through getItem, so each
	 * call must be able to create its fragment again from resources alone.
	 */
	public class HowAdapter extends FragmentStatePagerAdapter {

		HowAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// This reads the outer count field on every call, so the page total is whatever
			// onCreate stored.
			return count;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Fragments exist for positions 0 to 4, which onCreate caps count to.
			Fragment fragment = null;

			switch (position) {
			case 0:
				fragment = HowFragment.newInstance(getString(R.string.how_title_1), getString(R.string.how_spam_1), R.drawable.ic_how_1, TYPE_IMAGE_TEXT_FOUR_IMAGE);
				break;
			case 1:
				fragment = HowFragment.newInstance(getString(R.string.how_title_2), getString(R.string.how_spam_2), R.drawable.ic_how_2, TYPE_IMAGE_TEXT_THREE_IMAGE);
				break;
			case 2:
				fragment = HowFragment.newInstance(getString(R.string.how_title_3), getString(R.string.how_spam_3), R.drawable.ic_how_3, TYPE_IMAGE_TEXT);
				break;
			case 3:
				fragment = HowFragment.newInstance(getString(R.string.how_title_4), getString(R.string.how_spam_4), R.drawable.ic_how_4, TYPE_IMAGE_TEXT);
				break;
			case 4:
				fragment = HowFragment.newInstance(getString(R.string.how_title_5), getString(R.string.how_spam_5), R.drawable.ic_how_5, TYPE_IMAGE_TEXT);
				break;
			}

			return fragment;
		}
	}

	/* (non-Javadoc)
	 * @see com.zenvemex.iyc.util.SimpleGestureFilter.SimpleGestureListener#onSwipe(int)
	 */
	@Override
	public void onSwipe(int direction) {
		// Only a left swipe does anything; every other direction is ignored.
		switch (direction) {case SimpleGestureFilter.SWIPE_LEFT:finishOnLastPosition();break;default:}
	}

	private void finishOnLastPosition() {
		// Acts only on the last index: with count 5 that is page 4, and a left swipe on any
		// earlier page does nothing here.
		if(pager.getCurrentItem() == count - 1) {
			setResult(RESULT_OK);
			// The result is set first because both exits end in finish, which delivers the result
			// set last.
			if(skipMustShowFirstLogin)
				this.onBackPressed();
			else
				finish();
		}
	}

	/* (non-Javadoc)
	 * @see com.zenvemex.iyc.util.SimpleGestureFilter.SimpleGestureListener#onDoubleTap()
	 */
	@Override
	public void onDoubleTap() {
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me){

		// super runs first so the pager still turns pages. On the last page there is no next page
		// to swipe to, so the same motion goes to the detector and closes the tutorial.
		boolean result = super.dispatchTouchEvent(me);
		if(pager.getCurrentItem() == count-1)
			detector.onTouchEvent(me);
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must be read before the pager is set up, because both the offscreen limit and
		// HowAdapter.getCount use it.
		// The adapter has five pages, so a larger tutorial_count is capped.
		count = Math.min(ApplicationController.getDefaultData().getTutorial_count(), 5);

		// A swipe counts only if its distance lies between 100 and 450 and its velocity is at
		// least 10, in the units SimpleGestureFilter measures.
		detector = new SimpleGestureFilter(this,this);
		detector.setSwipeMinVelocity(10);
		detector.setSwipeMinDistance(100);
		detector.setSwipeMaxDistance(450);

		setContentView(R.layout.activity_how);

		pager = (ViewPager)findViewById(R.id.content_pager);

		final Button skipButton = (Button)findViewById(R.id.how_skipButton);
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Turns the label black on press and grey again on move, up or cancel; returning false
		// lets the click listener still fire.
		skipButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				switch(action){
				case MotionEvent.ACTION_DOWN:
					skipButton.setTextColor(Color.parseColor("#000000"));
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					skipButton.setTextColor(Color.parseColor("#999999"));
					break;
				default:

				}
				return false;
			}
		});

		pager.setPageTransformer(true, new ReaderViewPagerTransformer(ReaderViewPagerTransformer.TransformType.ZOOM));

		// With the limit at count, every page stays alive beside the current one: with five pages,
		// the limit 5 covers all four neighbours.
		pager.setOffscreenPageLimit(count);
		HowAdapter adapter = new HowAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		CirclePageIndicator circlePageIndicator =(CirclePageIndicator)findViewById(R.id.indicator);
		circlePageIndicator.setViewPager(pager);

		// If the extra is absent it defaults to false, and then every exit just finishes.
		skipMustShowFirstLogin = getIntent().getBooleanExtra("skipMustShowFirstLogin", false);

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Nothing sets a result here, so skip or back leaves the activity's default
		// RESULT_CANCELED, and only the last-page swipe reports RESULT_OK.
		if(skipMustShowFirstLogin) {
			final Intent firstLoginActivityIntent = new Intent(this, FirstLoginActivity.class);
			startActivity(firstLoginActivityIntent);
		}
		finish();
	}
}
