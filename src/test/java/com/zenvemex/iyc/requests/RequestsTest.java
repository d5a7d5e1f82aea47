/*
 * Drives the request screens under Robolectric against a local StubServer that each test starts
 * with TestServer.start and loads with jurisdiction J1. Helpers wrap the common steps: start
 * builds an activity while holding back paused AsyncTasks until setup has finished, then runs
 * them, and startRequest loads J1's requests, opens RequestViewActivity on one and waits until its
 * details are reloaded. Every controller that start hands out is recorded in opened, and
 * stopServer pauses, stops and destroys each one before the server stops; tests that close a
 * screen themselves take it out of opened first. Assertions read adapters, texts, dialogs, toasts
 * and the server's stored JSON.
 */
package com.zenvemex.iyc.requests;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.request.FilterEditorActivity;
import com.zenvemex.iyc.activity.request.GalleryActivity;
import com.zenvemex.iyc.activity.request.RequestAbstractListActivity;
import com.zenvemex.iyc.activity.request.RequestListActivity;
import com.zenvemex.iyc.activity.request.RequestNearListActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.activity.request.RequestViewNotificationActivity;
import com.zenvemex.iyc.activity.request.UserFollowsRequestsListActivity;
import com.zenvemex.iyc.fragment.CustomSupportMapFragment;
import com.zenvemex.iyc.fragment.RequestViewInfoFragment;
import com.zenvemex.iyc.fragment.RequestsMapFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The request screens as a new user goes through them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private StubServer server;
    /**
     * Controllers to tear down after the test; start adds to it, and a test that destroys a
     * controller itself removes it first, so it is not destroyed twice.
     */
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void loadJurisdiction() throws Exception {
        server = TestServer.start();
        TestServer.loadCity("J1");
    }

    @After
    public void stopServer() {
        // Screens are finished before the server goes down, so no test leaves a live activity
        // behind.
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * The handler only sets done[0]; the one-element array lets the anonymous class set a value
     * the caller then waits on. Success and error are ignored, so a failed load also counts as
     * done.
     */
    private static ServiceUtils.CompletionHandlerWithError handler(final boolean[] done) {
        return new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                done[0] = true;
            }
        };
    }

    private static void await(Callable<Boolean> condition) {
        TestServer.await(condition);
    }

    /**
     * Returns -1 while the list has no adapter yet, so an await on a positive count keeps waiting
     * instead of throwing.
     */
    private static int count(android.app.Activity activity, int id) {
        ListAdapter adapter = ((AbsListView) activity.findViewById(id)).getAdapter();
        return adapter == null ? -1 : adapter.getCount();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Message of the most recently created AlertDialog, whether or not it is still showing.
     */
    private static String latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Loads J1's requests and blocks until the handler fires, so later lookups by id find them.
     */
    private void loadRequests() {
        boolean[] done = {false};
        JurisdictionService.loadRequests(handler(done));
        await(() -> done[0]);
    }

    /** Opens a screen whose loads answer only once it is shown, as they do on a device. */
    private <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // AsyncTasks queued during setup are collected instead of run, so the screen finishes
        // create, start and resume before any load answers; reset restores the default executor,
        // and the held tasks then run in order on the test thread.
        ArrayList<Runnable> later = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        ShadowPausedAsyncTask.reset();
        for (Runnable task : later)
            task.run();
        return controller;
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    private RequestViewActivity openRequest(String id) {
        return startRequest(id).get();
    }

    /** As openRequest, but hands back the screen's controller, to turn or close the screen. */
    private ActivityController<RequestViewActivity> startRequest(String id) {
        // Requests are loaded first, so the id exists when the screen looks it up.
        loadRequests();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestViewActivity.class).putExtra("service_request_id", id);
        ActivityController<RequestViewActivity> view = start(RequestViewActivity.class, intent);
        // the details (photos, counts) are loaded once on opening
        await(() -> Request.getRequestWithId(id).getReloaded_at() != null);
        // Runs the UI work posted once the details arrived, so callers see the filled page.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void listMapAndGridShowTheJurisdictionsRequestsWithCounters() throws InterruptedException {
        RequestListActivity activity = open(RequestListActivity.class, null);
        // J1 has five requests; the public list leaves out the one still "open"
        await(() -> count(activity, R.id.requestsListListView) == 4);
        // Grid and list show the same four requests; the counters split them as two in progress
        // and two solved.
        assertEquals(4, count(activity, R.id.gridViewRequestGallery));
        assertEquals("4", text(activity, R.id.totalCountTextView));
        assertEquals("2", text(activity, R.id.inProgressCountTextView));
        assertEquals("2", text(activity, R.id.solvedCountTextView));

        RequestsMapFragment map = activity.getIssuesAdapter().getMapFragment();
        // marker icons start loading 300 ms after an update; a second update within that time
        // draws the markers once more, in place of the first ones
        activity.updateData();
        activity.updateData();
        // Advancing the main looper's clock by a second passes the 300 ms delay, releasing the
        // deferred marker work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> map.map.getMarkers().size() == 4);
        // The real sleep lets any icon load still pending from the first update end, and the idle
        // runs its callback; the count must still be four, not eight.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, map.map.getMarkers().size());
        // A single polygon is drawn alongside the markers.
        assertEquals(1, map.map.getPolygons().size());

        // pulling the list to refresh without a network only says so
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.getIssuesAdapter().getListFragment().onRefresh();
        assertEquals(activity.getString(R.string.error_loading_request), ShadowToast.getTextOfLatestToast());
    }

    /** The view the list or grid shows for a request, drawn into the given recycled one. */
    private static View row(android.app.Activity activity, int id, String request, View recycled) {
        // Walks the adapter until it finds the Request with that id, skipping items that are not
        // requests; there is no bound check, so the id must be present.
        AbsListView list = (AbsListView) activity.findViewById(id);
        int i = 0;
        while (!(list.getAdapter().getItem(i) instanceof Request) || !((Request) list.getAdapter().getItem(i)).getService_request_id().equals(request))
            i++;
        // Passing the old row as convertView makes the adapter reuse it, as scrolling does.
        return list.getAdapter().getView(i, recycled, list);
    }

    @Test
    public void recycledRowsShowOnlyTheIconOfTheirOwnService() {
        // S3 gets no icon and S1 an inline data URI; loadServices reloads the services, so the
        // screens see these icons.
        server.setServiceIcon("J1", "S3", null);
        server.setServiceIcon("J1", "S1", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        TestServer.loadServices();
        RequestListActivity activity = open(RequestListActivity.class, null);
        await(() -> count(activity, R.id.gridViewRequestGallery) == 4);
        // Icon URL of 102's service, the one fetched from the server, whose completion is awaited
        // below.
        String pothole = Request.getRequestWithId("102").getService().getService_icon_url();
        // The same checks run for a list row and a grid cell; each pair holds the list id and the
        // icon view id inside a row.
        for (int[] ids : new int[][]{{R.id.requestsListListView, R.id.service_image}, {R.id.gridViewRequestGallery, R.id.image_category}}) {
            // 104's service (graffiti) has no icon: the pothole's goes
            View row = row(activity, ids[0], "102", null);
            ImageView icon = (ImageView) row.findViewById(ids[1]);
            // The pothole icon load completes into the row before the row is reused for 104.
            TestServer.awaitImage(pothole);
            row(activity, ids[0], "104", row);
            // Once the row is recycled for an icon-less service, the view must be empty, not still
            // showing the pothole icon.
            assertNull(icon.getDrawable());
            // 103's street light icon is inline: the pothole's load still running does not replace it
            ImageLoader.getInstance().clearMemoryCache();
            row(activity, ids[0], "102", row);
            row(activity, ids[0], "103", row);
            // Bitmap decoded from 103's inline icon, kept to compare after the pothole load
            // completes.
            Bitmap inline = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            TestServer.awaitImage(pothole);
            assertSame(inline, ((BitmapDrawable) icon.getDrawable()).getBitmap());
        }
        // the filter editor's service rows alike: the pothole's load does not replace S1's inline icon
        AbsListView rows = (AbsListView) open(FilterEditorActivity.class, null).findViewById(R.id.filterListView);
        // Finds the rows for S1, which has the inline icon, and S2, the service of 102 whose icon
        // URL is awaited below.
        int inlineRow = 0, potholeRow = 0;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof Service && ((Service) item).getService_code().equals("S1")) inlineRow = i;
            if (item instanceof Service && ((Service) item).getService_code().equals("S2")) potholeRow = i;
        }
        ImageLoader.getInstance().clearMemoryCache();
        // The S2 row is created and at once reused for S1 while S2's icon is still loading after
        // the cache clear.
        View row = rows.getAdapter().getView(potholeRow, null, rows);
        ImageView icon = (ImageView) rows.getAdapter().getView(inlineRow, row, rows).findViewById(R.id.serviceImageView);
        Bitmap inline = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        TestServer.awaitImage(pothole);
        assertSame(inline, ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void listKeepsItsRequestsWhenTheScreenTurns() {
        ActivityController<RequestListActivity> list = start(RequestListActivity.class, null);
        await(() -> count(list.get(), R.id.requestsListListView) == 4);
        // recreate destroys and rebuilds the activity as a configuration change does; the same
        // controller then holds the new instance, whose list must fill to four again.
        list.recreate();
        await(() -> count(list.get(), R.id.requestsListListView) == 4);
    }

    @Test
    public void leavingTheMapWhileItsIconsLoadAddsNoMarker() throws InterruptedException {
        ActivityController<RequestListActivity> list = start(RequestListActivity.class, null);
        await(() -> count(list.get(), R.id.requestsListListView) == 4);
        // The fragment is kept, so that its map can be inspected after the activity is gone.
        RequestsMapFragment map = list.get().getIssuesAdapter().getMapFragment();
        // updateData schedules the marker icon loads; the screen is destroyed before they run.
        list.get().updateData();
        // Removed here because this test destroys the controller itself.
        opened.remove(list);
        list.pause().stop().destroy();
        // Advances past the delay, waits for the background loads and runs their callbacks: none
        // may add a marker to the destroyed screen's map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, map.map.getMarkers().size());
    }

    @Test
    public void filterKeepsOnlyTheChosenStatusAndService() {
        ActivityController<RequestListActivity> list = start(RequestListActivity.class, null);
        await(() -> count(list.get(), R.id.requestsListListView) == 4);
        // Paused while the editor is open; the editor's clicks change the static filter shared by
        // the list screens, which the list applies when it resumes.
        list.pause();

        FilterEditorActivity editor = open(FilterEditorActivity.class, null);
        android.widget.ListView rows = (android.widget.ListView) editor.findViewById(R.id.filterListView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // keep "progress" and the service S2 (potholes), take out the rest
            if ("pending".equals(item) || "closed".equals(item)
                    || (item instanceof Service && !((Service) item).getService_code().equals("S2")))
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
        }
        editor.finish();
        list.resume();

        // Only 102 is both in progress and an S2 request.
        assertEquals(1, count(list.get(), R.id.requestsListListView));
        assertEquals("102", list.get().requests.get(0).getService_request_id());
    }

    @Test
    public void recreatedListShowsTheNextFilterChange() {
        ActivityController<RequestListActivity> list = start(RequestListActivity.class, null);
        await(() -> count(list.get(), R.id.requestsListListView) == 4);
        list.recreate();
        await(() -> count(list.get(), R.id.gridViewRequestGallery) == 4);
        // filter is static, so toggling it from outside any screen reaches the recreated instance;
        // pause and resume make it apply the change, leaving three requests.
        RequestAbstractListActivity.filter.toggleStatus("pending");
        list.pause().resume();
        assertEquals(3, count(list.get(), R.id.gridViewRequestGallery));
        assertEquals("3", text(list.get(), R.id.totalCountTextView));
    }

    @Test
    public void followedListWithNothingStoredAndNoRefreshDueSaysSo() {
        TestServer.signIn();
        // Sets the following-requests update date with false before opening; with nothing stored,
        // the screen then answers with the empty-list dialog.
        ApplicationController.setFollowingRequestsUpdatedDate(false);
        open(UserFollowsRequestsListActivity.class, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_request_following_empty), latestDialog());
    }

    @Test
    public void nearMeShowsTheRequestsAroundTheDeviceOnTheMap() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted so the screen goes on to check providers; with both GPS and
        // network off, it shows the location-disabled dialog.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open(RequestNearListActivity.class, null);
        assertEquals(app.getString(R.string.error_location_disabled), latestDialog());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4201);  // Central Park
        here.setLongitude(-3.6952);
        here.setTime(System.currentTimeMillis());
        // Only GPS is re-enabled and given a last known fix stamped with the current time; the
        // second screen then lists the three requests around it.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        RequestNearListActivity activity = open(RequestNearListActivity.class, null);
        await(() -> count(activity, R.id.requestsListListView) == 3);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.content_pager_issues)).getCurrentItem());
        ArrayList<String> ids = new ArrayList<>();
        for (Request request : activity.requests)
            ids.add(request.getService_request_id());
        // containsAll rather than equals, so the order of the near list is not checked.
        assertTrue(ids.containsAll(java.util.Arrays.asList("102", "103", "105")));
    }

    @Test
    public void requestShowsItsDetailsAndItsPhotoOpensTheGallery() {
        RequestViewActivity view = openRequest("102");
        assertEquals("Deep pothole by the school", text(view, R.id.textView4));
        assertTrue(text(view, R.id.categoryAndManageUnitTextView).startsWith("Pothole"));
        assertEquals("School Rd 4 (Northtown)", text(view, R.id.textView_address));
        assertTrue(text(view, R.id.textViewTextRight).contains("2015"));
        assertEquals(view.getString(R.string.status_in_progress), text(view, R.id.button_status));
        // the map was added once, though the page was filled again after the details came
        RequestViewInfoFragment info = null;
        for (Fragment f : view.getSupportFragmentManager().getFragments())
            if (f instanceof RequestViewInfoFragment) info = (RequestViewInfoFragment) f;
        // Counts the map fragments among the info fragment's children: filling the page a second
        // time must not add another.
        int maps = 0;
        for (Fragment f : info.getChildFragmentManager().getFragments())
            if (f instanceof CustomSupportMapFragment) maps++;
        assertEquals(1, maps);

        view.findViewById(R.id.images_slide).performClick();
        Intent gallery = shadowOf(view).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // Started through start, so its loads run after setup; it must not finish itself at once,
        // and it shows the single photo.
        ActivityController<GalleryActivity> photos = start(GalleryActivity.class, gallery);
        assertFalse(photos.get().isFinishing());
        assertEquals(1, ((ViewPager) photos.get().findViewById(R.id.gallery_pager)).getAdapter().getCount());

        // the system ends the app in the background and brings the gallery back from its state
        Bundle saved = new Bundle();
        // A second gallery is rebuilt from the saved state and added to opened, so it is torn down
        // too.
        photos.saveInstanceState(saved);
        ActivityController<GalleryActivity> again = Robolectric.buildActivity(GalleryActivity.class, gallery).setup(saved);
        opened.add(again);
        assertEquals(1, ((ViewPager) again.get().findViewById(R.id.gallery_pager)).getAdapter().getCount());
    }

    @Test
    public void newIntentForARequestThatIsNotSocialShowsOnlyItsInfoPage() {
        loadRequests();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<RequestViewActivity> view = start(RequestViewActivity.class,
                new Intent(app, RequestViewActivity.class).putExtra("service_request_id", "102"));
        ViewPager pager = (ViewPager) view.get().findViewById(R.id.content_pager_request_view);
        // 102 shows two pages; after newIntent for 104 the same pager drops to one and the tab
        // strip is hidden.
        assertEquals(2, pager.getAdapter().getCount());
        view.newIntent(new Intent(app, RequestViewActivity.class).putExtra("service_request_id", "104"));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(android.view.View.GONE, view.get().findViewById(R.id.tabsLinearLayout).getVisibility());
    }

    @Test
    public void signedInUserFollowsSupportsAndComplains() {
        TestServer.signIn();
        RequestViewActivity view = openRequest("102");
        Button follow = (Button) view.findViewById(R.id.button_follow);
        Button support = (Button) view.findViewById(R.id.button_support);
        // Button texts carry the counts through format strings, so each await compares with the
        // string for the expected count.
        assertEquals(view.getString(R.string.request_view_follow_title, 1), follow.getText().toString());

        follow.performClick();
        await(() -> follow.getText().toString().equals(view.getString(R.string.request_view_follow_title, 2)));
        // The server's stored JSON confirms the change, not only the label.
        assertEquals(2, server.getRequest("102").getAsJsonArray("followers").size());

        support.performClick();
        await(() -> support.getText().toString().equals(view.getString(R.string.request_view_support_title, 2)));
        assertEquals(2, server.getRequest("102").getAsJsonArray("supporters").size());
        support.performClick();
        assertEquals(view.getString(R.string.request_view_already_supported), latestDialog());

        // who supports a request can't complain about it: the server refuses, the count stays
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.findViewById(R.id.complainButton).performClick();
        String wait = view.getString(R.string.wait);
        // A dialog with the wait text may come first, so the await needs a newer dialog whose
        // message is not that text, meaning the server's answer.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !wait.equals(latestDialog()));
        assertEquals(view.getString(R.string.error_cant_complaint_and_reiterate_at_same_time), latestDialog());
        assertEquals(view.getString(R.string.request_view_complaint_title, 0), text(view, R.id.complainButton));

        // 103 is a request this user has not supported here, so the complaint is accepted and
        // stored on the server.
        RequestViewActivity other = openRequest("103");
        Button complain = (Button) other.findViewById(R.id.complainButton);
        complain.performClick();
        await(() -> complain.getText().toString().equals(other.getString(R.string.request_view_complaint_title, 1)));
        assertEquals(1, server.getRequest("103").getAsJsonArray("complainers").size());
    }

    @Test
    public void requestOpenedFirstStillFollowsItsOwnRequest() {
        TestServer.signIn();
        // Opening 103 after 102 must leave the first screen's follow button acting on 102.
        RequestViewActivity first = openRequest("102");
        openRequest("103");
        Button follow = (Button) first.findViewById(R.id.button_follow);
        follow.performClick();
        await(() -> follow.getText().toString().equals(first.getString(R.string.request_view_follow_title, 2)));
        assertEquals(2, server.getRequest("102").getAsJsonArray("followers").size());
    }

    @Test
    public void commentsShorterThanTheRuleAreRefusedLongerOnesArePosted() {
        TestServer.signIn();
        RequestViewActivity view = openRequest("102");
        // 102 starts with two comments.
        await(() -> count(view, R.id.listView) == 2);
        EditText comment = (EditText) view.findViewById(R.id.newCommentET);

        // A text this short is refused with the short-comment dialog.
        comment.setText("Too short");
        view.findViewById(R.id.sendCommentTextView).performClick();
        assertEquals(view.getString(R.string.error_comments_short), latestDialog());

        // The longer text is posted: the list, the server and the tab title all reach three.
        comment.setText("Still there a week later.");
        view.findViewById(R.id.sendCommentTextView).performClick();
        await(() -> count(view, R.id.listView) == 3);
        assertEquals(3, server.getComments("102").size());
        assertEquals(view.getString(R.string.request_view_tab_comments, 3), text(view, R.id.commentsTabTV));
    }

    @Test
    public void commentTheServerFailsShowsItsErrorInsteadOfTheWait() {
        TestServer.signIn();
        RequestViewActivity view = openRequest("102");
        // The server answers the following calls with status 503.
        server.setForcedError(503);
        ((EditText) view.findViewById(R.id.newCommentET)).setText("Still there a week later.");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.findViewById(R.id.sendCommentTextView).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // getShownDialogs also keeps dialogs shown earlier; any LoadingDialog among them must be
        // closed once the error arrives.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof LoadingDialog) assertFalse(dialog.isShowing());
    }

    @Test
    public void turningTheScreenWhileOrAfterACommentSendsClosesItsWaitDialog() {
        TestServer.signIn();
        ActivityController<RequestViewActivity> view = startRequest("102");
        ((EditText) view.get().findViewById(R.id.newCommentET)).setText("Still there a week later.");
        // Queuing into a list that is then dropped means the comment task never runs, so the wait
        // dialog stays up.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        view.get().findViewById(R.id.sendCommentTextView).performClick();
        ShadowPausedAsyncTask.reset();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Recreating the activity while it waits must dismiss that dialog.
        view.recreate();
        assertFalse(wait.isShowing());
        // a sent comment hides its wait dialog, whose window still leaves at the next turn
        ((EditText) view.get().findViewById(R.id.newCommentET)).setText("Still there a week later.");
        view.get().findViewById(R.id.sendCommentTextView).performClick();
        Dialog sent = ShadowDialog.getLatestDialog();
        // This time the task runs; the await lasts until the dialog hides.
        TestServer.await(() -> !sent.isShowing());
        assertTrue(sent.getWindow().getDecorView().isAttachedToWindow());
        view.recreate();
        assertFalse(sent.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void commentRefusedAfterTheScreenClosedShowsNothing() {
        TestServer.signIn();
        ActivityController<RequestViewActivity> view = startRequest("102");
        ((EditText) view.get().findViewById(R.id.newCommentET)).setText("Still there a week later.");
        // A 400 makes the post fail; the task is held until the screen is destroyed, then run, and
        // the idle delivers its result on the main looper: the test passes as long as nothing
        // throws.
        server.setForcedError(400);
        ArrayList<Runnable> later = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        view.get().findViewById(R.id.sendCommentTextView).performClick();
        ShadowPausedAsyncTask.reset();
        opened.remove(view);
        view.pause().stop().destroy();
        for (Runnable task : later)
            task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unknownRequestSaysSoAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestViewActivity.class).putExtra("service_request_id", "999");
        // An id the screen cannot find shows a not-found dialog.
        RequestViewActivity view = open(RequestViewActivity.class, intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(view.getString(R.string.error_request_not_found), latestDialog());
        // Confirming the dialog finishes the screen once the looper runs the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isFinishing());
    }

    @Test
    public void requestNotificationOpensTheRequestAndBackLeadsHome() {
        loadRequests();
        // The push payload carries only the id; the notification's content intent is then opened
        // directly.
        android.os.Bundle push = new android.os.Bundle();
        push.putString("id", "102");
        Application app = RuntimeEnvironment.getApplication();
        JurisdictionService.createRequestNotification(app, push);
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent intent = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The notification flag is what makes back lead to MainActivity.
        assertTrue(intent.getBooleanExtra("notification", false));

        RequestViewActivity view = open(RequestViewActivity.class, intent);
        view.onBackPressed();
        assertEquals("com.zenvemex.iyc.activity.MainActivity", shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationScreenShowsTheRequestOfItsJurisdiction() {
        loadRequests();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestViewNotificationActivity.class)
                .putExtra("service_request_id", "103").putExtra("jurisdiction_id", "J1");
        RequestViewNotificationActivity view = open(RequestViewNotificationActivity.class, intent);
        // The pager view does not exist until loading completes, hence the await on its presence.
        await(() -> view.findViewById(R.id.content_pager_request_view) != null);
        assertFalse(view.isFinishing());
        assertEquals(2, ((ViewPager) view.findViewById(R.id.content_pager_request_view)).getAdapter().getCount());
    }

    @Test
    public void notificationScreenTakesANewIntentDuringItsLoadAndARecreation() {
        loadRequests();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestViewNotificationActivity.class)
                .putExtra("service_request_id", "103").putExtra("jurisdiction_id", "J1");
        ArrayList<Runnable> later = new ArrayList<>();
        // Tasks are held, so the screen is still loading when a new intent and a recreation
        // arrive.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        ActivityController<RequestViewNotificationActivity> view = Robolectric.buildActivity(RequestViewNotificationActivity.class, intent).setup();
        opened.add(view);
        view.newIntent(new Intent(intent));
        // rotated while it loads, then again once it shows the request
        Dialog loading = ShadowDialog.getLatestDialog();
        view.recreate();
        // The loading dialog of the first instance must be gone after recreation.
        assertFalse(loading.isShowing());
        ShadowPausedAsyncTask.reset();
        // Releases the held loads; the recreated screen must still end up showing the request, and
        // survive a second recreation once shown.
        for (Runnable task : later)
            task.run();
        await(() -> view.get().findViewById(R.id.content_pager_request_view) != null);
        view.recreate();
        await(() -> view.get().findViewById(R.id.content_pager_request_view) != null);
        assertFalse(view.get().isFinishing());
        assertEquals(2, ((ViewPager) view.get().findViewById(R.id.content_pager_request_view)).getAdapter().getCount());
    }
}
