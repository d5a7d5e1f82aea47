/*
 * Stand-in for Google Play services' GoogleAuthException (not served for this old API), written for this app.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
