/*
 * Shows the current jurisdiction's alerts one per page in a swipeable pager, with an underline
 * indicator and, outside premium mode, an "n of total" toolbar counter. onCreate loads the alerts,
 * takes a last known location, builds an AlertPagerAdapter and opens on the alert named by the
 * intent extra, marking it seen. In premium mode the action bar lists subscribed categories, and
 * picking one calls reloadCategoryData, which rebuilds the list and the adapter. Deleting hides
 * the current alert, removes it from the list and rebuilds the adapter. The static
 * mustDeleteAlertFragment flag makes getItemPosition answer POSITION_NONE once, so the pager drops
 * a stale page.
 */
package com.zenvemex.iyc.activity.alert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.AlertCategoryNavigationAdapter;
import com.zenvemex.iyc.custom.SwipeableIfNeedViewPager;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.util.Utils;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.List;

public class AlertsViewActivity extends BaseActionBarActivity implements ActionBar.OnNavigationListener {
    public static final String PARAM_ALERT_CODE = "com.zenvemex.iyc.alert_code";
    /**
     * Static and mutable; onCreate sets it back to true every time the activity is created.
     */
    public static Boolean PARAM_SHOW_LIST_BUTTON = true;
    /**
     * Set by deleteAlert and cleared by the first getItemPosition call that reads it, so each
     * deletion yields a single POSITION_NONE answer; being static, it is shared by every instance.
     */
    private static boolean mustDeleteAlertFragment;
    ActionBar actionBar;
    private AlertCategory currentAlertCategory;
    /**
     * Zero-based index of the shown page, kept by onPageSelected and reset to 0 when a different
     * category is chosen; deleteAlert and reloadCategoryData read it.
     */
    private int currentAlertPosition;
    private List<AlertCategory> alertCategories;
    private AlertPagerAdapter mAdapter;
    private List<Alert> alerts;
    private SwipeableIfNeedViewPager swipeView;
    /**
     * One-based page number for the toolbar counter, e.g. page index 2 shows as 3.
     */
    private int positionShow;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alerts);

        swipeView = (SwipeableIfNeedViewPager) findViewById(R.id.swipe_view);
        PARAM_SHOW_LIST_BUTTON = true;
        swipeView.setPagingEnabled(true);
        // Starts with every alert of the jurisdiction; in premium mode reloadCategoryData may
        // later replace this list with one category's alerts.
        alerts = Alert.getAlertsWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id());

        if (AlertsListActivity.alertsPremium) {
            Utils.setToolbarTitleAndFontColor(this, "");
            actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                actionBar.setDisplayUseLogoEnabled(true);
                alertCategories = ApplicationController.getCurrentJurisdiction().getAlertCategoriesSubscribed();
                AlertCategoryNavigationAdapter alertCategoryNavigationAdapter = new AlertCategoryNavigationAdapter(this, alertCategories);
                // This activity is the callback, so onNavigationItemSelected receives the chosen
                // row, where row 0 stands for all alerts.
                actionBar.setListNavigationCallbacks(alertCategoryNavigationAdapter, this);
            }
            currentAlertCategory = getIntent().getParcelableExtra("com.zenvemex.iyc.intent.alert.category");
        }

        // Emptiness is judged by the jurisdiction's own alert list; when it is empty the empty
        // view is shown and the pager gets no adapter.
        if (ApplicationController.getCurrentJurisdiction().getAlerts().size() != 0) {
            Location location = null;
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(false);
            // Takes the first provider that has a non-null last known location; without location
            // permission every provider is skipped and location stays null, which the adapter
            // hands on to each fragment. A SecurityException is logged and the next provider is
            // tried.
            for (String provider : providers) {
                try {
                    if (!Utils.isLocationPermissionEnabled(this)) {
                        continue;
                    }
                    location = lm.getLastKnownLocation(provider);
                    if (location == null) {
                        continue;
                    }
                    break;
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            mAdapter = new AlertPagerAdapter(getSupportFragmentManager(), alerts, location);

            int position = 0, position_to_start = 0;
            String alert_code = getIntent().getStringExtra(PARAM_ALERT_CODE);
            // Scans the whole list, so if several alerts match the last one wins; with no match or
            // a null code the pager starts at 0. Example: a code matching the third alert gives
            // position_to_start 2 and positionShow 3.
            for (Alert alert : alerts) {
                if (alert.getAlert_id().equals(alert_code)) {
                    position_to_start = position;
                    if (alert.isSeen() == false)
                        alert.setSeen(true);
                }
                position++;
            }
            this.positionShow = position_to_start + 1;
            //Set the start end counter only if the version is not premium
            if (!AlertsListActivity.alertsPremium)
                Utils.setToolbarTitleAndFontColor(this, getString(R.string.alert_start_end_title, this.positionShow, alerts.size()));
            UnderlinePageIndicator underlinePageIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
            // Keeps up to three pages on each side of the current one alive in the pager.
            swipeView.setOffscreenPageLimit(3);
            swipeView.setAdapter(mAdapter);
            String jurisdictionColor = ApplicationController.getCurrentJurisdiction().getColor_button();
            // Color.parseColor throws IllegalArgumentException if the jurisdiction colour string
            // cannot be parsed.
            underlinePageIndicator.setSelectedColor(Color.parseColor(jurisdictionColor));
            underlinePageIndicator.setFades(false);
            underlinePageIndicator.setViewPager(swipeView);
            // The listener goes on the indicator, which setViewPager above has attached to the
            // pager.
            underlinePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    positionShow = position + 1;
                    currentAlertPosition = position;
                    if (!AlertsListActivity.alertsPremium)
                        Utils.setToolbarTitleAndFontColor(AlertsViewActivity.this, getString(R.string.alert_start_end_title, positionShow, alerts.size()));

                    // A position equal to the list size closes the activity; any other position
                    // marks that alert as seen.
                    if (alerts.size() != position) {
                        Alert alert = alerts.get(position);
                        if (alert.isSeen() == false) {
                            alert.setSeen(true);
                        }
                    } else {
                        finish();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Must follow setAdapter, or the pager would have no pages to move to.
            swipeView.setCurrentItem(position_to_start);
        } else {
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Row 0 means all alerts; a later row maps to alertCategories at its index minus one, e.g.
        // row 2 gives alertCategories.get(1). Picking the current category again does nothing,
        // while picking all alerts always reloads and keeps currentAlertPosition.
        if (itemPosition != 0) {
            AlertCategory alertCategory = alertCategories.get(itemPosition - 1);
            if (!alertCategory.equals(currentAlertCategory)) {
                currentAlertCategory = alertCategory;
                currentAlertPosition = 0;
                reloadCategoryData(false);
            }
        } else {
            currentAlertCategory = null;
            reloadCategoryData(true);
        }
        return true;
    }

    /**
     * Swaps the alert list, finds a location again in the same way as onCreate and builds a fresh
     * adapter, so all pages are recreated from the new list.
     */
    public void reloadCategoryData(boolean allAlerts) {
        if (!allAlerts) {
            alerts = Alert.getAlertsWithCategory(currentAlertCategory);
        } else {
            alerts = Alert.getAlertsWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
        }

        Location location = null;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(false);
        for (String provider : providers) {
            try {
                if (Utils.isLocationPermissionEnabled(this)) {
                    location = lm.getLastKnownLocation(provider);
                }
                if (location == null) {
                    continue;
                }
                break;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        swipeView.setOffscreenPageLimit(3);
        mAdapter = new AlertPagerAdapter(getSupportFragmentManager(), alerts, location);
        swipeView.setAdapter(mAdapter);
        swipeView.setCurrentItem(currentAlertPosition);

        // The second move, without smooth scrolling, is made only when the saved index is not -1
        // and lies inside the new list.
        if (currentAlertPosition != -1 && currentAlertPosition < alerts.size()) {
            swipeView.setCurrentItem(currentAlertPosition, false);
        }
    }

    /**
     * Hides the alert at currentAlertPosition and removes it from the in-memory list. If the
     * position equals the list size, the first alert is taken instead and the position becomes 1.
     * Example: with 3 alerts at position 1, the second alert goes, the list holds 2, and the
     * rebuilt pager opens at index 1, which now holds the old third alert.
     */
    private void deleteAlert() {
        // Must be set before the adapter is told of the change so that getItemPosition answers
        // POSITION_NONE.
        mustDeleteAlertFragment = true;

        Alert alert;

        if (alerts.size() != currentAlertPosition) {
            alert = alerts.get(currentAlertPosition);
        } else {
            alert = alerts.get(0);
            currentAlertPosition = 1;
        }
        alert.setHidden(true);
        alerts.remove(alert);

        Location location = null;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(false);
        for (String provider : providers) {
            try {
                if (Utils.isLocationPermissionEnabled(this)) {
                    location = lm.getLastKnownLocation(provider);
                }
                if (location == null) {
                    continue;
                }
                break;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // Notifying the old adapter makes the pager ask getItemPosition about its pages, which
        // consumes the flag set above before the new adapter replaces it.
        mAdapter.notifyDataSetChanged();
        mAdapter = new AlertPagerAdapter(getSupportFragmentManager(), alerts, location);
        swipeView.setAdapter(mAdapter);
        swipeView.setCurrentItem(currentAlertPosition);

        // When the list is empty the toolbar is cleared, a toast is shown and the activity
        // finishes.
        if (alerts.size() == 0) {
            Utils.setToolbarTitleAndFontColor(AlertsViewActivity.this, "");
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.alerts_no_more), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            //Set the start end counter only if the version is not premium
            if (!AlertsListActivity.alertsPremium)
                Utils.setToolbarTitleAndFontColor(AlertsViewActivity.this, getString(R.string.alert_start_end_title, positionShow, alerts.size()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_alerts, menu);
        MenuItem deleteAlertsItem = menu.findItem(R.id.deleteAlertItem);
        MenuItem shareAlertsItem = menu.findItem(R.id.action_share);
        Utils.colorFilter(deleteAlertsItem, this);
        Utils.colorFilter(shareAlertsItem, this);
        return super.onCreateOptionsMenu(menu);
    }

    private Intent getDefaultIntent() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("*/*");

        Alert alert = alerts.get(swipeView.getCurrentItem());
        intent.putExtra(Intent.EXTRA_SUBJECT, alert.getTitle());
        try {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ImageLoader.getInstance().getDiskCache().get(alert.getImage())));
        } catch (Exception e) {
            intent.setType("text/plain");
        }
        Spanned htmlText = Html.fromHtml(alert.getAlert_description());
        intent.putExtra(Intent.EXTRA_TEXT, alert.getTitle() + "\n" + htmlText.toString() + "\n" + ApplicationController.getDefaultData().getPromo_text());
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.title:
            case android.R.id.home:
                onBackPressed();
                break;
            // With no alert shown there is none to delete or share.
            case R.id.deleteAlertItem:
                // The list is checked first because both actions index into it.
                if (!alerts.isEmpty()) deleteAlert();
                break;
            case R.id.action_share:
                if (!alerts.isEmpty()) startActivityForResult(getDefaultIntent(), 566);
                break;
        }
        // Super is still called for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only in premium mode and only with a category chosen is the category returned as an OK
        // result; otherwise no result is set.
        if (AlertsListActivity.alertsPremium) {
            Intent intent = new Intent();
            if (currentAlertCategory != null) {
                intent.putExtra("com.zenvemex.iyc.intent.alert.category", currentAlertCategory);
                setResult(RESULT_OK, intent);
            }
        }
        super.onBackPressed();
    }

    /**
     * Static nested class, so it reads the outer static flag without an activity instance.
     */
    public static class AlertPagerAdapter extends FragmentStatePagerAdapter {
        List<Alert> alerts;
        Location location;

        public AlertPagerAdapter(FragmentManager fm, List<Alert> alerts, Location location) {
            super(fm);
            this.alerts = alerts;
            this.location = location;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages.
            return alerts == null ? 0 : alerts.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment on every call; the adapter keeps no fragments of its own.
            return AlertFragment.newInstance(alerts.get(position), location, true);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the fragment in its own transaction, committed with commitAllowingStateLoss;
            // an IllegalStateException is logged, and the base destroyItem still runs after it.
            try {
                Fragment frag = (Fragment) object;
                FragmentManager manager = frag.getFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove(frag);
                trans.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Normally pages keep their positions, so the pager reuses them; after a deletion one
            // call answers POSITION_NONE and resets the flag.
            int returnValue = POSITION_UNCHANGED;
            if (mustDeleteAlertFragment) {
                mustDeleteAlertFragment = false;
                returnValue = POSITION_NONE;
            }
            return returnValue;
        }
    }
}
