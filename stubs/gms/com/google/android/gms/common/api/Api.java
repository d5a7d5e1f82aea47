/*
 * Stand-in for Google Play services' Api (not served for this old API), written for this app.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions { }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
