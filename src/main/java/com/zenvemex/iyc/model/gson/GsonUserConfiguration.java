/*
 * Groups a user's app and email notification options. Both start as new option objects, so the
 * getters return non-null until a setter or deserialization replaces them. The JSON keys are the
 * singular "app_notification" and "email_notification", which differ from the field names.
 */
package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("ALL")
public class GsonUserConfiguration {
    @SerializedName("app_notification")
    private GsonAppNotificationOptions app_notifications = new GsonAppNotificationOptions();
    @SerializedName("email_notification")
    private GsonEmailNotificationOptions email_notifications = new GsonEmailNotificationOptions();

    public GsonAppNotificationOptions getApp_notifications() {
        return app_notifications;
    }

    public void setApp_notifications(GsonAppNotificationOptions app_notifications) {
        this.app_notifications = app_notifications;
    }

    public GsonEmailNotificationOptions getEmail_notifications() {
        return email_notifications;
    }

    public void setEmail_notifications(GsonEmailNotificationOptions email_notifications) {
        this.email_notifications = email_notifications;
    }
}
