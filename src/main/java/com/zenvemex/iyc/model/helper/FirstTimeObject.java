/*
 * Records whether the first launch has happened, using a private SharedPreferences file.
 * saveFirstLaunch writes the FIRST_LAUNCH key and isFirstLaunchSaved only checks that the key
 * exists, not its value. Calling clear empties the whole file, so the check returns false again.
 */
package com.zenvemex.iyc.model.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvemex.iyc.ApplicationController;

public class FirstTimeObject {

    private static final String PREFS_USER_FIRST_TIME = "PREFS_USER_FIRST_TIME";
    private static final String FIRST_LAUNCH = "FIRST_LAUNCH";

    /**
     * Uses the caller's context rather than the application, but opens the same private file, so
     * it resets the flag read by isFirstLaunchSaved.
     */
    public static void clear(Context mContext){
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_USER_FIRST_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear().apply();
    }

    public static void saveFirstLaunch(){
        SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_FIRST_TIME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(FIRST_LAUNCH, true).apply();
    }

    public static boolean isFirstLaunchSaved(){
        return ApplicationController.getApplication().getSharedPreferences(PREFS_USER_FIRST_TIME, Context.MODE_PRIVATE).contains(FIRST_LAUNCH);
    }
}
