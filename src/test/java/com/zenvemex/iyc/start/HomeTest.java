/*
 * Tests the home screen built by MainActivity against a StubServer. It covers switching
 * jurisdiction and language, the custom buttons, the requests panel, the guest prompt, retrying
 * while the server is down, the slot layout without the requests module, the alerts badge and the
 * location permission for nearby requests. Most tests call home, which starts the server, records
 * the first launch and waits through awaitHome until the home pager has its adapter. Dialogs are
 * read through Utils.dialog or ShadowDialog, and started activities through next.
 */
package com.zenvemex.iyc.start;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.WebActivity;
import com.zenvemex.iyc.activity.request.RequestNearListActivity;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.helper.FirstTimeObject;
import com.zenvemex.iyc.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static com.zenvemex.iyc.start.AppStartTest.next;
import static com.zenvemex.iyc.start.AppStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Assigned by home or by the test itself; whichever server is in the field when the test ends
     * gets stopped.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits until the home is built and its pages are laid out.
     */
    static MainActivity awaitHome(final MainActivity main) {
        // The pager's adapter serves as the sign that the home is built. Idling afterwards runs
        // the layout work posted in the meantime.
        TestServer.await(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewPager) main.findViewById(R.id.home_pager)).getAdapter() != null;
            }
        });
        ShadowLooper.idleMainLooper();
        return main;
    }

    private MainActivity home() {
        server = TestServer.start();
        // Recording the first launch keeps MainActivity from handing over to the tutorial as it
        // does on a fresh start.
        FirstTimeObject.saveFirstLaunch();
        return awaitHome(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void pickingAnotherJurisdictionRebuildsTheHome() throws InterruptedException {
        final MainActivity main = home();
        // The icons of the home finish loading first: they are tinted with the colours of the
        // current jurisdiction, which the picked one has only once loaded.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 50 ms give about one second of wall time for background loads. The
            // main looper is idled after each round so their results are applied.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        main.showJurisdictionPicker(null);
        // The picker dialog is read from Utils.dialog, where the shown dialog is kept.
        ListView list = (ListView) Utils.dialog.findViewById(R.id.listView);
        // The list order is not fixed, so Riverside's position is looked up: 0 if it comes first,
        // otherwise 1, given two jurisdictions. That position is also passed as the item id.
        int riverside = ((Jurisdiction) list.getAdapter().getItem(0)).getName().equals("Riverside") ? 0 : 1;
        list.performItemClick(null, riverside, riverside);
        TestServer.await(new Callable<Boolean>() {
            public Boolean call() {
                return text(main, R.id.toolBarTitleTextView).equals("Riverside");
            }
        });
        // Slot 3 now carries Riverside's first server button.
        assertEquals("EMERGENCIES", text(main, R.id.customButtonTextView3));
    }

    @Test
    public void languagePickerRestartsTheHomeInTheChosenLanguage() {
        MainActivity main = home();
        main.showLanguagePicker(null);
        ((RadioGroup) Utils.dialog.findViewById(R.id.radiogroup)).check(1);
        assertTrue(main.isFinishing());
        Intent restart = next(main);
        assertTrue(restart.getBooleanExtra("changed_language", false));
        assertEquals("es", ApplicationController.getCurrentGsonLanguage().getValue());
        // The restarted home has to apply the stored language to its resources, which the locale
        // and the translated news title show.
        MainActivity again = awaitHome(Robolectric.buildActivity(MainActivity.class, restart).setup().get());
        assertEquals("es", again.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Noticias", text(again, R.id.customButtonTextView2));

        again.showLanguagePicker(null);
        ((RadioGroup) Utils.dialog.findViewById(R.id.radiogroup)).check(0);
        MainActivity english = awaitHome(Robolectric.buildActivity(MainActivity.class, next(again)).setup().get());
        assertEquals("News", text(english, R.id.customButtonTextView2));
    }

    @Test
    public void phoneButtonDialsAndWebButtonOpensItsPage() {
        MainActivity main = home();
        // Slot 3's icon is the server's phone button, which opens the dialer with the number
        // rather than placing the call.
        main.findViewById(R.id.customButtonIcon3).performClick();
        Intent dial = next(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010", dial.getDataString());

        // The web button sits in the grid of further buttons. Every fragment with that grid is
        // searched, and a fresh view of the matching item is clicked.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            GridView grid = page.getView() == null ? null : (GridView) page.getView().findViewById(R.id.customButtonsGridView);
            for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
                if (((CustomButton) grid.getAdapter().getItem(i)).getLabel().equals("City website")) {
                    grid.getAdapter().getView(i, null, grid).performClick();
                }
            }
        }
        Intent web = next(main);
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The page title keeps the label as written, while the home slots show labels in capitals,
        // such as CITY WEBSITE in the slot test below.
        assertEquals("City website", text(page, R.id.toolBarTitleTextView));
        assertEquals(server.getUrl() + "/pages/city.html",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheRequestsPanelAndATapOpensItAgain() {
        MainActivity main = home();
        View requests = main.findViewById(R.id.customButtonIcon1);
        View panel = main.findViewById(R.id.button_1_content);
        // Focus on the requests icon opens its panel, and a second of looper time lets the panel
        // reach its height.
        requests.requestFocus();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(panel.getHeight() > 1);
        // Back collapses the open panel to a height of 1 and is used up there, so the home stays
        // open.
        main.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, panel.getHeight());
        assertFalse(main.isFinishing());
        requests.requestFocus();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(panel.getHeight() > 1);
    }

    @Test
    public void guestIsAskedToSignInForHisRequests() {
        MainActivity main = home();
        // A guest gets a dialog instead of the own-requests screen, and no activity is started.
        main.showMyRequestsList(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, next(main));
    }

    @Test
    public void loadingOffersRetryWhileTheServerIsDown() {
        // Starting a server and stopping it at once leaves nothing answering, so the first load
        // fails and the loading dialog offers a retry.
        server = TestServer.start();
        server.stop();
        FirstTimeObject.saveFirstLaunch();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Dialog loading = ShadowDialog.getLatestDialog();
        TestServer.await(new Callable<Boolean>() {
            public Boolean call() {
                return loading.findViewById(R.id.retryButton).getVisibility() == View.VISIBLE;
            }
        });
        // The new server goes into the field so that @After stops it; the first one is already
        // stopped.
        server = TestServer.start();
        loading.findViewById(R.id.retryButton).performClick();
        awaitHome(main);
        assertEquals("Northtown", text(main, R.id.toolBarTitleTextView));
    }

    @Test
    public void newsWithoutRequestsLeavesSlotOneToTheFirstButton() {
        home();
        ContentValues values = new ContentValues();
        // J1's row is edited in the database with the requests module turned off, then read back
        // and made current.
        values.put(Jurisdiction.COLUMN_MODULE_REQUESTS, false);
        ApplicationController.getDatabaseInstance().update(Jurisdiction.TABLE_NAME, values, "jurisdiction_id = ?", new String[]{"J1"});
        Jurisdiction northtown = Jurisdiction.getJurisdictionWithId("J1");
        // A reload time one hour (3,600,000 ms) in the future marks the edited row as fresh, so
        // the home is built from it.
        northtown.setReloaded_at(new Date(System.currentTimeMillis() + 3600000));
        ApplicationController.setCurrentJurisdiction(northtown);
        MainActivity main = awaitHome(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Without requests, the first server button moves into slot 1, news stays in slot 2 and
        // the next server button fills slot 3.
        assertEquals("CALL THE CITY", text(main, R.id.customButtonTextView1));
        assertEquals(main.getString(R.string.start_news_title), text(main, R.id.customButtonTextView2));
        assertEquals("CITY WEBSITE", text(main, R.id.customButtonTextView3));
    }

    @Test
    public void alertsBadgeCountsTheUnreadAlerts() {
        final MainActivity main = home();
        final TextView badge = (TextView) main.findViewById(R.id.sidebar_alerts_badge);
        // The badge turns visible once the unread alerts are in.
        TestServer.await(new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE;
            }
        });
        // The unread count is read from the database before the toggle, so with 2 unread alerts
        // the badge goes from 2 to 1.
        int unread = Alert.getCountOfUnreadAlerts();
        assertEquals(String.valueOf(unread), badge.getText().toString());
        main.findViewById(R.id.alert_toggle).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(String.valueOf(unread - 1), badge.getText().toString());
    }

    @Test
    public void requestsNearMeAskForTheLocationFirst() {
        MainActivity main = home();
        main.showRequestsNear(null);
        // Asking for nearby requests first asks for the location permission under
        // Utils.REQUEST_CODE_PERMISSIONS.
        assertEquals(Utils.REQUEST_CODE_PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestCode);
        // Clearing the earlier started intents makes next return only what the grant starts.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(Utils.REQUEST_CODE_PERMISSIONS, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RequestNearListActivity.class.getName(), next(main).getComponent().getClassName());
    }
}
