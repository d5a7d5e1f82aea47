package com.zenvemex.iyc.service.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenvemex.iyc.service.JurisdictionService;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver, one at a time on the IntentService worker
 * thread. The receiver's wake lock is released at the end of every path, including when extras are
 * null.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "IYC_SERVICE";

    /**
     * These values must match the numeric "type" extra sent with each message.
     */
    private static final int TYPE_REQUEST = 0;
    private static final int TYPE_REQUEST_COMMENT = 1;
    private static final int TYPE_NOTICE = 2;
    private static final int TYPE_ALERT = 3;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        if (extras != null) {
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
                sendNotification("Send error: " + extras.toString());
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
                sendNotification("Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Without a "type" extra, nothing is dispatched and nothing is logged.
                String typeString = extras.getString("type");
                if (typeString != null) {
                    int type = Integer.valueOf(typeString);
                    // Values other than 0 to 3 create no notification but are still logged below.
                    switch (type) {
                        case TYPE_REQUEST:
                            JurisdictionService.createRequestNotification(this, extras);
                            break;
                        case TYPE_REQUEST_COMMENT:
                            JurisdictionService.createRequestCommentNotification(this, extras);
                            break;
                        case TYPE_NOTICE:
                            JurisdictionService.createNoticeNotification(this, extras);
                            break;
                        case TYPE_ALERT:
                            JurisdictionService.createAlertNotification(this, extras);
                            break;
                    }

                    // Log the received message.
                    Log.i(TAG, "Received: " + extras.toString());
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {

        sendNotification();
    }

    private void sendNotification() {
    }
}
