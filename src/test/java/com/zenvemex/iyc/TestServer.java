package com.zenvemex.iyc;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonJurisdiction;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.Open010Service;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.JurisdictionLoader;

import org.robolectric.Shadows;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;

/**
 * Starts the stand-in server on a free port, points the app's settings at it, and waits for the
 * app's background loads.
 */
public final class TestServer {

    private TestServer() {
    }

    public static StubServer start() {
        StubServer server = StubServer.start(0);
        // The image loader outlives each test's app: loads an earlier test started are dropped, so
        // that their callbacks do not reach this test's screens.
        ImageLoader.getInstance().stop();
        // Facebook's own settings calls are kept off the network.
        com.facebook.Settings.setExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        ApplicationController.getDefaultData().setServer_url(server.getUrl());
        return server;
    }

    /**
     * Stores the server's jurisdictions as the start-up does, makes the given one current and
     * loads its data.
     */
    public static void loadCity(String jurisdictionId) throws Exception {
        ArrayList<GsonJurisdiction> list = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create().fromJson(
                new InputStreamReader(new URL(Open010Service.getJurisdictionURL()).openStream(), "UTF-8"),
                new TypeToken<ArrayList<GsonJurisdiction>>() {
                }.getType());
        Jurisdiction.loadBulkData(list);
        ApplicationController.setCurrentJurisdiction(Jurisdiction.getJurisdictionWithId(jurisdictionId));
        final boolean[] done = {false};
        JurisdictionLoader.loadJurisdiction(ApplicationController.getCurrentJurisdiction(), new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, com.zenvemex.iyc.model.gson.GsonOpen010Error error) {
                done[0] = success;
            }
        });
        await(() -> done[0]);
    }

    /** Loads the current city's services again, as the city's reload does. */
    public static void loadServices() {
        final boolean[] done = {false};
        JurisdictionService.loadServices(ApplicationController.getCurrentJurisdiction(), (success, error) -> done[0] = success);
        await(() -> done[0]);
    }

    /** Signs in the seeded user ana and loads her profile, as a sign-in leaves the app. */
    public static void signIn() {
        GsonAuthenticationObject tokens = new GsonAuthenticationObject();
        tokens.access_token = "ana-access-token";
        tokens.refresh_token = "ana-refresh-token";
        ApplicationUser.updateLoginData(tokens);
        final boolean[] done = {false};
        ConfigurationService.loadUserData((success, error) -> done[0] = success);
        await(() -> done[0]);
    }

    /** Shows the image at that address in a view of its own, and waits until it is shown: a load of it begun earlier has ended too. */
    public static void awaitImage(String uri) {
        final boolean[] shown = {false};
        ImageLoader.getInstance().displayImage(uri, new ImageView(ApplicationController.getApplication()), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                shown[0] = true;
            }
        });
        await(() -> shown[0]);
    }

    /**
     * Runs the main looper (where AsyncTasks deliver their results) until the condition holds.
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("Timed out waiting for the app");
    }
}
