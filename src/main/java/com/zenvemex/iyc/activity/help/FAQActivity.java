/*
 * Shows a help screen of question-and-answer pairs taken from string resources, in a list whose
 * rows expand. onCreate builds the pairs through getAdapter, wraps a FAQAdapter in a
 * SlideExpandableListAdapter and binds it to the ListView. Back press returns RESULT_CANCELED with
 * a zoom-out exit animation, while the toolbar title or home item returns RESULT_OK.
 */
package com.zenvemex.iyc.activity.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.FAQAdapter;
import com.zenvemex.iyc.model.gson.FAQInfo;
import com.zenvemex.iyc.util.Utils;
import com.zenvemex.iyc.util.slide.SlideExpandableListAdapter;

import java.util.ArrayList;

public class FAQActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_faq);
		 
		Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_faq));
                
		ListView list = (ListView) findViewById(R.id.listViewFaq);
 
		// The two ids name the row views that the slide wrapper uses as the tap target (toggle)
		// and as the part it shows or hides (expandable).
		list.setAdapter(new SlideExpandableListAdapter(
				new FAQAdapter(this, this.getAdapter()),
				R.id.toggle,
				R.id.expandable
			)
		);
		

	}
	
	/**
	 * 
	 * Generate the adapter array
	 */
	private ArrayList<FAQInfo> getAdapter()
	{
		// Entries keep resource order, so question 1 appears first in the list.
		ArrayList<FAQInfo> faq = new ArrayList<FAQInfo>();

		faq.add(new FAQInfo(this.getString(R.string.faq_q_1), this.getString(R.string.faq_r_1)));
		faq.add(new FAQInfo(this.getString(R.string.faq_q_2), this.getString(R.string.faq_r_2)));
		faq.add(new FAQInfo(this.getString(R.string.faq_q_3), this.getString(R.string.faq_r_3)));
		faq.add(new FAQInfo(this.getString(R.string.faq_q_4), this.getString(R.string.faq_r_4)));
		faq.add(new FAQInfo(this.getString(R.string.faq_q_5), this.getString(R.string.faq_r_5)));
		faq.add(new FAQInfo(this.getString(R.string.faq_q_6), this.getString(R.string.faq_r_6)));
		faq.add(new FAQInfo(this.getString(R.string.faq_q_7), this.getString(R.string.faq_r_7)));
		faq.add(new FAQInfo(this.getString(R.string.faq_q_8), this.getString(R.string.faq_r_8)));
		faq.add(new FAQInfo(this.getString(R.string.faq_q_9), this.getString(R.string.faq_r_9)));
		faq.add(new FAQInfo(this.getString(R.string.faq_q_10), this.getString(R.string.faq_r_10)));
		// The first ten pairs are always added, but the eleventh only when its question resource
		// is non-empty, so the list holds ten or eleven entries.
		if(!TextUtils.isEmpty(this.getString(R.string.faq_q_11)))
			faq.add(new FAQInfo(this.getString(R.string.faq_q_11), this.getString(R.string.faq_r_11)));

		return faq;
	}

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        // This is called after finish: 0 gives the screen being returned to no enter animation,
        // and R.anim.zoom_out animates this one away.
        overridePendingTransition(0, R.anim.zoom_out);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the only items handled below are the home
        // and title ids.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        // Title and home both finish with RESULT_OK, unlike back press, and any other item goes to
        // the base class, whose answer is returned.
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
