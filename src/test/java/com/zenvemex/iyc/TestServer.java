package com.zenvemex.iyc;

import android.os.Looper;

import org.robolectric.Shadows;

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
        ApplicationController.getDefaultData().setServer_url(server.getUrl());
        return server;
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
