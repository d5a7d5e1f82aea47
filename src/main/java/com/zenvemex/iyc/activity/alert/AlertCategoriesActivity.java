package com.zenvemex.iyc.activity.alert;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.AlertCategoriesAdapter;
import com.zenvemex.iyc.util.Utils;

/**
 * The jurisdiction's alert categories; a tap on a row subscribes or unsubscribes it at once.
 * changed is static and read by the caller in onActivityResult; each onCreate resets it.
 */
public class AlertCategoriesActivity extends BaseActionBarActivity {
    public static boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_categories);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.alert_categories_title));
        changed = false;
        ((ListView) findViewById(R.id.alertCategoriesListView)).setAdapter(new AlertCategoriesAdapter(this));
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.title:
            case android.R.id.home:
                Utils.finishWithResult(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
