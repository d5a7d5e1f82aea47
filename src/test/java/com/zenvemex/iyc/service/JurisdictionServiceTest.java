/*
 * Tests the loading and sending done by JurisdictionService, JurisdictionLoader, NewsService and
 * ServiceUtils against a StubServer. Each test checks both the callbacks and what lands in the
 * local database or on the server. Before each test the home activity is built, and the test waits
 * until the current jurisdiction and its alert categories are stored. Asynchronous calls report
 * through the shared handler into calls. awaitCall takes the first answer and empties the list, so
 * the next call starts clean. Some tests sign in through TestServer or change the server url
 * before calling.
 */
package com.zenvemex.iyc.service;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonAlert;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonCustomButton;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.JurisdictionLoader;
import com.zenvemex.iyc.util.RequestTemplateMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's loading and sending through its services, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class JurisdictionServiceTest {

    private StubServer server;
    /**
     * Answers of the asynchronous calls in arrival order, each stored as {success, error} and read
     * by the tests at index 0 and 1.
     */
    private final List<Object[]> calls = new ArrayList<Object[]>();
    /**
     * Records every callback instead of asserting inside it. Assertions then run on the test
     * thread, and a repeated callback shows up as a second entry.
     */
    private final ServiceUtils.CompletionHandlerWithError handler = new ServiceUtils.CompletionHandlerWithError() {
        @Override
        public void call(boolean success, GsonOpen010Error error) {
            calls.add(new Object[]{success, error});
        }
    };

    @Before
    public void startServer() {
        // The server has to be up before the activity is built, because the activity's start-up
        // loads from it.
        server = TestServer.start();
        // The start-up of the home loads the jurisdiction list and the current one.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the alert categories as well as the jurisdiction keeps tests from starting
        // while only part of the details is stored.
        TestServer.await(() -> ApplicationController.getCurrentJurisdiction() != null
                && !ApplicationController.getCurrentJurisdiction().getAlertCategories().isEmpty());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The first answer of a call.
     */
    private Object[] awaitCall() {
        TestServer.await(() -> !calls.isEmpty());
        // Only the first answer is returned, and clearing drops any later ones. A test that must
        // prove a single answer checks calls.size() before calling this.
        Object[] first = calls.get(0);
        calls.clear();
        return first;
    }

    @Test
    public void jurisdictionListAndDetailsLandInTheDatabase() {
        assertEquals(2, Jurisdiction.getJurisdictionsList().size());
        Jurisdiction jurisdiction = Jurisdiction.getJurisdictionWithId("J1");
        assertEquals("Northtown", jurisdiction.getName());
        assertEquals(4, jurisdiction.getGeo_perimeter().size());
        assertEquals(5, jurisdiction.getButtons().size());
        assertEquals(3, Service.getServices("J1", null, true).size());
        assertEquals(2, jurisdiction.getNewsCategory().size());
        assertEquals(4, jurisdiction.getAlertCategories().size());

        // Subscribing the first news category gives the refresh a category to fetch entries for;
        // the check below looks for entries of category n1.
        jurisdiction.getNewsCategory().get(0).setSubscribed(true);
        // The news refresh answers once its sources are stored; the main looper runs the answer
        // as soon as it is posted.
        final Boolean[] storedAtAnswer = {null};
        // The array holds three states: null while no answer has come, then whether entries of n1
        // were already in the database when the callback ran.
        NewsService.updateNewsCategoriesForCurrentJurisdiction(false, (success, error) ->
                storedAtAnswer[0] = !NewsEntry.getNewsEntryWithCategoryId("n1").isEmpty());
        // Idles the main looper until the answer arrives or 20,000 ms of wall time pass. On
        // timeout the value stays null, and the assertion against true fails.
        for (long end = System.currentTimeMillis() + 20000; storedAtAnswer[0] == null && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, storedAtAnswer[0]);
    }

    @Test
    public void servicesThatFailToLoadAreReportedAndLoadedOnTheRetry() {
        Jurisdiction northtown = ApplicationController.getCurrentJurisdiction();
        // Emptying the service table makes the final count prove that the services came from the
        // retry, not from the start-up load.
        ApplicationController.getDatabaseInstance().delete(Service.TABLE_NAME, null, null);
        // A reload time of the epoch (0 ms) makes J1 look as old as possible, so the loader
        // fetches it again.
        northtown.setReloaded_at(new Date(0));
        JurisdictionLoader.loadJurisdiction(northtown, handler);
        // The details are asked for; the services, asked for after them, find no server.
        TestServer.start().stop();
        assertEquals(false, awaitCall()[0]);
        // Pointing the default data's server url back at the server from startServer lets the
        // second load reach the services.
        ApplicationController.getDefaultData().setServer_url(server.getUrl());
        JurisdictionLoader.loadJurisdiction(northtown, handler);
        assertEquals(true, awaitCall()[0]);
        assertEquals(3, Service.getServices("J1", null, true).size());
    }

    @Test
    public void publicOwnAndFollowedListsAreStored() {
        // The own and followed lists need a signed-in user; the public list is loaded in the same
        // session.
        TestServer.signIn();
        JurisdictionService.loadRequests(handler);
        assertEquals(true, awaitCall()[0]);
        assertEquals(5, Request.getRequestsForCurrentJurisdiction().size());
        JurisdictionService.loadMyRequests(handler);
        assertEquals(true, awaitCall()[0]);
        assertEquals(2, Request.getMyRequestCount());
        JurisdictionService.loadFollowingRequests(handler);
        assertEquals(true, awaitCall()[0]);
        assertEquals(2, Request.getFollowingRequestCount());
    }

    @Test
    public void requestDetailsAndCommentsAreLoaded() {
        // Loading the request list first puts request 102 in the database; the answer of this load
        // is not checked.
        JurisdictionService.loadRequests(handler);
        awaitCall();
        Request request = Request.getRequestWithId("102");
        JurisdictionService.loadRequestDetails(request, handler);
        assertEquals(true, awaitCall()[0]);
        JurisdictionService.loadRequestComments(request, handler);
        assertEquals(true, awaitCall()[0]);
        // Reading request 102 again from the database shows that the comments were stored, not
        // only received.
        assertEquals(2, Request.getRequestWithId("102").getRequestComments().size());
    }

    @Test
    public void followSupportComplaintAndCommentReachTheServer() {
        TestServer.signIn();
        JurisdictionService.loadRequests(handler);
        awaitCall();
        Request request = Request.getRequestWithId("103");
        // The first support of 103 succeeds and makes the signed-in user its one supporter.
        JurisdictionService.sendRequestReiteration(request, handler);
        assertEquals(true, awaitCall()[0]);
        // A repeated support, and a complaint on a supported request, are refused once each.
        JurisdictionService.sendRequestReiteration(Request.getRequestWithId("103"), handler);
        // Waiting for the first answer and then checking the size shows the refusal came through a
        // single callback. The error sits at index 1 and carries the HTTP code.
        TestServer.await(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        assertEquals(403, ((GsonOpen010Error) awaitCall()[1]).code);
        JurisdictionService.sendRequestComplaint(Request.getRequestWithId("103"), handler);
        TestServer.await(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        assertEquals(403, ((GsonOpen010Error) awaitCall()[1]).code);
        // This user has not supported 104, so a complaint on it is accepted.
        JurisdictionService.sendRequestComplaint(Request.getRequestWithId("104"), handler);
        assertEquals(true, awaitCall()[0]);
        JurisdictionService.sendRequestFollow(Request.getRequestWithId("101"), handler);
        assertEquals(true, awaitCall()[0]);
        JurisdictionService.sendRequestComment(Request.getRequestWithId("103"), "The lamp is still out tonight", handler);
        assertEquals(true, awaitCall()[0]);

        // The server's own records confirm each action once. The refused second support added no
        // supporter, and 103 holds two comments after the one sent here.
        assertEquals(1, server.getRequest("103").getAsJsonArray("supporters").size());
        assertEquals(1, server.getRequest("104").getAsJsonArray("complainers").size());
        assertEquals(1, server.getRequest("101").getAsJsonArray("followers").size());
        assertEquals(2, server.getComments("103").size());
    }

    @Test
    public void commentWithAPhotoGoesAsOneMultipartBodyInUtf8() throws Exception {
        TestServer.signIn();
        JurisdictionService.loadRequests(handler);
        awaitCall();
        // An 8×8 RGB PNG in a temporary file is enough for a valid image part.
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", Request.getRequestWithId("103").getToken());
        // The description contains ñ, so it arrives intact only if the multipart body is written
        // and read as UTF-8.
        params.put("description", "La farola sigue apagada, año tras año");
        final Object[] answer = {null};
        // Calls ServiceUtils.performConnection directly with the multipart flag set, the photo as
        // media and POST. The one-element array carries the response out of the lambda.
        ServiceUtils.performConnection(Open010Service.getCommentURL("J1"), params, true,
                new RequestTemplateMedia("image/png", photo.getAbsolutePath()), ServiceUtils.POST_METHOD,
                (response, connection, exception) -> answer[0] = response);
        TestServer.await(() -> answer[0] != null);
        // The newest comment is the last element of the server's list for 103.
        JsonArray comments = server.getComments("103");
        assertEquals("La farola sigue apagada, año tras año",
                comments.get(comments.size() - 1).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void alertsAreStored() {
        JurisdictionService.loadAlerts(handler);
        assertEquals(true, awaitCall()[0]);
        assertEquals(2, ApplicationController.getCurrentJurisdiction().getAlerts().size());
    }

    @Test
    public void aSecondCityLeavesTheFirstCitysDataAndOwnRequestsOfBothAreListed() throws Exception {
        // Loading J1's alerts first gives it data that the second city's load has to leave in
        // place.
        JurisdictionService.loadAlerts(handler);
        awaitCall();
        TestServer.loadCity("J2");
        // J2 withdraws all its alerts and buttons
        Jurisdiction second = Jurisdiction.getJurisdictionWithId("J2");
        // Bulk loads with empty lists for J2 affect J2 only; the counts below show J1 keeps its
        // two alerts, five buttons and two news categories.
        Alert.loadBulkData(new ArrayList<GsonAlert>(), second);
        CustomButton.loadBulkData(new ArrayList<GsonCustomButton>(), second);
        Jurisdiction first = Jurisdiction.getJurisdictionWithId("J1");
        // J1 is made current again, so the filter built below takes J1's services.
        ApplicationController.setCurrentJurisdiction(first);
        assertEquals(2, first.getNewsCategory().size());
        assertEquals(2, first.getAlerts().size());
        assertEquals(5, first.getButtons().size());

        // luis's request 201, in progress, is of J2
        GsonAuthenticationObject tokens = new GsonAuthenticationObject();
        // The other user is signed in by storing tokens directly through
        // ApplicationUser.updateLoginData, without a login call to the server.
        tokens.access_token = "luis-access-token";
        tokens.refresh_token = "luis-refresh-token";
        ApplicationUser.updateLoginData(tokens);
        JurisdictionService.loadMyRequests(handler);
        assertEquals(true, awaitCall()[0]);
        // the own-requests screen's filter, whose services are J1's only
        List<Request> mine = Request.getMyRequests(new FilterStatusAndServices(true).getPredicate());
        // Three own requests are listed, and 201 comes first, although it belongs to J2 and its
        // service is not among J1's.
        assertEquals(3, mine.size());
        assertEquals("201", mine.get(0).getService_request_id());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRepeated() {
        TestServer.signIn();
        // After expiry the server refuses the stored access token, so the load succeeds only if
        // the client refreshes the token and repeats the call.
        server.expireAccessTokens();
        JurisdictionService.loadMyRequests(handler);
        assertEquals(true, awaitCall()[0]);
        // A changed access token shows the refresh took place, and the own-request count shows the
        // repeated call stored its result.
        assertNotEquals("ana-access-token", ApplicationUser.getAccessToken());
        assertEquals(2, Request.getMyRequestCount());
    }

    @Test
    public void errorReplyReachesTheHandlerOnce() throws InterruptedException {
        // From here the server answers with error code 503.
        server.setForcedError(503);
        JurisdictionService.loadRequests(handler);
        TestServer.await(() -> !calls.isEmpty());
        // After the first answer, 200 ms of sleep and one more await pass give a duplicate
        // callback time to land before the size is checked.
        Thread.sleep(200);
        TestServer.await(() -> true);
        assertEquals(1, calls.size());
        assertFalse((Boolean) calls.get(0)[0]);
        assertEquals(503, ((GsonOpen010Error) calls.get(0)[1]).code);
    }

    @Test
    public void serverAddressThatIsNoUrlEndsAsFailure() {
        // Without a scheme the address is not a valid URL. The load has to end in a failed
        // callback rather than an exception or no answer.
        ApplicationController.getDefaultData().setServer_url("127.0.0.1:" + server.getPort());
        JurisdictionService.loadRequests(handler);
        assertEquals(false, awaitCall()[0]);
    }
}
