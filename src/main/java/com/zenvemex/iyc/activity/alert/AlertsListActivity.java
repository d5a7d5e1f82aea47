/*
 * Lists the current jurisdiction's alerts in an expandable list, refreshes them from the server
 * once on create, and opens the pager at the tapped alert. What the list holds depends on
 * currentAlertCategory, where null means the whole jurisdiction. The action-bar navigation, the
 * pager's result and the category editor's result change it. Each change ends in reload, which
 * reads the database again, reapplies the search text and broadcasts that the alerts badge should
 * update.
 */
package com.zenvemex.iyc.activity.alert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.AlertAdapter;
import com.zenvemex.iyc.adapter.AlertCategoryNavigationAdapter;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;
import com.zenvemex.iyc.util.slide.SlideExpandableListAdapter;

import java.util.List;

/**
 * The current jurisdiction's alerts, searchable by title, with the row actions of AlertAdapter.
 * In premium mode the action bar lists the subscribed categories: 0 is all alerts, the last
 * entry opens the category editor.
 */
public class AlertsListActivity extends BaseActionBarActivity implements ActionBar.OnNavigationListener {
    private static final int REQUEST_ALERT_VIEW = 1005;
    /**
     * This is static so that AlertViewNotificationActivity can set it without this screen having
     * run. Here it is copied from the jurisdiction in onCreate.
     */
    public static boolean alertsPremium;
    private AlertAdapter alertAdapter;
    private EditText searchEditText;
    private List<AlertCategory> alertCategories;
    private AlertCategoryNavigationAdapter alertCategoryNavigationAdapter;
    /**
     * Null means all of the jurisdiction's alerts. Otherwise getAlerts returns only this
     * category's alerts.
     */
    private AlertCategory currentAlertCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts_list);
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        alertsPremium = jurisdiction.getModule_alerts_premium();
        // In premium mode the title is blank, because the category list in the action bar takes
        // its place.
        Utils.setToolbarTitleAndFontColor(this, alertsPremium ? "" : getString(R.string.alerts_title));

        final ListView listView = (ListView) findViewById(R.id.alertsListView);
        alertAdapter = new AlertAdapter(this, getAlerts(), listView);
        // The wrapper makes the togglePointsColored view in each row expand or collapse that row's
        // expandable view.
        listView.setAdapter(new SlideExpandableListAdapter(alertAdapter, R.id.togglePointsColored, R.id.expandable));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AlertsListActivity.this, AlertsViewActivity.class);
                intent.putExtra(AlertsViewActivity.PARAM_ALERT_CODE, alertAdapter.getItem(position).getAlert_id());
                // The selected category is passed on in premium mode only. onActivityResult reads
                // a category back under the same key.
                if (alertsPremium)
                    intent.putExtra("com.zenvemex.iyc.intent.alert.category", currentAlertCategory);
                startActivityForResult(intent, REQUEST_ALERT_VIEW);
            }
        });

        searchEditText = (EditText) findViewById(R.id.alertsSearchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every keystroke against the adapter's current list.
                alertAdapter.performFiltering(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ActionBar actionBar = getSupportActionBar();
        // When there is no action bar, no category list is installed and alertCategories stays
        // null.
        if (alertsPremium && actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            alertCategories = jurisdiction.getAlertCategoriesSubscribed();
            alertCategoryNavigationAdapter = new AlertCategoryNavigationAdapter(this, alertCategories);
            // Selecting an entry calls onNavigationItemSelected. Adapter positions are one ahead
            // of alertCategories, because position 0 is all alerts.
            actionBar.setListNavigationCallbacks(alertCategoryNavigationAdapter, this);
        }

        // The list first shows what is already stored, and reload runs once the server call
        // succeeds. A failed call with no error object changes nothing.
        JurisdictionService.loadAlerts(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                if (success)
                    reload();
                else if (error != null)
                    ServicesErrorHandler.globalErrorHandler(error, AlertsListActivity.this);
            }
        });
    }

    private List<Alert> getAlerts() {
        if (currentAlertCategory != null)
            return Alert.getAlertsWithCategory(currentAlertCategory);
        return Alert.getAlertsWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
    }

    /**
     * AlertAdapter.refresh only replaces its full list, so the search is applied again to show it.
     */
    private void reload() {
        alertAdapter.refresh(getAlerts());
        alertAdapter.performFiltering(searchEditText.getText());
        LocalBroadcastManager.getInstance(ApplicationController.getApplication()).sendBroadcast(new Intent("ALERTS_BADGE_SHOULD_UPDATE"));
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Position 0 selects all alerts, and position n selects alertCategories entry n-1. For
        // example, position 3 selects the third subscribed category.
        currentAlertCategory = itemPosition == 0 ? null : alertCategories.get(itemPosition - 1);
        reload();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // changed is static and reset in each onCreate of the editor, so it tells whether the last
        // visit changed subscriptions. In that case the subscribed list is read again and
        // navigation returns to all alerts.
        if (requestCode == AlertCategoryNavigationAdapter.RESULT_ALERT_CATEGORIES && AlertCategoriesActivity.changed) {
            currentAlertCategory = null;
            alertCategoryNavigationAdapter.refresh(ApplicationController.getCurrentJurisdiction().getAlertCategoriesSubscribed());
            getSupportActionBar().setSelectedNavigationItem(0);
        } else if (requestCode == REQUEST_ALERT_VIEW && resultCode == RESULT_OK && data != null) {
            // The pager hands back the category it was showing.
            AlertCategory alertCategory = data.getParcelableExtra("com.zenvemex.iyc.intent.alert.category");
            // indexOf gives -1 for a category not in the list, which selects position 0, all
            // alerts. A match at index i selects position i+1.
            getSupportActionBar().setSelectedNavigationItem(alertCategories.indexOf(alertCategory) + 1);
        }
        // This runs for every request code and result, including a cancelled pager, so the list
        // matches the database after any child screen returns.
        reload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.title:
            case android.R.id.home:
                // Both the title and the home button finish through Utils.finishWithResult, like
                // the category editor's up button.
                Utils.finishWithResult(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
