/*
 * Pages through the entries returned by NewsEntry.getLastFiveEntries, one NewsViewFragment per
 * page, starting at the index passed in the intent. onCreate loads the list and hands that same
 * list to the adapter. The share action later uses the pager's current position as an index into
 * it to build a send intent. As pages leave, the adapter's destroyItem removes their fragments
 * from the manager.
 */
package com.zenvemex.iyc.activity.news;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.ReaderViewPagerTransformer;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewsViewFrontActivity extends BaseActionBarActivity{
	/**
	 * Intent extra key holding the index of the page to show first.
	 */
	public static final String CURRENT_ENTRY = "com.zenvemex.iyc.intent.current.entry";
	
	private ViewPager mViewPager;
	ActionBar actionBar;

	/**
	 * The same list backs the adapter and getDefaultIntent, so a pager position is also an index
	 * into this list.
	 */
	List<NewsEntry> entries;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_alerts);

		mViewPager = (ViewPager) findViewById(R.id.swipe_view);

		Utils.setToolbarTitleAndFontColor(this, getString(R.string.news_front));

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			// On API 10 and below the action bar is given a white background and a black title
			// through an HTML font tag.
			if(Build.VERSION.SDK_INT <= 10){
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
				actionBar.setTitle(Html.fromHtml("<font color='#000000'>"+getResources().getString(R.string.news_front)+"</font>"));
			}
		}

		entries = NewsEntry.getLastFiveEntries();
		// -1 when the extra is absent.
		int entryIndex = getIntent().getIntExtra(CURRENT_ENTRY, -1);
		EntryPagerAdapter entryAdapter = new EntryPagerAdapter(getSupportFragmentManager(), entries);
		mViewPager.setAdapter(entryAdapter);
		mViewPager.setCurrentItem(entryIndex);
		mViewPager.setPageTransformer(true, new ReaderViewPagerTransformer(
				ReaderViewPagerTransformer.TransformType.ZOOM));
		// With a five-item list, every page lies within four of any other, so no page's fragment
		// is torn down while paging.
		mViewPager.setOffscreenPageLimit(4);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Title and home both finish through Utils.finishWithResult; every case then reaches super
		// after the switch.
		case android.R.id.title:
		case android.R.id.home:
			Utils.finishWithResult(this);
			break;
		case R.id.action_share:
			startActivity(Intent.createChooser(getDefaultIntent(),getString(R.string.news_share_text)));
		break;
		}

		return super.onOptionsItemSelected(item);
	}

	private Intent getDefaultIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("*/*");
		// Starts as a generic share of the current page's entry with its cached image file as the
		// stream. Any exception while building that file URI switches the type to text/plain, and
		// no stream extra is added.
		NewsEntry entry = entries.get(mViewPager.getCurrentItem());
		intent.putExtra(Intent.EXTRA_SUBJECT, entry.getTitle());
		try{
			intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(ImageLoader.getInstance().getDiskCache().get(entry.getImage())));
		}catch (Exception e){
			intent.setType("text/plain");
		}
		// The shared text is the title, a newline, the URL and a fixed trailing string.
		intent.putExtra(Intent.EXTRA_TEXT,entry.getTitle() + "\n" + entry.getUrl() + " Desde MTC: www.city-news.example");
		return intent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_notice_front, menu);       
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each getItem builds a new fragment with the category banner turned on; the state adapter
	 * saves and restores fragment state as pages are destroyed and recreated.
	 */
	public static class EntryPagerAdapter extends
	FragmentStatePagerAdapter {
		List<NewsEntry> entries;

		public EntryPagerAdapter(FragmentManager fm, List<NewsEntry> entries) {
			super(fm);
			this.entries = entries;
		}

		/**
		 * A null list is replaced by an empty one, and notifyDataSetChanged makes the pager ask
		 * for the count again.
		 */
		public void setEntries(ArrayList<NewsEntry> entries) {
			if(entries == null)
				this.entries = new ArrayList<NewsEntry>();
			else
				this.entries = entries;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as zero pages.
			return entries == null ? 0 : entries.size();
		}

		@Override
		public Fragment getItem(int position) {
			return NewsViewFragment.newInstance(entries.get(position), true);
		}

		@Override 
		public void destroyItem(ViewGroup container, int position, Object object) { 
			try { 
				FragmentManager manager = ((Fragment) object).getFragmentManager(); 
				FragmentTransaction trans = manager.beginTransaction(); 
				trans.remove((Fragment) object); 
				trans.commitAllowingStateLoss(); 
			} 
			catch (IllegalStateException e) { 
				e.printStackTrace(); 
			} 
			super.destroyItem(container, position, object);
		} 
	}
}
