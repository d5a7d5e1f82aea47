/*
 * Drives the news screens end to end under Robolectric, against the local StubServer that
 * TestServer starts, beginning each test from a MainActivity whose home pager is already filled.
 * The first test goes from the home button through NewsCategoriesActivity to
 * NewsViewFrontActivity, then checks the first page's image, share and category actions. The
 * second drives NewsViewListActivity through a spinner switch, a menu refresh and a pull refresh,
 * then checks the reader it opens, including a reader rebuilt from saved state. No intent is
 * launched for real: each started intent is read from the Robolectric shadow and its target
 * activity is built by hand from it.
 */
package com.zenvemex.iyc.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.ImageViewActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.news.NewsCategoriesActivity;
import com.zenvemex.iyc.activity.news.NewsViewActivity;
import com.zenvemex.iyc.activity.news.NewsViewFrontActivity;
import com.zenvemex.iyc.activity.news.NewsViewListActivity;
import com.zenvemex.iyc.adapter.NewsListAdapter;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.helper.FirstTimeObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news screens as a new user goes through them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Extra key under which a NewsCategory travels between the list, the reader and the front
     * page; both tests read parcelable extras back with it.
     */
    private static final String CATEGORY = "com.zenvemex.iyc.intent.category";
    /**
     * Fresh for each test: started in openHome, stopped in stopServer.
     */
    private StubServer server;
    /**
     * Home screen built before every test; the first test clicks through it, the second does not
     * touch it.
     */
    private MainActivity main;

    /**
     * Order matters: the server is up before MainActivity's setup issues its loads, and
     * saveFirstLaunch is called before the activity is built, so whatever MainActivity reads of it
     * at creation already sees it.
     */
    @Before
    public void openHome() {
        server = TestServer.start();
        FirstTimeObject.saveFirstLaunch();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until the home pager has an adapter, so that what the home screen loads at start
        // has reached the UI before any test clicks.
        TestServer.await(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewPager) main.findViewById(R.id.home_pager)).getAdapter() != null;
            }
        });
        // Runs what the main looper still has queued, so both tests begin from a settled home
        // screen.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void choosingCategoriesBuildsTheFrontPageAndAnEntryOpensItsParts() {
        // The second custom button asks for a category choice; the intent is captured together
        // with its request code, so that the result can later be delivered back to main.
        main.findViewById(R.id.customButtonIcon2).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        NewsCategoriesActivity categories = Robolectric.buildActivity(NewsCategoriesActivity.class, chooser).setup().get();
        // Pressing create with nothing picked shows the select-category toast and keeps the
        // chooser open.
        categories.findViewById(R.id.createKioskButton).performClick();
        assertEquals(categories.getString(R.string.select_category_error), ShadowToast.getTextOfLatestToast());
        assertFalse(categories.isFinishing());

        GridView grid = (GridView) categories.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Each cell is inflated fresh and its layout clicked, which selects both categories; the
        // static changed flag records that the selection moved.
        for (int i = 0; i < 2; i++)
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.newsCategoryRelativeLayout).performClick();
        assertTrue(NewsCategoriesActivity.changed);
        categories.findViewById(R.id.createKioskButton).performClick();
        assertTrue(categories.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
        // Create leads on to the front page.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent frontPage = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsViewFrontActivity.class.getName(), frontPage.getComponent().getClassName());
        // Waits for the entries fetched for the two chosen categories: four of them, which become
        // the front page's four pages.
        TestServer.await(new Callable<Boolean>() {
            public Boolean call() {
                return NewsEntry.getLastFiveEntries().size() == 4;
            }
        });

        NewsViewFrontActivity front = Robolectric.buildActivity(NewsViewFrontActivity.class, frontPage).setup().get();
        ViewPager pager = (ViewPager) front.findViewById(R.id.swipe_view);
        assertEquals(4, pager.getAdapter().getCount());
        List<NewsEntry> entries = NewsEntry.getLastFiveEntries();
        // Entries must come newest first, each date strictly after the next, so entries.get(0) is
        // the one the first page shows and the later checks compare against.
        for (int i = 1; i < entries.size(); i++)
            assertTrue(entries.get(i - 1).getDate().after(entries.get(i).getDate()));

        // Mirrors how ViewPager drives its adapter, so that the fragment is attached and its view
        // created before it is read.
        pager.getAdapter().startUpdate(pager);
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        pager.getAdapter().finishUpdate(pager);
        View page = first.getView();
        assertEquals("Spring season opens", ((TextView) page.findViewById(R.id.newTitleTextView)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.sourceAndDateTextView)).getText().toString().startsWith("Theatre - "));
        assertEquals("Culture", ((TextView) page.findViewById(R.id.newCategoryTextView)).getText().toString());
        // The description is loaded into a WebView as HTML; the shadow keeps the data of the last
        // loadDataWithBaseURL call.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.newDescriptionWebView))
                .getLastLoadDataWithBaseURL().data.contains("Six plays"));

        // The image opens ImageViewActivity with the entry's image as the url extra.
        page.findViewById(R.id.clickableImageView).performClick();
        Intent image = shadowOf(front).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(entries.get(0).getImage(), image.getStringExtra("url"));

        // Share wraps its send intent in a chooser; the real intent is the EXTRA_INTENT inside it,
        // whose text begins with the title, a newline and the entry's url.
        shadowOf(front).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(front).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Spring season opens\n" + entries.get(0).getUrl()));

        // Tapping the category band opens the list for that entry's category, n2, shown as
        // Culture.
        page.findViewById(R.id.newCategoryRelativeLayout).performClick();
        Intent list = shadowOf(front).getNextStartedActivity();
        assertEquals(NewsViewListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("n2", ((NewsCategory) list.getParcelableExtra(CATEGORY)).getCategory_id());
    }

    @Test
    public void categoryListSwitchesRefreshesAndOpensEntries() throws Exception {
        // Marks every category of the current jurisdiction as subscribed before the list screen is
        // built.
        for (NewsCategory c : ApplicationController.getCurrentJurisdiction().getNewsCategory())
            c.setSubscribed(true);
        NewsCategory cityHall = NewsCategory.getCategoryWithId("n1");
        // Opens the list directly on n1; setup starts a refresh, after which n1 shows three
        // entries.
        ActivityController<NewsViewListActivity> controller = Robolectric.buildActivity(NewsViewListActivity.class,
                new Intent().putExtra(CATEGORY, cityHall)).setup();
        final NewsViewListActivity activity = controller.get();
        final ListView listView = (ListView) activity.findViewById(R.id.listViewNewList);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshlayout);
        awaitRefreshed(swipe);
        assertEquals(3, listView.getAdapter().getCount());

        Spinner spinner = (Spinner) activity.findViewById(R.id.toolbarSpinner);
        // Calls the listener as a user pick of position 1 would; the list then refreshes for that
        // category, n2, which the reader later reports back and which holds one entry.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 0);
        awaitRefreshed(swipe);
        assertEquals(1, listView.getAdapter().getCount());

        // Adds an entry on the server that the menu refresh then pulls in; it leads the list,
        // which grows to two.
        server.addNewsItem("s3", "Late extra show", "One more night.", "http://127.0.0.1/extra");
        shadowOf(activity).clickMenuItem(R.id.action_refresh_news_list);
        awaitRefreshed(swipe);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Late extra show", ((NewsListAdapter) listView.getAdapter()).getItem(0).getTitle());

        // A pull reaches the registered listener, whose refresh stops the spinner.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in SwipeRefreshLayout; reflection reaches the listener the screen
        // registered, since no pull gesture is simulated.
        listener.setAccessible(true);
        // Refreshing is set first, so awaitRefreshed only returns once the listener's refresh has
        // switched it off again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        awaitRefreshed(swipe);

        // Opens the second row; the list starts the reader for a result, so its answer can be fed
        // back further down.
        listView.performItemClick(null, 1, 0);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<NewsViewActivity> readerController = Robolectric.buildActivity(NewsViewActivity.class, open).setup();
        // the system ends the app in the background and brings the reader back from its state
        Bundle saved = new Bundle();
        // Saves the live reader's state and rebuilds a second instance from it with the same
        // intent; the restored pager must still hold both n2 entries and sit on the tapped
        // position 1.
        readerController.saveInstanceState(saved);
        NewsViewActivity reader = Robolectric.buildActivity(NewsViewActivity.class, open).setup(saved).get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.swipe_view);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.getAdapter().startUpdate(pager);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        pager.getAdapter().finishUpdate(pager);
        // A page opened from a category list hides the category band.
        assertEquals(View.GONE, page.findViewById(R.id.newCategoryRelativeLayout).getVisibility());
        assertEquals(NewsEntry.getNewsEntryWithCategoryId("n2").get(1).getTitle(), ((TextView) page.findViewById(R.id.newTitleTextView)).getText().toString());
        // Back sets a result that carries the reader's category, which the list then receives
        // without changing its two entries.
        reader.onBackPressed();
        Intent back = shadowOf(reader).getResultIntent();
        assertEquals("n2", ((NewsCategory) back.getParcelableExtra(CATEGORY)).getCategory_id());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, back);
        assertEquals(2, listView.getAdapter().getCount());

        // A screen that returns nothing leaves the list as it is.
        listView.performItemClick(null, 0, 0);
        // Row 0 starts another reader, whose intent is taken from the queue and answered
        // RESULT_CANCELED with null data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, listView.getAdapter().getCount());
    }

    /** Idles without pause, so that the list is read as soon as the refresh reports its end. */
    private static void awaitRefreshed(SwipeRefreshLayout swipe) {
        // Each idle() runs whatever is queued; the loop repeats until refreshing ends or 20000 ms
        // of wall time pass, and the final assert turns a timeout into a failure.
        long end = System.currentTimeMillis() + 20000;
        while (swipe.isRefreshing() && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isRefreshing());
    }
}
