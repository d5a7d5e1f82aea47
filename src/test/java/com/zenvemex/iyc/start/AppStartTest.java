/*
 * Walks a first start of the app through Robolectric against a StubServer. The splash starts
 * MainActivity, which on a first launch finishes and leads into the tutorial; skipping the
 * tutorial opens the first-login screen, and skipping that opens the home. Each activity is built
 * from the intent the previous one started, taken with next. The test prints the home's title,
 * logo and button labels, then asserts them. The helpers next and text are shared with the other
 * start tests.
 */
package com.zenvemex.iyc.start;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.FirstLoginActivity;
import com.zenvemex.iyc.activity.LaunchScreenActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.help.HowActivity;
import com.zenvemex.iyc.model.database.entity.CustomButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a new user starts it: splash, loading, tutorial, first login, home. Prints what the
 * home shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Assigned inside the test and stopped after it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startReachesTheHomeOfTheServersJurisdiction() {
        server = TestServer.start();
        Activity splash = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        // Advances the main looper by three seconds, so work the splash posted within that time
        // runs and the splash starts MainActivity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        final MainActivity first = Robolectric.buildActivity(MainActivity.class, next(splash)).setup().get();
        // On a first launch this MainActivity finishes instead of becoming the home, and the wait
        // lasts until it has handed over.
        TestServer.await(new Callable<Boolean>() {
            public Boolean call() {
                return first.isFinishing();
            }
        });
        // The first launch shows the tutorial, which leads to the first-login screen.
        HowActivity how = Robolectric.buildActivity(HowActivity.class, next(first)).setup().get();
        System.out.println("Tutorial: " + ((ViewPager) how.findViewById(R.id.content_pager)).getAdapter().getCount() + " pages");
        how.findViewById(R.id.how_skipButton).performClick();
        Intent toFirstLogin = next(how);
        assertEquals(FirstLoginActivity.class.getName(), toFirstLogin.getComponent().getClassName());
        Activity firstLogin = Robolectric.buildActivity(FirstLoginActivity.class, toFirstLogin).setup().get();
        firstLogin.findViewById(R.id.skipLoginButton).performClick();

        MainActivity home = HomeTest.awaitHome(Robolectric.buildActivity(MainActivity.class, next(firstLogin)).setup().get());
        System.out.println("Home: " + text(home, R.id.toolBarTitleTextView));
        System.out.println("  logo: " + ApplicationController.getCurrentJurisdiction().getMain_logo());
        for (int id : new int[]{R.id.customButtonTextView1, R.id.customButtonTextView2, R.id.customButtonTextView3}) {
            System.out.println("  button: " + text(home, id));
        }
        // Only fragments whose view holds the custom-buttons grid are printed; fragments without a
        // view are skipped.
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (page.getView() != null && page.getView().findViewById(R.id.customButtonsGridView) != null) {
                GridView grid = (GridView) page.getView().findViewById(R.id.customButtonsGridView);
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    System.out.println("  more: " + ((CustomButton) grid.getAdapter().getItem(i)).getLabel());
                }
            }
        }
        assertEquals("Northtown", text(home, R.id.toolBarTitleTextView));
        // Slots 1 and 2 carry the app's own requests and news titles, and slot 3 carries the first
        // server button.
        assertEquals(home.getString(R.string.start_requests_title), text(home, R.id.customButtonTextView1));
        assertEquals(home.getString(R.string.start_news_title), text(home, R.id.customButtonTextView2));
        assertEquals("CALL THE CITY", text(home, R.id.customButtonTextView3));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.home_pager)).getAdapter().getCount());
    }

    static Intent next(Activity activity) {
        // Robolectric removes the intent it returns from its queue of started activities. Each
        // call therefore yields the next intent, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        // Throws a ClassCastException when the view with that id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
