/*
 * Stand-in for Google Play services' Scope (not served for this old API), written for this app.
 */
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
