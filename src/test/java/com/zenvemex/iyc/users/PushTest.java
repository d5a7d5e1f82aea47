/*
 * Checks that each push message type ends in a notification whose tap opens the right screen. The
 * push helper broadcasts a GCM receive intent and confirms that the receiver started
 * GcmIntentService. It then runs that service by hand and reads the Intent wrapped by the posted
 * notification's PendingIntent. The test signs in and loads a city on a StubServer first, and
 * stops the server in finally even when an assertion fails. Notification ids are a per-type base
 * plus the message id's hashCode, so each type and id pair has its own slot.
 */
package com.zenvemex.iyc.users;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenvemex.iyc.BuildConfig;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.alert.AlertViewNotificationActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.service.notification.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Delivers a push message to the app's receiver as the host does, runs the service it starts,
     * and returns what the notification posted under the given id opens.
     */
    private static Intent push(String type, String id, int notificationId) {
        Application app = RuntimeEnvironment.getApplication();
        // The category is the application id, the way a GCM message is addressed to one package;
        // type, id and msg are the extras the app reads to pick the screen and text.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(BuildConfig.APPLICATION_ID)
                .putExtra("type", type).putExtra("id", id).putExtra("msg", "Message " + type);
        app.sendOrderedBroadcast(message, null);
        // The receiver does not handle the message itself; it starts a service, and the test takes
        // that start request and checks its target.
        TestServer.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the service is built from the
        // captured intent and handleIntent is driven directly.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.await(() -> shadowOf(manager).getNotification(notificationId) != null);
        // contentIntent is a PendingIntent; its shadow keeps the Intent it wraps, which names the
        // screen a tap would open.
        return shadowOf(shadowOf(manager).getNotification(notificationId).contentIntent).getSavedIntent();
    }

    @Test
    public void eachMessageTypePostsANotificationOpeningItsScreen() throws Exception {
        StubServer server = TestServer.start();
        try {
            TestServer.signIn();
            TestServer.loadCity("J1");
            // For "101", hashCode is 49·961 + 48·31 + 49 = 48626, so the update notification sits
            // at 148626; comments use base 200000, type "2" 300000 and alerts 800000.
            Intent update = push("0", "101", 100000 + "101".hashCode());
            assertEquals(RequestViewActivity.class.getName(), update.getComponent().getClassName());
            assertEquals("101", update.getStringExtra(RequestViewActivity.SERVICE_REQUEST_ID));
            assertFalse(update.getBooleanExtra(RequestViewActivity.SHOW_COMMENTS, false));
            Intent comment = push("1", "102", 200000 + "102".hashCode());
            assertEquals(RequestViewActivity.class.getName(), comment.getComponent().getClassName());
            assertEquals("102", comment.getStringExtra(RequestViewActivity.SERVICE_REQUEST_ID));
            assertTrue(comment.getBooleanExtra(RequestViewActivity.SHOW_COMMENTS, false));
            assertEquals(MainActivity.class.getName(), push("2", "n1", 300000 + "n1".hashCode()).getComponent().getClassName());
            Intent alert = push("3", "501", 800000 + "501".hashCode());
            assertEquals(AlertViewNotificationActivity.class.getName(), alert.getComponent().getClassName());
            assertEquals("501", alert.getStringExtra("alert_code"));
        } finally {
            server.stop();
        }
    }
}
