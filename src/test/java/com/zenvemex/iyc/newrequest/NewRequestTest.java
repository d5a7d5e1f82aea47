/*
 * Robolectric tests of the new-request flow for city J1, checked against the JSON the local test
 * server recorded: choosing a group and then a service from two dialogs, filling the service's
 * attribute inputs, placing a map point, adding photos and sending. Other tests cover a service
 * icon in a recycled row, the date picker across a rotation, a required attribute left empty, a
 * city that needs sign-in, and the photo manager screen. Outside apps are played by the Gallery
 * provider and by answerChooser, which writes a camera shot or returns a gallery URI straight into
 * the activity's shadow. Setup starts the server and stores a device ID before loading the city;
 * teardown stops the server.
 */
package com.zenvemex.iyc.newrequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.request.NewRequestActivity;
import com.zenvemex.iyc.activity.request.NewRequestSentActivity;
import com.zenvemex.iyc.activity.request.RequestMediaManagerActivity;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.DatePickerDialogFragment;
import com.zenvemex.iyc.util.RequestTemplateMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewRequestTest {
    /**
     * Started before each test and stopped after it; tests read the requests it recorded.
     */
    private StubServer server;

    /** A gallery app's provider: every item is the image file at {@code path}. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and keeps its value between tests
         * until answerChooser sets it again.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // A cursor with the caller's own projection as columns and one row, so the path is
            // returned for the first requested column, whatever its name.
            MatrixCursor cursor = new MatrixCursor(p);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        /**
         * Reports every URI as a PNG image.
         */
        @Override public String getType(Uri u) { return "image/png"; }
        /**
         * Writes are not supported: insert returns null and delete and update report zero rows.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void loadJurisdiction() throws Exception {
        server = TestServer.start();
        // A fixed ANDROID_ID is stored in the secure settings before the city loads, so any code
        // reading it gets a known value.
        Settings.Secure.putString(ApplicationController.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        TestServer.loadCity("J1");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static File image() throws Exception {
        // Writes an 8 by 8 RGB PNG, black since the image starts zeroed, to a new temp file
        // through desktop Java's ImageIO.
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Picks the group, then the service, from the two dialogs, and waits for its attributes. */
    private static ViewGroup chooseStreetLight(NewRequestActivity activity) {
        activity.findViewById(R.id.serviceButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Cleaning, Streets
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Pothole, Street light
        final ViewGroup metadata = (ViewGroup) activity.findViewById(R.id.metadataLinearLayout);
        // Six attributes with a label and an input each give twelve children; the count reaching
        // twelve shows the attributes have loaded.
        TestServer.await(() -> metadata.getChildCount() == 12);
        return metadata;
    }

    @Test
    public void serviceWithoutIconShowsThePlaceholderInARecycledRow() {
        // S1 loses its icon and the services are loaded again, so one row in the list has no icon
        // URL.
        server.setServiceIcon("J1", "S1", null);
        TestServer.loadServices();
        NewRequestActivity activity = Robolectric.buildActivity(NewRequestActivity.class).setup().get();
        activity.findViewById(R.id.serviceButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Cleaning, Streets
        ListView services = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row 0 is bound first and its icon is loaded from the server.
        View row = services.getAdapter().getView(0, null, services); // Pothole, Street light
        ImageView icon = (ImageView) row.findViewById(R.id.imgIcon);
        // Waits for the first Streets service's icon so the row shows a real bitmap before it is
        // recycled.
        TestServer.awaitImage(ApplicationController.getCurrentJurisdiction().getServices("Streets").get(0).getService_icon_url());
        Bitmap pothole = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // Row 1 is bound into the same view; it has no icon, so the earlier bitmap must be
        // replaced by the placeholder.
        services.getAdapter().getView(1, row, services);
        assertNotSame(pothole, ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    private static void placeRequest(NewRequestActivity activity, String description) {
        ((EditText) activity.findViewById(R.id.descriptionEditText)).setText(description);
        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.newRequestMap);
        // A click on the map places the request; the sent lat and lng come from this point.
        map.getMap().performMapClick(new LatLng(40.41, -3.70));
    }

    /** Answers the chooser that the add button opened: the camera, or a picked gallery item. */
    private static void answerChooser(Activity activity, boolean camera) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Pops the chooser that was started for a result; its result is delivered at the end.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // Also drops the next plain started-intent record, so later reads of that list start after
        // it.
        shadow.getNextStartedActivity();
        Intent result = null;
        if (camera) {
            // The camera intent is the first of the chooser's initial intents, and its
            // EXTRA_OUTPUT URI names where the shot must be written.
            Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            // Writes an image where the camera app would have saved it; the result intent stays
            // null.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", shot);
        } else {
            // The picked item's file path is served by the Gallery provider, which a test must
            // have registered under gallery.test.
            Gallery.path = image().getAbsolutePath();
            result = new Intent().setData(Uri.parse("content://gallery.test/images/7"));
        }
        // Delivers RESULT_OK for the chooser intent, with the picked URI or with no data for the
        // camera.
        shadow.receiveResult(chooser, Activity.RESULT_OK, result);
    }

    @Test
    public void sendsRequestWithEveryAnswerAndTwoPhotos() throws Exception {
        // Registers the Gallery provider under the authority used by answerChooser's pick.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        NewRequestActivity activity = Robolectric.buildActivity(NewRequestActivity.class).setup().get();
        ViewGroup metadata = chooseStreetLight(activity);
        // Label and input per attribute: string, number, text, datetime, single and multi list.
        ((EditText) metadata.getChildAt(1)).setText("L-12");
        ((EditText) metadata.getChildAt(3)).setText("7.5");
        ((EditText) metadata.getChildAt(5)).setText("Dark at night");
        metadata.getChildAt(7).performClick();
        // Idling runs the pending fragment transaction, so the date picker can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker")).onDateSet(null, 2026, 0, 15);
        ((RadioGroup) metadata.getChildAt(9)).getChildAt(1).performClick();
        ViewGroup problems = (ViewGroup) metadata.getChildAt(11);
        ((CompoundButton) problems.getChildAt(0)).setChecked(true);
        ((CompoundButton) problems.getChildAt(2)).setChecked(true);
        placeRequest(activity, "The lamp is off");
        ((EditText) activity.findViewById(R.id.addressEditText)).setText("Calle Mayor 1");
        // Two photos are added, one from the camera and one picked from the gallery.
        activity.findViewById(R.id.addPhotoButton).performClick();
        answerChooser(activity, true);
        activity.findViewById(R.id.addPhotoButton).performClick();
        answerChooser(activity, false);
        ((CompoundButton) activity.findViewById(R.id.publicCheckBox)).setChecked(false);
        // A tap on a thumbnail hands the photos to the photo manager.
        ((GridView) activity.findViewById(R.id.mediaGridView)).performItemClick(null, 0, 0);
        Intent manager = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Both photos are handed to the manager in its MEDIAS extra.
        assertEquals(2, manager.getParcelableArrayListExtra(RequestMediaManagerActivity.MEDIAS).size());
        // Drops the plain start record of the manager, so the sent screen's intent is the next one
        // read below.
        shadowOf(activity).getNextStartedActivity();

        // The server keeps requests from earlier tests, so the new one is found at index before.
        final int before = server.getRequests().size();
        activity.findViewById(R.id.sendButton).performClick();
        // The activity finishes once the send has succeeded.
        TestServer.await(activity::isFinishing);

        JsonArray requests = server.getRequests();
        assertEquals(before + 1, requests.size());
        JsonObject request = requests.get(before).getAsJsonObject();
        assertEquals("S1", request.get("service_code").getAsString());
        assertEquals("The lamp is off", request.get("description").getAsString());
        assertEquals("Calle Mayor 1", request.get("address").getAsString());
        assertEquals(40.41, request.get("lat").getAsDouble(), 1e-9);
        assertEquals(-3.70, request.get("lng").getAsDouble(), 1e-9);
        // Unchecking the public box sends public as false.
        assertEquals(false, request.get("public").getAsBoolean());
        assertEquals(2, request.getAsJsonArray("medias").size());
        JsonObject attributes = request.getAsJsonObject("attributes");
        assertEquals("L-12", attributes.get("lamp_number").getAsString());
        assertEquals("7.5", attributes.get("height").getAsString());
        assertEquals("Dark at night", attributes.get("details").getAsString());
        // Only the date part of the datetime answer is compared; month index 0 from the picker is
        // sent as month 01.
        assertTrue(attributes.get("seen_at").getAsString().startsWith("2026-01-15T"));
        assertEquals("sodium", attributes.get("kind").getAsString());
        // The checked first and third options are sent as an array in list order.
        assertEquals("[\"off\",\"broken\"]", attributes.get("problems").toString());

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewRequestSentActivity.class.getName(), sent.getComponent().getClassName());
        Activity sentScreen = Robolectric.buildActivity(NewRequestSentActivity.class, sent).setup().get();
        // The sent screen shows the id the server gave the request.
        assertEquals(request.get("service_request_id").getAsString(), ((TextView) sentScreen.findViewById(R.id.id_textView)).getText().toString());
        // No user has signed in, so the button shows the guest label.
        assertEquals(sentScreen.getString(R.string.request_sent_button_guest), ((TextView) sentScreen.findViewById(R.id.calendarButton)).getText().toString());
    }

    @Test
    public void datePickerOpenOnARotationClosesAndOpensAgainFromItsField() {
        ActivityController<NewRequestActivity> controller = Robolectric.buildActivity(NewRequestActivity.class).setup();
        // Child 7 is the datetime input; clicking it opens the date picker.
        chooseStreetLight(controller.get()).getChildAt(7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NewRequestActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker open during the rotation is not brought back on the new instance.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("datePicker"));
        EditText seenAt = (EditText) ((ViewGroup) activity.findViewById(R.id.metadataLinearLayout)).getChildAt(7);
        seenAt.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker")).onDateSet(null, 2026, 0, 15);
        // A new picker opened from the new instance's field writes its date into that field.
        assertTrue(seenAt.getText().toString().contains("2026"));
    }

    @Test
    public void requiredAttributeLeftEmptyStopsSending() {
        NewRequestActivity activity = Robolectric.buildActivity(NewRequestActivity.class).setup().get();
        chooseStreetLight(activity);
        placeRequest(activity, "The lamp is off");
        // The attributes are left empty; the count shows nothing gets sent.
        int before = server.getRequests().size();
        activity.findViewById(R.id.sendButton).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Sending stops with the metadata error, no request reaches the server and no screen is
        // started.
        assertEquals(activity.getString(R.string.request_new_error_metadata), shadowOf(dialog).getMessage().toString());
        assertEquals(before, server.getRequests().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void guestIsAskedToSignInWhereTheCityNeedsIt() {
        // A one-element array lets the anonymous handler write the result the await reads.
        final boolean[] done = {false};
        // J2 is the city that requires sign-in; its details are loaded before the request screen
        // is built.
        ApplicationController.setCurrentJurisdiction(Jurisdiction.getJurisdictionWithId("J2"));
        JurisdictionService.loadJurisdictionDetails(ApplicationController.getCurrentJurisdiction(), new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                done[0] = success;
            }
        });
        TestServer.await(() -> done[0]);
        NewRequestActivity activity = Robolectric.buildActivity(NewRequestActivity.class).setup().get();
        int before = server.getRequests().size();
        activity.findViewById(R.id.sendButton).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_new_error_not_registered), shadowOf(dialog).getMessage().toString());
        // The positive button opens the login screen for a result, and idling runs it first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // No request reaches the server.
        assertEquals(before, server.getRequests().size());
    }

    /** The photo manager over one photo, with a camera app, without which it hides its add button. */
    private static ActivityController<RequestMediaManagerActivity> photoManager(ArrayList<RequestTemplateMedia> medias) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.test";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager reports a camera
        // app.
        shadowOf(ApplicationController.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Adds one image to the caller's list, so the caller can read its URL afterwards.
        medias.add(new RequestTemplateMedia("image/png", image().getAbsolutePath()));
        Intent intent = new Intent().putParcelableArrayListExtra(RequestMediaManagerActivity.MEDIAS, medias);
        return Robolectric.buildActivity(RequestMediaManagerActivity.class, intent).setup();
    }

    private static void deleteShownPhoto(Activity manager) {
        // A long click on the shown photo asks for confirmation, the positive button deletes it,
        // and idling runs the work it posts.
        manager.findViewById(R.id.imageView_how_1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoManagerAddsPagesAndDeletes() throws Exception {
        ArrayList<RequestTemplateMedia> medias = new ArrayList<>();
        RequestMediaManagerActivity activity = photoManager(medias).get();

        // The add button of this screen; the camera shot makes two photos.
        activity.findViewById(R.id.locationButton).performClick();
        answerChooser(activity, true);
        // A swipe moves the shown page before the delete.
        activity.onSwipe(3);
        deleteShownPhoto(activity);
        activity.findViewById(R.id.button_back).performClick();

        ArrayList<RequestTemplateMedia> result = shadowOf(activity).getResultIntent().getParcelableArrayListExtra(RequestMediaManagerActivity.MEDIAS);
        // One photo remains and it is the original, so the camera shot was the one deleted.
        assertEquals(1, result.size());
        assertEquals(medias.get(0).getMedia_url(), result.get(0).getMedia_url());
        // The image view stays visible while a photo remains.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_how_1).getVisibility());
    }

    @Test
    public void photoManagerDeletesThePickedPhotoShownAndKeepsAnEmptiedListWhenRotated() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        ArrayList<RequestTemplateMedia> medias = new ArrayList<>();
        RequestMediaManagerActivity picked = photoManager(medias).get();
        String first = medias.get(0).getMedia_url();
        picked.findViewById(R.id.locationButton).performClick();
        // The photo picked from the gallery is the one shown after adding, so the delete removes
        // it.
        answerChooser(picked, false);
        deleteShownPhoto(picked);
        picked.findViewById(R.id.button_back).performClick();
        ArrayList<RequestTemplateMedia> result = shadowOf(picked).getResultIntent().getParcelableArrayListExtra(RequestMediaManagerActivity.MEDIAS);
        assertEquals(1, result.size());
        // Only the first photo is returned.
        assertEquals(first, result.get(0).getMedia_url());

        ActivityController<RequestMediaManagerActivity> emptied = photoManager(new ArrayList<>());
        // Deleting the only photo empties the list.
        deleteShownPhoto(emptied.get());
        // The emptied list must survive the rotation, not come back from the intent's extra.
        emptied.recreate();
        // With no photo left the image view stays invisible.
        assertEquals(View.INVISIBLE, emptied.get().findViewById(R.id.imageView_how_1).getVisibility());
        emptied.get().findViewById(R.id.button_back).performClick();
        // The result holds an empty list, not the photo from the intent.
        assertEquals(0, shadowOf(emptied.get()).getResultIntent().getParcelableArrayListExtra(RequestMediaManagerActivity.MEDIAS).size());
    }
}
