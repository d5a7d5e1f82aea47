/*
 * Signs the user in with a Google account through Google Play services and trades the OAuth token
 * for a login with the app's server. The host Activity, which must implement ConnectionDelegate,
 * receives dialog and success calls. connect() starts the GoogleApiClient; onConnectionFailed
 * records the failure's resolution and error code, and resolveSignInError launches the resolution
 * or shows a dialog, after which processActivityResult takes the result code and reconnects. On
 * connection, onConnected reads the current Person and loginGoogleTask fetches a token off the
 * main thread, then loginGoogleUser posts it with profile fields. signInProgress and
 * mSignInClicked are shared by all these callbacks and decide when a failure is resolved at once
 * and whether a fetched token is sent to the server.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.notification.StorageGCM;
import com.zenvemex.iyc.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class GoogleLoginService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * The host Activity, used both to start resolution and consent screens for a result and as the
     * context for dialogs and messages.
     */
    private Activity              mContext;
    /* Request code used to invoke sign in user interactions. */
    public static final int       RC_SIGN_IN               = 0;
    /**
     * No sign-in pending: connection failures are recorded but not resolved.
     */
    public static final int       STATE_DEFAULT            = 0;
    /**
     * The user asked to sign in, so onConnectionFailed resolves each new failure right away.
     */
    public static final int       STATE_SIGN_IN            = 1;
    /**
     * A resolution screen is showing; while in this state onConnectionFailed neither records nor
     * resolves failures, so the pending resolution is not replaced.
     */
    public static final int       STATE_IN_PROGRESS        = 2;

    /**
     * Request code for the consent screen started from a UserRecoverableAuthException, kept apart
     * from RC_SIGN_IN (0) so the two results can be told apart.
     */
    public static final int       REQUEST_AUTHORIZATION    = 60;

    public static final String    SAVED_PROGRESS           = "sign_in_progress";

    /* Google Api Client */
    private GoogleApiClient       mGoogleApiClient;

    /* Track whether the sign-in button has been clicked so that we know to resolve all issues preventing sign-in without waiting. */
    private boolean               mSignInClicked;

    /**
     * Resolution from the latest recorded failure; when it is null, resolveSignInError falls back
     * to a dialog instead of launching it.
     */
    private PendingIntent         mSignInIntent;
    /**
     * Error code of that same failure, checked by GooglePlayServicesUtil for whether the user can
     * fix it. Until a failure is recorded it is 0.
     */
    private int                   mSignInError;

    /**
     * Holds one of STATE_DEFAULT, STATE_SIGN_IN or STATE_IN_PROGRESS; it starts at 0, which is
     * STATE_DEFAULT.
     */
    private int                   signInProgress;

    /**
     * Cached Google profile. onConnected overwrites it on every connection, possibly with null,
     * and loginGoogleTask queries the profile only when this is null.
     */
    private Person                person;

    private ConnectionDelegate    mDelegate;

    /**
     * Written on the background thread of loginGoogleTask and read later by loginGoogleUser, both
     * to send it and to invalidate it when the server rejects it.
     */
    private String                accessToken;

    public int getSignInProgress()
    {
        return signInProgress;
    }

    /**
     * Accepts any int; the checks in this class only recognise the three STATE_ values.
     */
    public void setSignInProgress(int signInProgress)
    {
        this.signInProgress = signInProgress;
    }

    /**
     * Throws ClassCastException if the Activity does not implement ConnectionDelegate. The client
     * is built but not connected; connect() has to be called before any callback runs.
     */
    public GoogleLoginService(Activity context)
    {
        this.mContext = context;
        mDelegate = (ConnectionDelegate) context;
        mGoogleApiClient = buildGoogleApiClient();

    }

    private GoogleApiClient buildGoogleApiClient()
    {
        // Registers this object for both connection callbacks and asks for the Plus API with the
        // profile and login scopes, which the getCurrentPerson and getAccountName calls need.
        return new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE).addScope(Plus.SCOPE_PLUS_LOGIN).build();
    }

    /**
     * RESULT_OK moves to STATE_SIGN_IN, so a further failure on reconnect is resolved at once; a
     * cancelled screen moves to STATE_DEFAULT, where failures are only recorded. Either way the
     * client reconnects unless a connection is already under way, which ends in onConnected or
     * onConnectionFailed.
     */
    public void processActivityResult(int responseCode)
    {
        if (responseCode == Activity.RESULT_OK)
        {
            signInProgress = STATE_SIGN_IN;
        }
        else
        {
            signInProgress = STATE_DEFAULT;
        }

        if (!mGoogleApiClient.isConnecting())
        {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Stored login data is cleared first. mSignInClicked marks that a token obtained later may be
     * sent to the server. A connected client fetches the token at once, and one still connecting
     * fetches it from onConnected; otherwise the last recorded failure is resolved.
     */
    public void loginWithGoogle()
    {
        ApplicationUser.deleteLoginData();

        mSignInClicked = true;
        if (!mGoogleApiClient.isConnected())
        {
            if (!mGoogleApiClient.isConnecting())
                resolveSignInError();
        }
        else
        {
            mDelegate.showWaitDialog();
            loginGoogleTask();
        }
    }

    /**
     * GoogleAuthUtil.getToken blocks, so it runs in doInBackground; onPostExecute runs on the main
     * thread, where the profile and delegate calls happen.
     */
    private void loginGoogleTask()
    {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {

            @Override
            protected String doInBackground(Void... params)
            {
                // Cleared first so a failed fetch cannot leave the token of an earlier attempt
                // behind.
                accessToken = null;
                try
                {
                    // The scope string is "oauth2:" followed by space-separated scopes: the email
                    // scope, plus.login and profile.
                    accessToken = GoogleAuthUtil.getToken(
                            mContext.getApplicationContext(),
                            Plus.AccountApi.getAccountName(mGoogleApiClient),
                            "oauth2:https://www.googleapis.com/auth/userinfo.email " + "https://www.googleapis.com/auth/plus.login profile");

                }
                catch (UserRecoverableAuthException e)
                {
                    // Started in the app's own task, so that its result comes back to the screen.
                    Intent in = e.getIntent();
                    in.addFlags(Intent.FLAG_FROM_BACKGROUND);
                    mContext.startActivityForResult(in, REQUEST_AUTHORIZATION);

                }
                catch (Exception e)
                {
                    // Any other failure leaves accessToken null, which makes onPostExecute just
                    // dismiss the wait dialog with no message.
                    e.printStackTrace();
                }

                if (accessToken != null)
                    return accessToken;

                return null;
            }

            @Override
            protected void onPostExecute(String token)
            {
                super.onPostExecute(token);
                if (token != null)
                {
                    if (person == null)
                        person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

                    // Without mSignInClicked the connection came from connect() or a reconnect
                    // rather than a sign-in request, so the token is fetched but nothing is
                    // posted.
                    if (person != null && mSignInClicked)
                    {
                        loginGoogleUser(person);
                    }
                    else
                    {
                        mDelegate.dismissDialog();
                    }
                }
                else
                {
                    mDelegate.dismissDialog();
                }
            }
        };
        task.execute();

    }

    /**
     * Starts the connection; the outcome arrives in onConnected or onConnectionFailed.
     */
    public void connect()
    {
        mGoogleApiClient.connect();
    }

    public void disconnect()
    {
        // A client that is still connecting is left as it is.
        if (mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Posts the Google token and profile to the server. username is the account name in lower case
     * and is only added while the client is connected; names are added only when present.
     */
    private void loginGoogleUser(Person currentUser)
    {
        String url = Open010Service.getLoginGoogleURL();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("google_token", accessToken);
        params.put("user_id", currentUser.getId());

        if (mGoogleApiClient.isConnected())
        {
            String email = Plus.AccountApi.getAccountName(mGoogleApiClient).toLowerCase();
            params.put("username", email);
        }

        params.put("app_key", ApplicationController.getDefaultData().getApi_key());
        if (currentUser.getName() != null)
        {
            if (currentUser.getName().getGivenName() != null)
                params.put("first_name", currentUser.getName().getGivenName());
            if (currentUser.getName().getFamilyName() != null)
                params.put("last_name", currentUser.getName().getFamilyName());
        }
        if (currentUser.getImage().getUrl() != null)
        {
            params.put("avatar", currentUser.getImage().getUrl());
        }

        // As with the other login services, both notification fields are added only for a
        // registration id that is not blank after trimming.
        String notification_code = StorageGCM.getRegistrationId(ApplicationController.getApplication().getBaseContext());
        if (notification_code != null && !notification_code.trim().isEmpty())
        {
            params.put("notification_account_code", notification_code);
            params.put("device_type", Open010Service.DEVICE_TYPE);
        }

        params.put("client_id", "YOUR_OPEN010_CLIENT_ID");
        // The wait dialog is dismissed before any result handling. Unparsed responses, and
        // statuses outside 2xx and 4xx, show the sign-in failure message.
        ServiceUtils.performConnection(url, params, false, "POST", new ServiceUtils.ConnectionCompletionHandler()
        {
            @Override
            public void call(Object result, HttpURLConnection connection, Exception error)
            {
                Object object = null;
                try
                {
                    String jsonResponseString = (String) result;
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                    if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300 && !jsonResponseString.isEmpty())
                    {
                        object = gson.fromJson(jsonResponseString, new TypeToken<GsonAuthenticationObject>()
                        {
                        }.getType());
                        ApplicationUser.updateLoginData((GsonAuthenticationObject) object);

                    }
                    else if (connection.getResponseCode() >= 400 && connection.getResponseCode() < 500)
                    {
                        ArrayList<GsonOpen010Error> responseModel = gson.fromJson(jsonResponseString, new TypeToken<ArrayList<GsonOpen010Error>>()
                        {
                        }.getType());
                        if (responseModel.size() > 0)
                            object = responseModel.get(0);
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                mDelegate.dismissDialog();
                if (object != null)
                {
                    boolean isError = false;
                    if (!(object instanceof GsonAuthenticationObject))
                        isError = true;

                    if (isError)
                    {

                        GsonOpen010Error errorObject = (GsonOpen010Error) object;
                        if (errorObject.getDescription(mContext.getResources()) != null)
                        {
                            if (errorObject.getDescription(mContext.getResources()).contains("invalid_grant"))
                            {
                                Utils.toast(mContext, mContext.getString(R.string.error_user_invalid_grant)).show();
                            }
                            else if (errorObject.getDescription(mContext.getResources()).contains("google_token") && accessToken != null)
                            {
                                GoogleAuthUtil.invalidateToken(mContext, accessToken);
                            }
                            else if (errorObject.getDescription(mContext.getResources()) != null)
                            {
                                Utils.toast(mContext, errorObject.getDescription(mContext.getResources())).show();
                            }
                        }
                        else
                        {
                            Utils.toast(mContext, mContext.getString(R.string.error_user_google_authentication)).show();
                        }

                    }
                    else
                    {
                        GsonAuthenticationObject successObject = (GsonAuthenticationObject) object;
                        // On success the default account is cleared and the client disconnected,
                        // so a later Google sign-in prompts for an account again; the delegate is
                        // told last.
                        if (successObject.access_token != null)
                        {
                            ApplicationUser.updateLoginData(successObject);
                            if (mGoogleApiClient.isConnected())
                            {
                                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                            }
                            mGoogleApiClient.disconnect();
                            mDelegate.onLoginSuccessful();
                        }
                        else
                        {
                            // Token missing: the account is cleared and the client reconnected to
                            // get a fresh failure. With mSignInClicked false and STATE_DEFAULT,
                            // that failure is only recorded, and a token fetched on reconnect is
                            // not posted until the user asks again.
                            if (mGoogleApiClient.isConnected())
                            {
                                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                            }
                            mGoogleApiClient.disconnect();
                            mGoogleApiClient.connect();
                            mSignInClicked = false;
                            signInProgress = STATE_DEFAULT;
                            ApplicationUser.deleteLoginData();
                            Utils.toast(mContext, mContext.getString(R.string.error_user_login_invalid)).show();
                        }
                    }
                }
                else
                {
                    Utils.toast(mContext, mContext.getString(R.string.error_user_google_authentication)).show();
                }
            }
        });

    }

    @Override
    public void onConnected(Bundle connectionHint)
    {

        // Each connection reloads the profile, so a cached person from an earlier account is
        // replaced.
        person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

        if (person != null)
        {

            // The task runs asynchronously, so resetting the state right after starting it does
            // not affect the fetch; whether the token is posted depends only on mSignInClicked.
            loginGoogleTask();
            signInProgress = STATE_DEFAULT;
        }
        else
        {
            // No profile means the sign-in cannot go on: a reconnect would find none either. The
            // wait ends, and later failures are recorded again.
            signInProgress = STATE_DEFAULT;
            mDelegate.dismissDialog();
            if (mSignInClicked)
                Utils.toast(mContext, mContext.getString(R.string.error_user_google_authentication)).show();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // The wait dialog is dismissed for every failure, even one that is ignored below.
        mDelegate.dismissDialog();
        if (signInProgress != STATE_IN_PROGRESS)
        {
            mSignInIntent = result.getResolution();
            mSignInError = result.getErrorCode();

            if (signInProgress == STATE_SIGN_IN)
            {
                // STATE_SIGN_IN indicates the user already clicked the sign in button
                // so we should continue processing errors until the user is signed in
                // or they click cancel.
                resolveSignInError();

            }
        }
    }

    /**
     * With a stored resolution, the state becomes STATE_IN_PROGRESS and the resolution is launched
     * under RC_SIGN_IN. Without one, a dialog is shown: if no failure was recorded yet,
     * mSignInError is 0 (ConnectionResult.SUCCESS), which is not user-recoverable, so the app's
     * own alert appears rather than the Play services dialog.
     */
    private void resolveSignInError()
    {
        if (mSignInIntent != null)
        {
            // We have an intent which will allow our user to sign in or resolve an error. For example if the user needs to select an account to sign in with,
            // or if they need to consent to the permissions your app is requesting.

            try
            {
                // Send the pending intent that we stored on the most recent onConnectionFailed callback. This will allow the user to resolve the error currently
                // preventing our connection to Google Play services.
                signInProgress = STATE_IN_PROGRESS;
                mDelegate.showWaitDialog();
                mContext.startIntentSenderForResult(mSignInIntent.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);

            }
            catch (IntentSender.SendIntentException e)
            {
                // The intent was canceled before it was sent. Return to the default state and attempt to connect to get an updated ConnectionResult.

                signInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
            }
        }
        else
        {
            // Google Play services wasn't able to provide an intent for some error types, so we show the default Google Play services error dialog which
            // may still start an intent on our behalf if the user can resolve the issue.

            mDelegate.dismissDialog();

            if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError))
            {

                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(mSignInError, mContext, RC_SIGN_IN, new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {

                        // Cancelling the Play services dialog drops back to STATE_DEFAULT, so
                        // later failures are recorded but not resolved.
                        signInProgress = STATE_DEFAULT;

                    }
                });
                dialog.show();
            }
            else
            {

                // No default Google Play Services error to display.
                {

                    Dialog dialog = new AlertDialog.Builder(mContext).setMessage(R.string.error_google_auth).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The OK button clears the chosen account and reconnects so a new
                            // failure and resolution can be recorded, with the state reset so that
                            // failure waits for the next sign-in request.
                            if (mGoogleApiClient.isConnected())
                            {
                                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                            }
                            mGoogleApiClient.disconnect();
                            mGoogleApiClient.connect();
                            signInProgress = STATE_DEFAULT;

                        }
                    }).create();

                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // The suspension cause is not looked at; every suspension triggers an immediate reconnect.
        mGoogleApiClient.connect();
    }

    /**
     * Implemented by the Activity passed to the constructor. showWaitDialog comes from
     * loginWithGoogle and resolveSignInError, dismissDialog from failures, empty fetches and
     * server replies, and onLoginSuccessful only after a server token is stored.
     */
    public interface ConnectionDelegate
    {
        public void showWaitDialog();

        public void dismissDialog();

        public void onLoginSuccessful();
    }

}
