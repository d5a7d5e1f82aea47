/*
 * Shows one CSV data set, named by a "csv:" URL in the launching intent, as two swipeable pages: a
 * list and a map. onCreate checks the intent extras and binds the views. onPostCreate loads the
 * rows on a background task unless the CSV already holds them, and checkInitView then either
 * reports that there is no data or builds the pager through initView. The active and
 * loadedWhileStopped flags let a load that ends while the screen is stopped be shown on the next
 * onStart. Both pages get the same CSV object, whose csvs list the load fills in.
 */
package com.zenvemex.iyc.activity.csv;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.csv.CSV;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;
import com.viewpagerindicator.UnderlinePageIndicator;

public class CSVListActivity extends BaseActionBarActivity{

	String 			url;

	LoadingDialog 	dialog;

	public static final String INTENT_URL 		= "url";
	public static final String INTENT_TITLE 	= "title";
	
	/**
	 * Shared with both pages. Its csvs list is null or empty until the load fills it, and
	 * checkInitView treats both cases as no data.
	 */
	public CSV 		csv;

	TextView listTabTextView, mapTabTextView;

    public ViewPager pager;
    UnderlinePageIndicator indicator;

    
    /**
     * This instance's own flag. It is true only between onStart and onStop, and it gates any view
     * work after the data load.
     */
    private boolean active = false;

    /** Set when the load finished while the screen was stopped; onStart then shows its result. */
    private boolean loadedWhileStopped = false;
    
	@Override
    public void onStart() {
        super.onStart();
        active = true;
        if(loadedWhileStopped){
            loadedWhileStopped = false;
            checkInitView();
        }
    }
	
	@Override
    public void onStop() {
        super.onStop();
        active = false;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean superCall 	= true;

		switch (item.getItemId()){

		// Both the title and the home item close the screen and return true; every other item goes
		// to the base class.
		case android.R.id.title:

			finish();

			break;

		case android.R.id.home:

			finish();

			break;

		default:

			superCall 	= super.onOptionsItemSelected(item);

			break;
		}

		return superCall;
	}

	@Override
	protected void onDestroy() {
		// The loading dialog goes with the screen, so a load that ends later finds it closed.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			// A missing extras bundle, or a missing url extra reaching contains below, throws
			// NullPointerException, which the catch turns into finish().
			url					= getIntent().getExtras().getString(INTENT_URL);

			String title		= getIntent().getExtras().getString(INTENT_TITLE);

			// Example: a url without the text "csv:" closes the screen, and so does a valid url
			// that comes with no title.
			if(!url.contains("csv:") || title == null){
				
				this.finish();
				
				return;
			}
			
			getSupportActionBar().setTitle(title);

		} catch (NullPointerException e) {
			
			this.finish();
			
			return;
		}

		// The CSV is built from the url before the layout, so every later step can read it.
		csv					= new CSV(url);

		setContentView(R.layout.activity_csv_list);

		pager 				= (ViewPager) findViewById(R.id.content_pager_issues);
		indicator 			= (UnderlinePageIndicator) findViewById(R.id.indicator_issues);
		listTabTextView			= (TextView) findViewById(R.id.textView_7);
		mapTabTextView			= (TextView) findViewById(R.id.textView_8);

		//Process dialog
		dialog				= new LoadingDialog(CSVListActivity.this);
		// Being cancelable, back closes the dialog while the load keeps running, and checkInitView
		// still handles its result.
		dialog.setCancelable(true);
	}
	
	/**
	 * Saves no page state: every new screen loads its CSV again and builds its pages then, while
	 * pages that the system restored would hold no CSV.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// onStart runs before onPostCreate, so active is normally set here; if it is not, no load
		// starts from this call.
		if(!active){
			return;
		}
		
		//When obtaining the data from network
		if(csv.csvs == null || csv.csvs.size() == 0){
		
			// onPreExecute and onPostExecute run on the main thread, so the dialog and the views
			// are touched only there, while loadCSVs runs off it.
			new AsyncTask<Void,Void,Void>(){

				@Override
				protected void onPreExecute(){
					dialog.showWithMessage(getString(R.string.wait));
					super.onPreExecute();
				};

				@Override
				protected Void doInBackground(Void... params) {

					// The result goes straight into the shared CSV, which both pages read once
					// initView builds them.
					csv.csvs	= ApplicationController.getApplication().loadCSVs(csv);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) 
				{
					super.onPostExecute(result);

					checkInitView();
				}

			}.execute();
		}else{
		//When obtaining from cache
					
					checkInitView();
		}
	}

	private void dismissDialog(){

		// isFinishing skips the dismiss once the screen is closing, since onDestroy dismisses the
		// dialog in that case.
		if(!isFinishing() && dialog.isShowing()){

			dialog.dismiss();    
		}
	}
	
	void initView(){
		
		if(csv == null){
			return;
		}

	    // Page 0 is the list and page 1 the map, as CSVPagerAdapter.getItem decides.
	    CSVPagerAdapter pagerAdapter = new CSVPagerAdapter(getSupportFragmentManager(),csv);
	    pager.setAdapter(pagerAdapter);
	    pager.setAlwaysDrawnWithCacheEnabled(false);
	    pager.setWillNotCacheDrawing(true);

	    mapTabTextView.setOnClickListener(new View.OnClickListener() {
								
			@Override
			public void onClick(View v) {
			    // Page 1 is the map in CSVPagerAdapter.
			    indicator.setCurrentItem(1);
				
			}
		});
	    
	    listTabTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				indicator.setCurrentItem(0);

				
			}
		});

	    indicator.setSelectedColor(getResources().getColor(R.color.black));
	    indicator.setBackgroundColor(getResources().getColor(R.color.grey));
	    

	    indicator.setFadeDelay(1000000);
	    indicator.setFadeLength(1000000);
	    // The indicator is bound to the pager here. The page listener set next recolours the two
	    // tab labels: black for the selected page, grey for the other.
	    indicator.setViewPager(pager);
	    indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				if(position == 0){
				    listTabTextView.setTextColor(getResources().getColor(R.color.black));
				    mapTabTextView.setTextColor(getResources().getColor(R.color.grey));
				}else if(position == 1){
					listTabTextView.setTextColor(getResources().getColor(R.color.grey));
				    mapTabTextView.setTextColor(getResources().getColor(R.color.black));
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
	    // The screen opens on the map page.
	    indicator.setCurrentItem(1);
	}
	
	private void checkInitView(){

		// The dialog is closed before the active check, so it does not stay up over a stopped
		// screen until onStart.
		dismissDialog();
		
		// The load may finish after onStop. In that case it is shown when the screen starts again.
		if(!active){
			
			loadedWhileStopped = true;
			return;
		}
		
		// A null CSV or a null or empty row list shows a message whose button closes the screen;
		// otherwise the pages are built.
		if(csv == null || csv.csvs == null || csv.csvs.size() == 0){

			Utils.toast(CSVListActivity.this, getString(R.string.error_no_data_in_csv), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			
					CSVListActivity.this.finish();
					
				}
			}).show();
			
		}else{
			//everything is fine
			
			initView();
		}
	}
	
	
/**
 * Builds two pages on the same CSV: position 0 the list, position 1 the map. getCount limits
 * positions to those two, so the null branch is not reached.
 */
class CSVPagerAdapter extends FragmentPagerAdapter {

	public final CSV csv;

	CSVPagerAdapter(FragmentManager fm, CSV csv) {
		super(fm);
		
		this.csv	= csv;
	}
	
	   @Override
	   public Object instantiateItem(ViewGroup container, int position) {
	       return super.instantiateItem(container, position);
	   }

	@Override
	public int getCount() {
		return 2;
	}



	@Override
	public Fragment getItem(int position) {
		
	    return position == 0 ? CSVListFragment.newInstance(csv) : position == 1 ? CSVMapFragment.newInstance(csv) : null;
	}
}	
}
