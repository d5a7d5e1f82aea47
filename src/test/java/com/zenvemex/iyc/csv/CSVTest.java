/*
 * Robolectric tests that drive the home grid's buttons for city J1 against a local test server:
 * CSV data sets shown as a list page and as map markers, a row's detail screen, the PDF download
 * handed to a viewer, and the web page screen. Each test starts the server, loads the city and
 * builds a bare home Activity, then stops the server afterwards. tap turns a button label into the
 * intent the app would start, and most tests build the target activity from that intent.
 * Asynchronous loads are waited on through TestServer.await with a condition, and openCsv and
 * rowList give the CSV tests a shared way in.
 */
package com.zenvemex.iyc.csv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.WebActivity;
import com.zenvemex.iyc.activity.csv.CSVListActivity;
import com.zenvemex.iyc.activity.csv.CSVViewActivity;
import com.zenvemex.iyc.activity.pdf.PdfActivity;
import com.zenvemex.iyc.adapter.CustomButtonsGridAdapter;
import com.zenvemex.iyc.model.database.entity.CustomButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom buttons of city J1 on the stand-in server: CSV list and map, row detail, PDF, web.
 */
@RunWith(RobolectricTestRunner.class)
public class CSVTest {

    /**
     * Started before and stopped after every test; tests read its base URL to build data set, page
     * and PDF URLs.
     */
    private StubServer server;
    /**
     * A plain Activity with no layout, used as the context for adapters and views and as the
     * activity whose started intents tap reads back.
     */
    private Activity home;

    @Before
    public void loadCity() throws Exception {
        // The server is started before the city is loaded, and both happen before any test reads
        // the current jurisdiction's buttons.
        server = TestServer.start();
        TestServer.loadCity("J1");
        // setup() takes the activity through create, start and resume; a new one per test keeps
        // earlier tests' started intents out of its shadow.
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        // @After runs even when the test fails, so a failing test still stops its server.
        server.stop();
    }

    /** Taps the home grid's button with that label and returns the intent it starts. */
    private Intent tap(String label) {
        // The third constructor argument is passed as 100 here and in the recycling test below.
        List<CustomButton> buttons = ApplicationController.getCurrentJurisdiction().getButtons();
        CustomButtonsGridAdapter grid = new CustomButtonsGridAdapter(home, buttons, 100);
        // Every button whose label matches gets clicked, so with a duplicate label two starts are
        // recorded and only the earliest is returned.
        for (int i = 0; i < buttons.size(); i++) {
            if (label.equals(buttons.get(i).getLabel())) {
                // A null convertView makes the adapter inflate a fresh cell, and the click is
                // performed on the cell's inner layout view rather than its root.
                grid.getView(i, null, new FrameLayout(home)).findViewById(R.id.linearLayout).performClick();
            }
        }
        // Returns null when no label matched, since nothing was started.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void gridCellReusedWhileItsIconLoadsKeepsItsNewIcon() {
        List<CustomButton> buttons = ApplicationController.getCurrentJurisdiction().getButtons();
        // The URL of button 0's icon is kept so the test can wait for that load to finish after
        // the cell has moved on.
        final String loading = buttons.get(0).getIcon();
        // Button 1 gets an inline data URI icon, so its image is in place right after binding and
        // can be compared by identity.
        buttons.get(1).setIcon("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        CustomButtonsGridAdapter grid = new CustomButtonsGridAdapter(home, buttons, 100);
        View cell = grid.getView(0, null, new FrameLayout(home));
        // Passing the cell as convertView makes the adapter rebind the same view to button 1 while
        // button 0's icon is still loading.
        grid.getView(1, cell, new FrameLayout(home));
        ImageView icon = (ImageView) cell.findViewById(R.id.homeButton);
        Drawable inline = icon.getDrawable();
        // Waits until button 0's icon load has completed, so a late result would have had its
        // chance to land.
        TestServer.awaitImage(loading);
        // The drawable must still be the one set for button 1; a late icon for button 0 would have
        // replaced it.
        assertSame(inline, icon.getDrawable());
    }

    private CSVListActivity openCsv(Intent intent) {
        final CSVListActivity activity = Robolectric.buildActivity(CSVListActivity.class, intent).setup().get();
        // Waits for either outcome, rows loaded into the pager or an alert shown, so success and
        // error tests share this helper.
        TestServer.await(() -> activity.pager.getAdapter() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    private ListAdapter rowList(CSVListActivity activity) {
        // Returns the adapter of the first ListFragment in the support fragment manager, which is
        // the list page inside the pager.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ListFragment) {
                return ((ListFragment) fragment).getListAdapter();
            }
        }
        // Reached when the rows never loaded and no list page was added.
        throw new AssertionError("no list page");
    }

    @Test
    public void csvButtonShowsTheRowsInTheListAndAsMarkers() {
        CSVListActivity activity = openCsv(tap("Fountains"));
        ListAdapter list = rowList(activity);
        // The list holds all five rows while the map below gets four markers: the last row has no
        // coordinates and gets no marker.
        assertEquals(5, list.getCount());
        assertEquals("Plaza Mayor", text(list.getView(0, null, new FrameLayout(activity)), R.id.textView_address));
        // A quoted cell keeps its comma, and the cells after it stay in their columns.
        View quoted = list.getView(3, null, new FrameLayout(activity));
        assertEquals("Smith, J. memorial", text(quoted, R.id.textView_title));
        assertEquals("Calle Smith 2", text(quoted, R.id.textView_address));
        assertEquals("Market Sq", text(list.getView(4, null, new FrameLayout(activity)), R.id.textView_address));
        // The map lives in a framework MapFragment, so it is found through getFragmentManager, not
        // the support manager.
        final GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapCVSFragment)).getMap();
        // Markers are added after the map is ready, so the count is awaited rather than read at
        // once.
        TestServer.await(() -> map.getMarkers().size() == 4);
        assertEquals("River fountain", map.getMarkers().get(2).getTitle());
        // Coordinates are compared as doubles with a 1e-9 tolerance.
        assertEquals(-3.715, map.getMarkers().get(2).getPosition().longitude, 1e-9);
        assertEquals("Smith, J. memorial", map.getMarkers().get(3).getTitle());
        assertEquals(-3.7, map.getMarkers().get(3).getPosition().longitude, 1e-9);
    }

    @Test
    public void addressLineShowsTheFirstFieldThatIsNotBoolean() {
        // Builds a csv: URL with the name and coordinate columns and two optional columns given as
        // optional[i][key], [value] and [type], with the brackets URL-encoded as %5B and %5D; the
        // first optional column is typed boolean.
        Intent intent = new Intent(home, CSVListActivity.class).putExtra("title", "Fountains").putExtra("url", "csv:" + server.getUrl()
                + "/files/fountains.csv?col_name=NAME&col_lat=LAT&col_lng=LNG&optional%5B0%5D%5Bkey%5D=Drinkable&optional%5B0%5D%5Bvalue%5D=DRINKABLE"
                + "&optional%5B0%5D%5Btype%5D=boolean&optional%5B1%5D%5Bkey%5D=Address&optional%5B1%5D%5Bvalue%5D=ADDRESS");
        ListAdapter list = rowList(openCsv(intent));
        // The address line skips the boolean Drinkable column and shows the next optional field,
        // the Address column.
        assertEquals("Plaza Mayor", text(list.getView(0, null, new FrameLayout(home)), R.id.textView_address));
    }

    @Test
    public void dataSetWithoutCoordinatesListsItsRowsAndMapsNone() {
        // NONE for both coordinate columns means the rows have no positions to map.
        Intent intent = new Intent(home, CSVListActivity.class).putExtra("title", "Fountains")
                .putExtra("url", "csv:" + server.getUrl() + "/files/fountains.csv?col_name=NAME&col_lat=NONE&col_lng=NONE");
        CSVListActivity activity = openCsv(intent);
        assertEquals(5, rowList(activity).getCount());
        final GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapCVSFragment)).getMap();
        // the perimeter is drawn once the map has loaded
        TestServer.await(() -> map.getPolygons().size() == 1);
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void loadEndingAfterARotationOrWhileAwayIsShownOnTheScreenInFront() {
        ArrayList<Runnable> later = new ArrayList<>();
        // AsyncTasks are queued into later instead of run, so both loads stay pending while the
        // activities go through rotation and the background.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        ActivityController<CSVListActivity> rotated = Robolectric.buildActivity(CSVListActivity.class, tap("Fountains")).setup();
        // The loading dialog of the first instance; recreating the activity must dismiss it.
        Dialog loading = ShadowDialog.getLatestDialog();
        rotated.recreate();
        assertFalse(loading.isShowing());
        ActivityController<CSVListActivity> away = Robolectric.buildActivity(CSVListActivity.class, tap("Fountains")).setup();
        // The second instance is paused and stopped before its load has finished.
        away.pause().stop();
        // The normal executor is restored before the queued loads run, so any tasks they start run
        // as usual.
        ShadowPausedAsyncTask.reset();
        for (Runnable task : later)
            task.run();
        // The rotated load's result must reach the recreated instance, not the destroyed one.
        TestServer.await(() -> rotated.get().pager.getAdapter() != null);
        // While stopped, the second instance gets no pager adapter; its result is applied only
        // once it comes back.
        assertNull(away.get().pager.getAdapter());
        away.restart().start().resume();
        // After coming back it shows two pages, and its list page holds all five rows.
        assertEquals(2, away.get().pager.getAdapter().getCount());
        assertEquals(5, rowList(away.get()).getCount());
        // the system ends the app in the background and brings the list back from its state
        Bundle saved = new Bundle();
        away.saveInstanceState(saved);
        // Setting up a new instance from the saved bundle must bring the five rows back.
        ActivityController<CSVListActivity> again = Robolectric.buildActivity(CSVListActivity.class, tap("Fountains")).setup(saved);
        TestServer.await(() -> again.get().pager.getAdapter() != null);
        assertEquals(5, rowList(again.get()).getCount());
    }

    /** Taps the Fountains list's row at that position and opens the detail it starts. */
    private CSVViewActivity openRow(int position) {
        CSVListActivity list = openCsv(tap("Fountains"));
        // The click is performed on the row's background view, and the detail is then built from
        // the intent the list started.
        rowList(list).getView(position, null, new FrameLayout(list)).findViewById(R.id.background).performClick();
        return Robolectric.buildActivity(CSVViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void rowDetailShowsItsFieldsAndItsLinkOpensTheWebScreen() {
        CSVViewActivity detail = openRow(1);
        LinearLayout fields = (LinearLayout) detail.findViewById(R.id.linearLayout_how);
        // Four field views: name, address, the boolean Drinkable field, and a link.
        assertEquals(4, fields.getChildCount());
        assertEquals("Park fountain", text(fields.getChildAt(0), R.id.description));
        assertEquals("Central Park", text(fields.getChildAt(1), R.id.description));
        assertEquals("Drinkable", text(fields.getChildAt(2), R.id.title));
        // The boolean column's value is shown as the text No.
        assertEquals("No", text(fields.getChildAt(2), R.id.description));
        // Clicking the fourth field's title starts the web screen with the row's page URL on the
        // server.
        fields.getChildAt(3).findViewById(R.id.title).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.getUrl() + "/pages/park.html", web.getStringExtra("url"));
    }

    @Test
    public void rowWithoutCoordinatesShowsItsFieldsAndNoMapPoint() {
        // Row 4 is the row without coordinates.
        CSVViewActivity detail = openRow(4);
        LinearLayout fields = (LinearLayout) detail.findViewById(R.id.linearLayout_how);
        assertEquals("Old well", text(fields.getChildAt(0), R.id.description));
        assertEquals("Market Sq", text(fields.getChildAt(1), R.id.description));
        // The small map sits in the support fragment manager and must have no marker for this row.
        assertTrue(((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.small_map)).getMap().getMarkers().isEmpty());
    }

    private static String text(View row, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void urlWithoutCsvPrefixClosesTheScreen() {
        // The URL lacks the csv: prefix, so the activity finishes during create; only create() is
        // called before the check.
        Intent intent = new Intent(home, CSVListActivity.class).putExtra("url", server.getUrl() + "/files/fountains.csv").putExtra("title", "Fountains");
        assertTrue(Robolectric.buildActivity(CSVListActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void dataSetWithoutRowsShowsItsMessageAndCloses() {
        Intent intent = new Intent(home, CSVListActivity.class).putExtra("url", "csv:" + server.getUrl() + "/files/none.csv?col_name=NAME")
                .putExtra("title", "None");
        // none.csv has no rows, so openCsv returns once the alert appears.
        CSVListActivity activity = openCsv(intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_no_data_in_csv), shadowOf(dialog).getMessage().toString());
        // The activity finishes only after the positive button is pressed, and that is awaited.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(activity::isFinishing);
    }

    @Test
    public void pdfButtonDownloadsTheFileAndHandsItToAViewer() throws Exception {
        final PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, tap("Waste guide")).setup().get();
        final Intent[] viewer = {null};
        // The lambda stores the started intent in a one-element array, since it cannot assign a
        // local variable.
        TestServer.await(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        // The viewer's data URI points to the downloaded file, which must not be empty.
        assertTrue(new File(viewer[0].getData().getPath()).length() > 0);
    }

    @Test
    public void pdfMissingOnTheServerShowsTheError() {
        Intent intent = new Intent(home, PdfActivity.class).putExtra("url", server.getUrl() + "/files/none.pdf").putExtra("title", "None");
        Robolectric.buildActivity(PdfActivity.class, intent).setup();
        // The progress dialog is an AlertDialog too: wait for the error's.
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("HTTP 404"));
    }

    @Test
    public void pdfDownloadCancelledOrBrokenOffKeepsNoLockAndNoPartOfTheFile() throws Exception {
        ArrayList<Runnable> later = new ArrayList<>();
        // Tasks are queued again so the download has not begun when its progress dialog is
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        Robolectric.buildActivity(PdfActivity.class, tap("Waste guide")).setup();
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper runs the cancel handling before the wake lock is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The normal executor is restored so the second download below really runs.
        ShadowPausedAsyncTask.reset();

        // a server that closes the connection part way through the file
        ServerSocket broken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = broken.accept()) {
                // Reads the request once without parsing it, then answers.
                socket.getInputStream().read(new byte[8192]);
                // The header announces a chunk of hex 10000, that is 65536 bytes, but only 8192
                // bytes follow before try-with-resources closes the socket, so the client sees the
                // body end part way through.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10000\r\n".getBytes("UTF-8"));
                socket.getOutputStream().write(new byte[8192]);
            } catch (IOException ignored) {
            }
        }).start();
        // The URL points at the broken server's own port.
        String url = "http://127.0.0.1:" + broken.getLocalPort() + "/guide.pdf";
        try {
            Robolectric.buildActivity(PdfActivity.class, new Intent(home, PdfActivity.class).putExtra("url", url).putExtra("title", "Guide")).setup();
            TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Exception"));
        } finally {
            // Closed in finally so the socket is freed even when the await fails.
            broken.close();
        }
        // The test expects the download under external storage named by the URL's hashCode, and a
        // broken-off download must leave no such file behind.
        assertFalse(new File(Environment.getExternalStorageDirectory(), url.hashCode() + ".pdf").exists());
    }

    @Test
    public void webButtonShowsItsPageInTheWebScreen() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, tap("City website")).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webView);
        // The WebView must have loaded the city page from the server.
        assertEquals(server.getUrl() + "/pages/city.html", shadowOf(view).getLastLoadedUrl());
    }
}
