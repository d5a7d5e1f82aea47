package com.zenvemex.iyc.activity.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.ReaderViewPagerTransformer;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

/**
 * Swipes through the entries of one category, in the order of its list, starting at the entry
 * tapped there. Every exit returns the category to NewsViewListActivity.
 */
public class NewsViewActivity extends BaseActionBarActivity {
	public static final String CATEGORY = "com.zenvemex.iyc.intent.category";
	public static final String ENTRY_POSITION = "com.zenvemex.iyc.intent.entry.position";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerts);

		NewsCategory category = getIntent().getParcelableExtra(CATEGORY);
		// Set once here, so back and up both hand the category back.
		setResult(RESULT_OK, new Intent().putExtra(CATEGORY, category));

		Utils.setToolbarTitleAndFontColor(this, category.getName());

		List<NewsEntry> entries = NewsEntry.getNewsEntryWithCategoryId(category.getCategory_id());

		ViewPager viewPager = (ViewPager) findViewById(R.id.swipe_view);
		viewPager.setAdapter(new NewsViewFrontActivity.EntryPagerAdapter(getSupportFragmentManager(), entries) {
			@Override
			public Fragment getItem(int position) {
				// No category badge: it would open this category's list again.
				return NewsViewFragment.newInstance(entries.get(position), false);
			}
		});
		viewPager.setCurrentItem(getIntent().getIntExtra(ENTRY_POSITION, 0));
		viewPager.setPageTransformer(true, new ReaderViewPagerTransformer(
				ReaderViewPagerTransformer.TransformType.ZOOM));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
