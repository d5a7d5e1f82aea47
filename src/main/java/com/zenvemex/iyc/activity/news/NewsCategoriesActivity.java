/*
 * Lets the user choose news categories for the current jurisdiction from a grid, then sends the
 * choice to the news service on exit. onCreate reads the jurisdiction's categories from the local
 * store. If none are stored it downloads them first; if exactly one exists it subscribes it and
 * exits at once; otherwise render binds the list to a NewsCategoriesAdapter. The create button and
 * the toolbar items end through finishWithResult, which queries subscribed categories again and
 * reports RESULT_OK only when at least one is found.
 */
package com.zenvemex.iyc.activity.news;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.NewsCategoriesAdapter;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.ConnectivityUtils;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

public class NewsCategoriesActivity extends BaseActionBarActivity {
	
	private GridView gridView;
	private List<NewsCategory> newsCategoryList;
	/**
	 * Being static, it is shared by every instance and visible to other classes; each onCreate
	 * resets it to false, and nothing in this class sets it true.
	 */
	public static boolean changed;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_news_options));
        
        changed = false;
        
        gridView = (GridView) findViewById(R.id.gridView);

        // Create Button
        final String createKioskButtonColor = ApplicationController.getCurrentJurisdiction().getColor_button();
        // The pressed state below builds "#88" plus the colour without its first character, so
        // "#1A2B3C" becomes "#881A2B3C", the same colour at alpha 0x88. This needs a "#RRGGBB"
        // value.
        final Button createKioskButton = (Button)findViewById(R.id.createKioskButton);
        createKioskButton.setBackgroundColor(Color.parseColor(createKioskButtonColor));
        createKioskButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shakes only on failure; on success checkSelectedCategories has already finished
				// the screen.
				if(!checkSelectedCategories()){
					YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.createKioskButton));
				}
			}
		});
        // Shows the faded colour while pressed and restores it on up, move or cancel; returning
        // false lets the click listener still run.
        createKioskButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View createKioskButton, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					createKioskButton.setBackgroundColor(Color.parseColor("#88" + createKioskButtonColor.substring(1)));
		            break;
		        case MotionEvent.ACTION_UP:
		        	createKioskButton.setBackgroundColor(Color.parseColor(createKioskButtonColor));
		            break;
				case MotionEvent.ACTION_MOVE:
					createKioskButton.setBackgroundColor(Color.parseColor(createKioskButtonColor));
					break;
				case MotionEvent.ACTION_CANCEL:
					createKioskButton.setBackgroundColor(Color.parseColor(createKioskButtonColor));
					break;
				default:
					// Do nothing
					break;
				}
				return false;
			}
        });
        
        // Called with false here, and with true where the code checks for chosen categories.
        newsCategoryList = NewsCategory.getNewsCategoriesWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), false);
        if(newsCategoryList==null || newsCategoryList.size()==0) {
        	// Download categories from jurisdiction
		    JurisdictionService.loadNewsCategories(new ServiceUtils.CompletionHandlerWithError() {
				@Override
				public void call(boolean success, GsonOpen010Error error) {
					// On failure with an error object, the global handler deals with it; on
					// failure without one, the grid stays empty and no message is shown.
					if(success)
					{
						newsCategoryList = NewsCategory.getNewsCategoriesWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), false);
						// As in the stored case, a single category is subscribed automatically and
						// the screen closes without showing the grid.
						if(newsCategoryList.size()==1) {
							newsCategoryList.get(0).setSubscribed(true);
							finishWithResult();
						}
						else render();
					}
					else if(null != error){
						ServicesErrorHandler.globalErrorHandler(error, NewsCategoriesActivity.this);
					}
				}
		    });
         }
        else if(newsCategoryList.size()==1) {
        	// finishWithResult then queries the subscribed categories again to pick the result.
        	newsCategoryList.get(0).setSubscribed(true);
        	finishWithResult();
        }
        else{
            render();
        }
	}
	
	/**
	 * Builds a fresh adapter on every call; it runs either straight from onCreate or from the
	 * download callback.
	 */
	private void render()
	{
		// Pass results to the adapter
        NewsCategoriesAdapter adapter = new NewsCategoriesAdapter(this, newsCategoryList);
        // Binds the Adapter to the GridView
        gridView.setAdapter(adapter);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unlike the help screens, this defers to the base class for the menu.
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Title and home finish through finishWithResult, yet every item, these two included,
        // still reaches the base class, whose answer is returned.
        switch (item.getItemId()) {
        case android.R.id.title:
        	finishWithResult();
			break;
        case android.R.id.home:
        	finishWithResult();
			break;
		default:
			break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns true only after the screen has been finished; false means a toast was shown and the
     * screen stays open.
     */
    private boolean checkSelectedCategories()
    {
    	boolean value;
    	List<NewsCategory> newsCategoriesSelected = NewsCategory.getNewsCategoriesWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), true);
        if(newsCategoriesSelected.size()>0) {
	    	finishWithResult();
	    	value = true;
        }
		else
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_category_error), Toast.LENGTH_SHORT).show();
			value = false;
		}
        return value;
    }
    
    private void finishWithResult()
    {
    	// Reads the store again rather than newsCategoryList, so the result reflects the
    	// subscriptions stored at the moment of exit.
    	List<NewsCategory> newsCategoriesSelected = NewsCategory.getNewsCategoriesWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), true);
    	if(newsCategoriesSelected.size()>0)
    	{
	    	setResult(RESULT_OK);
			// The activity finishes right after starting this request without waiting. The
			// callback only shows a toast on failure: a loading error when a network exists, or a
			// connection notice when it does not. Using the application context lets the toast
			// appear after this screen is gone.
			NewsService.updateNewsCategoriesForCurrentJurisdiction(false, new ServiceUtils.CompletionHandlerWithError() {
				@Override
				public void call(boolean success, GsonOpen010Error error) {
					if(!success)
					{
						if(ConnectivityUtils.haveNetworkConnection(getApplicationContext()))
						{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_loading_entries), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_needed), Toast.LENGTH_SHORT).show();
						}
						
					}
				}
			});
	    	finish();
    	}
    	else
    	{
    		// With nothing subscribed, a toolbar exit also ends here with RESULT_CANCELED.
    		setResult(RESULT_CANCELED);
			finish();
    	}
    }
    
    @Override
    public void onBackPressed() {
    	// No result is set and finishWithResult is not called here, so back press sends no
    	// category update from this class.
    	super.onBackPressed();
    }
}
