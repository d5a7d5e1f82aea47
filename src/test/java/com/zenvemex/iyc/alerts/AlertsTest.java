/*
 * Robolectric tests of the alert screens: list search and row actions, the alert pager, category
 * menu and subscriptions, the home banner and push notifications. Before each test a server is
 * started and jurisdiction J1 is loaded from it; after it the server is stopped. Since loads
 * finish on the main looper, the tests wait with TestServer.await.
 */
package com.zenvemex.iyc.alerts;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.alert.AlertCategoriesActivity;
import com.zenvemex.iyc.activity.alert.AlertViewNotificationActivity;
import com.zenvemex.iyc.activity.alert.AlertsListActivity;
import com.zenvemex.iyc.activity.alert.AlertsViewActivity;
import com.zenvemex.iyc.adapter.AlertCategoryNavigationAdapter;
import com.zenvemex.iyc.custom.SwipeableIfNeedViewPager;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.service.JurisdictionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alerts of the seed jurisdiction J1: 502 "Storm warning" (Weather, newest), 501 "Main St closed" (Road works). */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private StubServer server;

    @Before
    public void firstRun() throws Exception {
        // Must run before loadCity, which reads the jurisdiction URL from the settings that start
        // points at this server.
        server = TestServer.start();
        TestServer.loadCity("J1");
        // The flag is static and one test sets it true, so it is reset here before every test.
        AlertsListActivity.alertsPremium = false;
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads J1's alerts from the store, not from a screen, so deletions and unsubscriptions can be
     * checked directly.
     */
    private static List<String> visibleIds() {
        List<String> ids = new ArrayList<>();
        for (Alert alert : Alert.getAlertsWithJurisdictionId("J1"))
            ids.add(alert.getAlert_id());
        return ids;
    }

    private static void loadAlerts() {
        final boolean[] done = {false};
        JurisdictionService.loadAlerts((success, error) -> done[0] = success);
        // If the load fails, done stays false and the wait fails the test after its 20-second
        // limit.
        TestServer.await(() -> done[0]);
    }

    @Test
    public void listShowsSearchesAndRowActionsWork() {
        AlertsListActivity activity = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        final ListView listView = (ListView) activity.findViewById(R.id.alertsListView);
        // The list fills asynchronously; 2 means both seed alerts are shown.
        TestServer.await(() -> listView.getAdapter().getCount() == 2);

        ((TextView) activity.findViewById(R.id.alertsSearchEditText)).setText("STORM");
        // Searching in upper case still finds "Storm warning", so the match is expected to ignore
        // case.
        TestServer.await(() -> listView.getAdapter().getCount() == 1);
        ListAdapter adapter = listView.getAdapter();
        // With a null convertView a fresh row is built; its buttons then act on the alert at
        // position 0.
        View row = adapter.getView(0, null, listView);
        assertEquals("Storm warning", ((TextView) row.findViewById(R.id.textView_title)).getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        row.findViewById(R.id.shareButton).performClick();
        assertTrue(shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Storm warning"));
        row.findViewById(R.id.locationButton).performClick();
        assertTrue(shadow.getNextStartedActivity().getDataString().endsWith("&daddr=40.416,-3.703"));
        row.findViewById(R.id.calendarButton).performClick();
        assertEquals(Intent.ACTION_EDIT, shadow.getNextStartedActivityForResult().intent.getAction());

        // A tap on the row opens the pager for result, carrying the alert code of that row.
        shadowOf(listView).performItemClick(0);
        Intent pager = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AlertsViewActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals("502", pager.getStringExtra(AlertsViewActivity.PARAM_ALERT_CODE));

        // The search is still active, so the list empties, while the store keeps the other alert.
        row.findViewById(R.id.deleteButton).performClick();
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(singletonList("501"), visibleIds());
        // the deleted alert stays out when the search is cleared
        ((TextView) activity.findViewById(R.id.alertsSearchEditText)).setText("");
        assertEquals(1, listView.getAdapter().getCount());
    }

    @Test
    public void shareTextEndsWithTheServersPromoText() {
        // The test waits for the badge to read 2 before opening the list, so the share text
        // already holds the promo text read from the server.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("changed_language", true)).setup().get();
        final TextView badge = (TextView) home.findViewById(R.id.sidebar_alerts_badge);
        TestServer.await(() -> "2".equals(badge.getText().toString()));
        AlertsListActivity activity = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        ListView listView = (ListView) activity.findViewById(R.id.alertsListView);
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.shareButton).performClick();
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("\n\nTell the city what needs fixing"));
    }

    @Test
    public void pagerOpensAtAlertPagesSharesAndDeletesAfterComingBack() {
        loadAlerts();
        ActivityController<AlertsViewActivity> controller = Robolectric.buildActivity(AlertsViewActivity.class,
                new Intent(ApplicationController.getApplication(), AlertsViewActivity.class).putExtra(AlertsViewActivity.PARAM_ALERT_CODE, "501")).setup();
        AlertsViewActivity activity = controller.get();
        SwipeableIfNeedViewPager pager = (SwipeableIfNeedViewPager) activity.findViewById(R.id.swipe_view);
        // Opening with code 501 lands on page index 1 of 2 and marks only that alert as seen.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 2", ((TextView) activity.findViewById(R.id.toolBarTitleTextView)).getText().toString());
        assertTrue(Alert.getAlertWithId("501").isSeen());
        assertFalse(Alert.getAlertWithId("502").isSeen());
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals("Main St closed", ((TextView) page.findViewById(R.id.alertTitleTextView)).getText().toString());
        assertEquals("Detour map", ((TextView) ((android.view.ViewGroup) page.findViewById(R.id.alertLinksLayout)).getChildAt(0)).getText().toString());

        // Moving to page 0 marks alert 502 seen, and share then uses the alert on that page.
        pager.setCurrentItem(0);
        assertTrue(Alert.getAlertWithId("502").isSeen());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals("Storm warning", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

        // Back from the share sheet: the screen was stopped and restarted.
        controller.pause().stop().restart().start().resume();
        // After the restart, delete still acts on page 0, and the pager drops to one page.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.deleteAlertItem));
        assertEquals(singletonList("501"), visibleIds());
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void pagerWithoutAlertsShowsItsEmptyViewAndItsDeleteAndShareDoNothing() {
        // No loadAlerts call here, and the screen is built with no alert code; the test expects
        // the empty view.
        AlertsViewActivity activity = Robolectric.buildActivity(AlertsViewActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.deleteAlertItem));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // With no alert shown, neither share nor delete starts a screen or closes this one.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void premiumCategoryDeletesTheAlertShown() {
        loadAlerts();
        AlertsListActivity.alertsPremium = true;
        AlertsViewActivity activity = Robolectric.buildActivity(AlertsViewActivity.class).setup().get();
        List<AlertCategory> subscribed = ApplicationController.getCurrentJurisdiction().getAlertCategoriesSubscribed();
        int roadWorks = 0;
        // Finds the index of "Road works" in the subscribed list; if it is missing, get throws and
        // the test fails.
        while (!subscribed.get(roadWorks).getName().equals("Road works"))
            roadWorks++;
        // Navigation positions run one ahead of the subscribed list, so if Road works is at index
        // 1, item 2 is selected.
        activity.onNavigationItemSelected(roadWorks + 1, 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.deleteAlertItem));
        assertEquals(singletonList("502"), visibleIds());
    }

    @Test
    public void categoryMenuRowRecycledFromThePlusRowOpensNoEditor() {
        loadAlerts();
        AlertsListActivity activity = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        AlertCategoryNavigationAdapter menu = new AlertCategoryNavigationAdapter(activity,
                ApplicationController.getCurrentJurisdiction().getAlertCategoriesSubscribed());
        // The last menu row is built first and then rebound to position 1, as a list would recycle
        // it.
        TextView row = (TextView) menu.getView(menu.getCount() - 1, null, null);
        menu.getView(1, row, null);
        row.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The mask keeps just the horizontal gravity bits, so vertical bits on the row do not
        // affect the check.
        assertEquals(Gravity.LEFT, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void unsubscribingACategoryHidesItsAlerts() {
        loadAlerts();
        AlertCategoriesActivity activity = Robolectric.buildActivity(AlertCategoriesActivity.class).setup().get();
        ListView listView = (ListView) activity.findViewById(R.id.alertCategoriesListView);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (((AlertCategory) listView.getAdapter().getItem(i)).getName().equals("Weather")) {
                View row = listView.getAdapter().getView(i, null, listView);
                ImageView banner = (ImageView) row.findViewById(R.id.alertCategoryImageView);
                // The banner image loads asynchronously; without this wait the null check below
                // would pass even if nothing changed.
                TestServer.await(() -> banner.getDrawable() != null);
                // Tapping the row unsubscribes Weather, which hides alert 502 from the store's J1
                // list.
                row.findViewById(R.id.alertCategoryRelativeLayout).performClick();
                // drawn again, the unsubscribed category shows no banner
                listView.getAdapter().getView(i, row, listView);
                assertNull(banner.getDrawable());
            }
        }
        assertTrue(AlertCategoriesActivity.changed);
        assertEquals(singletonList("501"), visibleIds());
        activity.onBackPressed();
        // The static changed flag set above leads back to report RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void homeBannerShowsUnreadHeadingAlertAndClosingItLowersTheBadge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("changed_language", true)).setup().get();
        final TextView badge = (TextView) activity.findViewById(R.id.sidebar_alerts_badge);
        // Both the badge and the banner fill asynchronously, so the wait holds until the badge
        // reads 2 and the banner layout exists and is visible.
        TestServer.await(() -> "2".equals(badge.getText().toString()) && activity.findViewById(R.id.alert_layout) != null
                && activity.findViewById(R.id.alert_layout).getVisibility() == View.VISIBLE);
        View banner = activity.findViewById(R.id.alert_layout);
        // The banner shows 501, not the newest alert 502.
        assertEquals("Main St closed", ((TextView) banner.findViewById(R.id.textView_title)).getText().toString());
        // Closing the banner marks 501 as seen, which lowers the unread badge from 2 to 1.
        banner.findViewById(R.id.alert_toggle).performClick();
        TestServer.await(() -> "1".equals(badge.getText().toString()));
        assertTrue(Alert.getAlertWithId("501").isSeen());
    }

    @Test
    public void alertPushOpensThatAlertAndBackGoesHome() {
        Context context = ApplicationController.getApplication();
        Bundle extras = new Bundle();
        extras.putString("id", "501");
        extras.putString("jurisdiction_id", "J1");
        // The extras carry the alert id and jurisdiction id of the push.
        JurisdictionService.createAlertNotification(context, extras);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.await(() -> shadowOf(manager).size() == 1);
        // The intent saved in the notification's content intent is the one a tap would launch.
        Intent intent = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();

        AlertViewNotificationActivity activity = Robolectric.buildActivity(AlertViewNotificationActivity.class, intent).setup().get();
        assertEquals(1, ((SwipeableIfNeedViewPager) activity.findViewById(R.id.swipe_view)).getCurrentItem());
        assertTrue(Alert.getAlertWithId("501").isSeen());
        // Back from a screen opened by a push starts MainActivity.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
