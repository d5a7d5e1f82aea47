/*
 * Drives a Facebook sign-in and trades its access token for a login with the app's own server. The
 * constructor takes the host Activity, which must also implement FacebookLoginDelegate, and wires
 * the status callback into a UiLifecycleHelper exposed through getUiHelper. When the Facebook
 * session reports it is open, the user's profile is requested, and the names, the session token,
 * the current jurisdiction and the push registration id are posted to the Facebook login URL. Once
 * the server reply is handled, either login data is stored and the delegate told of success or an
 * error message is shown, and then the Facebook session is closed and cleared and the wait dialog
 * dismissed.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FacebookLoginService
{

    /**
     * Returns the helper made in the constructor, which has the status callback below wired in, so
     * session changes seen by this helper reach onSessionStateChange.
     */
    public UiLifecycleHelper getUiHelper()
    {
        return uiHelper;
    }

    private UiLifecycleHelper uiHelper;
    private Activity          mContext;

    /**
     * Same object as mContext, cast to the delegate interface; the constructor throws
     * ClassCastException if the Activity does not implement FacebookLoginDelegate.
     */
    private FacebookLoginDelegate mDelegate;

    /**
     * Fixed-size list from Arrays.asList: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email", "user_birthday", "public_profile", "user_status");

    public FacebookLoginService(Activity context)
    {
        mContext = context;
        mDelegate = (FacebookLoginDelegate) context;
        // Field initializers run before the constructor body, so callback is already set here even
        // though it is declared further down.
        uiHelper = new UiLifecycleHelper(context, callback);
    }

    /**
     * Every session status change, whatever its state or exception, goes to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Acts only on an open session; closed or opening sessions and reported exceptions pass
     * through with no effect. The wait dialog is shown before the asynchronous profile request,
     * and each branch of the request callback leads to dismissDialog.
     */
    private void onSessionStateChange(final Session session, final SessionState sessionState, final Exception exception)
    {
        if (session != null && session.isOpened())
        {
            Log.d("DEBUG", "facebook session is open ");
            mDelegate.showWaitDialog();
            Request.executeMeRequestAsync(session, new Request.GraphUserCallback()
            {

                @Override
                public void onCompleted(GraphUser user, Response response)
                {
                    if (user != null)
                    {
                        loginFacebookUser(user, session);
                    }
                    else
                    {
                        // No profile came back: the wait ends and an error is shown, and the
                        // Facebook session is closed only when the user taps the message's button.
                        mDelegate.dismissDialog();

                        Utils.toast(mContext, mContext.getString(R.string.error_user_facebook_authentication),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        callFacebookLogout();
                                    }
                                }).show();
                    }
                }
            });
        }

    }

    /**
     * Builds the POST body for the server. first_name and last_name are left out when the profile
     * lacks them, and jurisdiction_id only goes in when a current jurisdiction is set.
     */
    public void loginFacebookUser(GraphUser user, Session session)
    {
        String url = Open010Service.getLoginFBURL();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", "YOUR_OPEN010_CLIENT_ID");
        params.put("app_key", ApplicationController.getDefaultData().getApi_key());
        params.put("remote_access_token", session.getAccessToken());
        if (user.getFirstName() != null)
            params.put("first_name", user.getFirstName());
        if (user.getLastName() != null)
            params.put("last_name", user.getLastName());
        if (ApplicationController.getCurrentJurisdiction() != null)
        {
            params.put("jurisdiction_id", ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
        }
        // notification_account_code and device_type go in together or not at all; an id made only
        // of spaces, such as "  ", counts as absent because it is trimmed before the empty check.
        String notification_code = StorageGCM.getRegistrationId(ApplicationController.getApplication().getBaseContext());
        if (notification_code != null && !notification_code.trim().isEmpty())
        {
            params.put("notification_account_code", notification_code);
            params.put("device_type", Open010Service.DEVICE_TYPE);
        }
        // 2xx with a non-empty body is parsed as GsonAuthenticationObject. 4xx is parsed as an
        // array of errors and only the first is kept. Any other status, an empty 2xx body or a
        // parse exception leaves object null, which shows the sign-in failure message.
        ServiceUtils.performConnection(url, params, false, "POST", new ServiceUtils.ConnectionCompletionHandler()
        {
            @Override
            public void call(Object result, HttpURLConnection connection, Exception error)
            {
                // After parsing, this holds either a GsonAuthenticationObject or a
                // GsonOpen010Error, or stays null; the instanceof test below tells the first two
                // apart.
                Object object = null;
                try
                {
                    String jsonResponseString = (String) result;
                    // Dates in the reply must have the form year-month-day, a literal T, the time,
                    // then a numeric zone offset for the pattern letter Z.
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
                        // An empty error array leaves object null, so the generic Facebook failure
                        // message is shown.
                        if (responseModel.size() > 0)
                            object = responseModel.get(0);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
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
                            // A description that mentions "invalid_grant" gets the app's localized
                            // invalid-grant text instead of the raw server wording.
                            if (errorObject.getDescription(mContext.getResources()).contains("invalid_grant"))
                            {
                                Utils.toast(mContext, mContext.getString(R.string.error_user_invalid_grant)).show();
                            }
                            else if (errorObject.getDescription(mContext.getResources()) != null)
                            {
                                Utils.toast(mContext, errorObject.getDescription(mContext.getResources())).show();
                            }
                        }
                        else
                        {
                            // The error object has no description, so the generic Facebook failure
                            // message stands in.
                            Utils.toast(mContext, mContext.getString(R.string.error_user_facebook_authentication)).show();
                        }

                    }
                    else
                    {
                        GsonAuthenticationObject successObject = (GsonAuthenticationObject) object;
                        // Only a reply carrying access_token counts as a login; it is stored
                        // before the delegate is told, so the delegate sees the new login data.
                        if (successObject.access_token != null)
                        {
                            ApplicationUser.updateLoginData(successObject);
                            mDelegate.onLoginSuccessful();
                        }
                        else
                        {
                            // A 2xx reply without a token means the login was refused: any stored
                            // login data is removed so the user is left signed out.
                            ApplicationUser.deleteLoginData();
                            Utils.toast(mContext, mContext.getString(R.string.error_user_login_invalid)).show();
                        }
                    }
                }
                else
                {
                    Utils.toast(mContext, mContext.getString(R.string.error_user_facebook_authentication)).show();
                }
                // The Facebook session is closed after every handled reply, success or not, so the
                // Facebook token serves only this exchange and the server's own token is what
                // remains.
                callFacebookLogout();
                mDelegate.dismissDialog();
            }
        });
    }

    /**
     * With an active session, it is closed and its token cleared unless already closed. With none,
     * a new session for the Activity is made active and then closed and cleared, so token
     * information cached by the Facebook SDK is wiped as well.
     */
    public void callFacebookLogout()
    {
        Session session = Session.getActiveSession();
        if (session != null)
        {
            if (!session.isClosed())
            {
                session.closeAndClearTokenInformation();
            }
        }
        else
        {
            session = new Session(mContext);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Implemented by the Activity handed to the constructor. showWaitDialog is called when the
     * profile request starts, dismissDialog when the request or the server exchange ends, and
     * onLoginSuccessful only after a server token is stored.
     */
    public interface FacebookLoginDelegate
    {
        public void showWaitDialog();

        public void dismissDialog();

        public void onLoginSuccessful();

    }
}
