package com.zenvemex.iyc.service.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenvemex.iyc.BuildConfig;
import com.zenvemex.iyc.service.Open010Service;

import java.io.IOException;

/**
 * Keeps the push registration id of this device, for the version of the app that registered.
 */
public class StorageGCM {

    private static final String PREFS_GCM = "GCM_PREFS";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    /**
     * The stored id, or "" when none is stored or another version of the app stored it.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE);
        if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != BuildConfig.VERSION_CODE) {
            return "";
        }
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the device for push messages off the main thread, unless this version of the app
     * already has an id, and stores the id with the app version. Sign-in sends it to the server.
     */
    public static void registerInBackground(Context context) {
        final Context appContext = context.getApplicationContext();
        if (!getRegistrationId(appContext).isEmpty()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(appContext).register(Open010Service.SENDER_ID);
                    appContext.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE).edit()
                            .putString(PROPERTY_REG_ID, registrationId)
                            .putInt(PROPERTY_APP_VERSION, BuildConfig.VERSION_CODE)
                            .commit();
                } catch (IOException e) {
                    Log.e("IYC_SERVICE", "GCM registration failed", e);
                }
                return null;
            }
        }.execute();
    }
}
