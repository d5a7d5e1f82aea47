package com.zenvemex.iyc.model.gson;

/**
 * The four notification flags shared by the app and email options. A flag missing from the JSON
 * stays enabled.
 */
public class GsonNotificationOptions {
    private Boolean comments = true;
    private Boolean requests = true;
    private Boolean alerts = true;
    private Boolean follows = true;

    public GsonNotificationOptions() {
    }

    public GsonNotificationOptions(Boolean comentarios, Boolean solicitudes, Boolean alertas, Boolean seguidos) {
        this.comments = comentarios;
        this.requests = solicitudes;
        this.alerts = alertas;
        this.follows = seguidos;
    }

    public Boolean getComments() {
        return comments;
    }

    public Boolean getRequests() {
        return requests;
    }

    public Boolean getAlerts() {
        return alerts;
    }

    public Boolean getFollows() {
        return follows;
    }
}
