/*
 * Shows a fixed privacy screen from its layout under a toolbar title. Back press returns
 * RESULT_CANCELED with a zoom-out exit animation, while the toolbar title or home item returns
 * RESULT_OK and other items go to the base class.
 */
package com.zenvemex.iyc.activity.help;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.util.Utils;

public class PrivacityActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privacy);
		
		Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_privacity));

	}

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, R.anim.zoom_out);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        // A toolbar exit reports RESULT_OK while back press reports RESULT_CANCELED, so the
        // caller's result shows which way the screen was left.
        switch (item.getItemId()) {
        case android.R.id.title:
        	setResult(RESULT_OK);
            finish();
			break;
        case android.R.id.home:
        	setResult(RESULT_OK);
            finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

}
