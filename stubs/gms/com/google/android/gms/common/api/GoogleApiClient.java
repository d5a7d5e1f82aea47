/*
 * Stand-in for Google Play services' GoogleApiClient (not served for this old API), written for this
 * app. Sign-in is not rebuilt: connect() succeeds when the device's AccountManager holds a Google
 * account, and fails with SIGN_IN_REQUIRED when it holds none.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult result); }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** Every API and scope is granted: there is no server to ask. */
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            // The api argument is dropped, so build() never checks that one was added; Play
            // services' build() throws when no API was added.
            return this;
        }

        public Builder addScope(Scope scope) {
            // The scope is ignored in this stub, while Play services keeps the requested scopes
            // for sign-in.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private final Runnable finishConnect = new Runnable() {
        @Override
        public void run() {
            if (AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE).length > 0) {
                state = CONNECTED;
                for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks))
                    callback.onConnected(null);
            } else {
                state = DISCONNECTED;
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
                for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners))
                    listener.onConnectionFailed(result);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    /** The result is posted to the main looper; a second call while connecting or connected does nothing. */
    public void connect() {
        if (state != DISCONNECTED)
            return;
        state = CONNECTING;
        handler.post(finishConnect);
    }

    public void disconnect() {
        handler.removeCallbacks(finishConnect);
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }
}
