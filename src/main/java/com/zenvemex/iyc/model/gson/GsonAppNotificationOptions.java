/*
 * Notification options for in-app delivery; it adds no behaviour to GsonNotificationOptions and
 * passes its four Boolean flags straight to the parent constructor.
 */
package com.zenvemex.iyc.model.gson;

public class GsonAppNotificationOptions extends GsonNotificationOptions {

    private static final String PREFS_APP_NOTIFICATION = "APP_PREFS_RAD";

    public GsonAppNotificationOptions() {
    }

    public GsonAppNotificationOptions(Boolean comentarios, Boolean solicitudes, Boolean alertas, Boolean seguidos) {
        super(comentarios, solicitudes, alertas, seguidos);
    }
}
