package com.zenvemex.iyc.model.gson;

public class GsonEmailNotificationOptions extends GsonNotificationOptions {

    private static final String PREFS_EMAIL_NOTIFICATION = "EMAIL_PREFS_RAD";

    public GsonEmailNotificationOptions() {
    }

    /**
     * Same four flags as the app options, passed unchanged to the parent constructor.
     */
    public GsonEmailNotificationOptions(Boolean comentarios, Boolean solicitudes, Boolean alertas, Boolean seguidos) {
        super(comentarios, solicitudes, alertas, seguidos);
    }
}
