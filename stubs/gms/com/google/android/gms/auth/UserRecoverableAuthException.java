/*
 * Stand-in for Google Play services' UserRecoverableAuthException (not served for this old API),
 * written for this app.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen that lets the user resolve the problem. */
    public Intent getIntent() {
        return intent;
    }
}
