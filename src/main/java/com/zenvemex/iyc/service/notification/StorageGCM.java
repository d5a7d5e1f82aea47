package com.zenvemex.iyc.service.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvemex.iyc.BuildConfig;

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
}
