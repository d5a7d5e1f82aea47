/*
 * Lists the news entries of one category, chosen from a toolbar spinner that holds the current
 * jurisdiction's categories, with pull-to-refresh and a refresh menu action. currentCategory is
 * the shared state. A spinner pick, the navigation callback or a result from NewsViewActivity
 * changes it, and reloadCategoryData then recolors the toolbar and status bar and reloads the list
 * from stored entries. updateNews asks NewsService to refresh that category in the background and
 * reloads again on success. Only one update task is kept, so starting a new one cancels the
 * previous one.
 */
package com.zenvemex.iyc.activity.news;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.CategoryNavigationAdapter;
import com.zenvemex.iyc.adapter.NewsListAdapter;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.ConnectivityUtils;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

public class NewsViewListActivity extends BaseActionBarActivity implements ActionBar.OnNavigationListener, SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Must be non-null before reloadCategoryData runs, because its color is parsed there.
	 */
	private NewsCategory currentCategory;
	List<NewsEntry> mEntries;
	List<NewsCategory> categories;
	protected CategoryNavigationAdapter categoryNavigationAdapter;

	private SwipeRefreshLayout swipeRefreshlayout;
	ListView listViewNews;
	/**
	 * The running update task, or null when none is running; the completion handler clears it.
	 */
	AsyncTask<Void, Void, Void> mUpdateNewsAsyncTask;
	Toolbar toolbar;
	Spinner toolbarSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news_view_list);
		swipeRefreshlayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshlayout);
		Utils.setUpSwipeRefreshLayout(swipeRefreshlayout, this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//Supporting spinner into toolbar
		toolbarSpinner = (Spinner) findViewById(R.id.toolbarSpinner);

		toolbar.setNavigationIcon(R.drawable.back_button);

		categories = NewsCategory.getNewsCategoriesWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id(),true);

		categoryNavigationAdapter = new CategoryNavigationAdapter(this, categories);

		toolbarSpinner.setAdapter(categoryNavigationAdapter);		

		// Read before the first reloadCategoryData, which needs it.
		currentCategory = getIntent().getParcelableExtra(NewsViewActivity.CATEGORY);

		// Stored entries are shown at once, then a network update is started for them.
		reloadCategoryData();			

		//Update news
		updateNews();


		toolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				NewsCategory newsCategory = categories.get(position);

				// The equals check skips work when the spinner reports the category already shown,
				// such as the one passed to setSelection below.
				if (!newsCategory.equals(currentCategory))
				{
					currentCategory = newsCategory;

					reloadCategoryData();

					updateNews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing

			}}
				);

		// indexOf returns -1 when the category is not in the list.
		toolbarSpinner.setSelection(categories.indexOf(currentCategory));

	}


	@Override
	public void onRefresh() {
		refreshStarted();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result carrying a category is read as the returned category, whatever its codes.
		if (data == null || data.getParcelableExtra(NewsViewActivity.CATEGORY) == null)
			return;
		// Reloads stored data for the returned category but starts no network update.
		currentCategory = data.getParcelableExtra(NewsViewActivity.CATEGORY);
		reloadCategoryData();	
		toolbarSpinner.setSelection(categories.indexOf(currentCategory));
	}


	public void refreshStarted() {
		// Without a connection, a toast is shown and the refresh indicator is stopped; otherwise
		// the category is updated.
		if(!ConnectivityUtils.haveNetworkConnection(getApplicationContext())){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_loading_entries), Toast.LENGTH_SHORT).show();
			swipeRefreshlayout.setRefreshing(false);
		}
		else{
			updateNews();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_view_list, menu);
		menu.findItem(R.id.action_refresh_news_list).setIcon(R.drawable.ic_action_refresh);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case android.R.id.title:
		case android.R.id.home:
			Utils.finishWithResult(this);
			break;
		// Unlike pull-to-refresh, the menu action starts an update without checking connectivity
		// first.
		case R.id.action_refresh_news_list:
			updateNews();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		NewsCategory newsCategory = categories.get(position);

		if (!newsCategory.equals(currentCategory))
		{
			currentCategory = newsCategory;

			reloadCategoryData();

			updateNews();
		}

		return true;
	}

	public void updateNews() {
		swipeRefreshlayout.setRefreshing(true);

		// cancel(true) may interrupt the previous task's thread; the new task then replaces the
		// reference.
		if (mUpdateNewsAsyncTask != null)
			mUpdateNewsAsyncTask.cancel(true);

		mUpdateNewsAsyncTask = NewsService.updateNewsCategory(currentCategory, new ServiceUtils.CompletionHandler() {
			@Override
			public void call(boolean success) {

				// Runs on success and on failure alike: it stops the indicator, reloads only on
				// success and clears the reference.
				swipeRefreshlayout.setRefreshing(false);
				if (success)
					reloadCategoryData();
				mUpdateNewsAsyncTask = null;

			}
		});
	}

	public void reloadCategoryData() {
		// On API 21 and above, the status bar takes the category color darkened by a factor of
		// 0.12.
		ColorDrawable color = new ColorDrawable(Color.parseColor(currentCategory.getColor()));
		toolbar.setBackgroundDrawable(color);
		toolbar.setTitle(" ");
		if(Build.VERSION.SDK_INT >= 21 ){
			this.getWindow().setStatusBarColor(ApplicationController.darken(Color.parseColor(currentCategory.getColor()), 0.12));
		}
		// reloadListView loads the same entries again before handing them to the adapter.
		mEntries = NewsEntry.getNewsEntryWithCategoryId(currentCategory.getCategory_id());

		reloadListView();
	}

	private void reloadListView() {
		// The list view is set up lazily on the first reload; its adapter is created once and
		// refreshed with new entries after that.
		if (listViewNews == null)
			setUpListView();
		mEntries = NewsEntry.getNewsEntryWithCategoryId(currentCategory.getCategory_id());
		if (listViewNews.getAdapter() == null){
			final NewsListAdapter newsListAdapter = new NewsListAdapter(this,currentCategory,  mEntries, categories);
			listViewNews.setAdapter(newsListAdapter);
		}else 
			((NewsListAdapter)listViewNews.getAdapter()).refresh(mEntries, currentCategory);
	}

	private void setUpListView() {
		listViewNews = (ListView)findViewById(R.id.listViewNewList);
		listViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Opens NewsViewActivity with the category and the tapped position, using request
				// code 0; its result comes back through onActivityResult.
				Intent intent = new Intent (NewsViewListActivity.this,NewsViewActivity.class);
				intent.putExtra(NewsViewActivity.CATEGORY, currentCategory);
				intent.putExtra(NewsViewActivity.ENTRY_POSITION, position);
				startActivityForResult(intent, 0);				
			}
		});

	}
}
