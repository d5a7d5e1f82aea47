package com.zenvemex.iyc.users;

import android.app.Application;
import android.app.Notification;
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

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers a push message to the app's receiver as the host does, and runs the service it starts. */
    private static void push(String type, String id) {
        Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(BuildConfig.APPLICATION_ID)
                .putExtra("type", type).putExtra("id", id).putExtra("msg", "Message " + type);
        app.sendOrderedBroadcast(message, "com.google.android.c2dm.permission.SEND");
        TestServer.await(() -> true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    @Test
    public void eachMessageTypePostsANotificationOpeningItsScreen() {
        StubServer server = TestServer.start();
        try {
            UsersTest.signIn();
            UsersTest.chooseJurisdiction();
            push("0", "101");
            push("1", "102");
            push("2", "n1");
            push("3", "501");
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            TestServer.await(() -> shadowOf(manager).size() == 4);
            Map<String, Intent> opened = new HashMap<String, Intent>();
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
                opened.put(intent.getComponent().getClassName() + intent.getBooleanExtra(RequestViewActivity.SHOW_COMMENTS, false), intent);
            }
            assertEquals("101", opened.get(RequestViewActivity.class.getName() + false).getStringExtra(RequestViewActivity.SERVICE_REQUEST_ID));
            assertEquals("102", opened.get(RequestViewActivity.class.getName() + true).getStringExtra(RequestViewActivity.SERVICE_REQUEST_ID));
            assertTrue(opened.containsKey(MainActivity.class.getName() + false));
            assertEquals("501", opened.get(AlertViewNotificationActivity.class.getName() + false).getStringExtra("alert_code"));
        } finally {
            server.stop();
        }
    }
}
