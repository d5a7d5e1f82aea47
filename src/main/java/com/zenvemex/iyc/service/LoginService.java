/*
 * Signs a user in, or registers one, with username and password against the app's server and hands
 * the outcome to the calling Activity, which must implement LoginDelegate. loginUser posts the
 * credentials, api key, client id and any push registration id, and the completion handler turns a
 * 2xx body into a GsonAuthenticationObject and a 4xx body into the first of an error array, or a
 * single error object. A reply with a token is stored and reported as success; a tokenless reply
 * with code "901" asks the delegate to offer registration with the same credentials; error
 * descriptions choose between the password recovery dialog and messages.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;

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

public class LoginService
{

    /**
     * register adds register=true to the same request to the login URL; every outcome is reported
     * through the Activity cast to LoginDelegate.
     */
    public static void loginUser(final Activity context, final String user, final String pass, boolean register)
    {
        String url = Open010Service.getLoginURL();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", user);
        params.put("password", pass);
        params.put("app_key", ApplicationController.getDefaultData().getApi_key());
        if (register)
            params.put("register", "true");

        String notification_code = StorageGCM.getRegistrationId(ApplicationController.getApplication().getBaseContext());
        // Any non-null registration id is sent, even an empty one, together with device_type.
        if (notification_code != null)
        {
            params.put("notification_account_code", notification_code);
            params.put("device_type", Open010Service.DEVICE_TYPE);
        }
        params.put("client_id", "YOUR_OPEN010_CLIENT_ID");
        ServiceUtils.performConnection(url, params, "POST", new ServiceUtils.ConnectionCompletionHandler()
        {

            @Override
            public void call(Object result, HttpURLConnection connection, Exception error)
            {
                Object object = null;
                try
                {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

                    // A 2xx body is parsed even if empty. Gson returns null for an empty string,
                    // so that case ends with object null and the failure message.
                    if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300)
                    {
                        String jsonResponseString = (String) result;
                        object = gson.fromJson(jsonResponseString, new TypeToken<GsonAuthenticationObject>()
                        {
                        }.getType());
                    }
                    else if (connection.getResponseCode() >= 400 && connection.getResponseCode() < 500)
                    {
                        String jsonResponseString = (String) result;
                        // A 4xx body may be a JSON array of errors or one error object; parsing an
                        // object as an array throws, and the catch parses it again as a single
                        // GsonOpen010Error. If that also fails, the outer catch leaves object
                        // null.
                        try
                        {
                            ArrayList<GsonOpen010Error> responseModel = gson.fromJson(jsonResponseString, new TypeToken<ArrayList<GsonOpen010Error>>()
                            {
                            }.getType());
                            // An empty error array leaves object null, which ends in the
                            // invalid-login message.
                            if (responseModel.size() > 0)
                                object = responseModel.get(0);
                        }
                        catch (Exception e)
                        {
                            object = gson.fromJson(jsonResponseString, GsonOpen010Error.class);
                        }

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Cast only when the reply arrives, so an Activity that does not implement
                // LoginDelegate fails here with ClassCastException.
                LoginDelegate delegate = (LoginDelegate) context;

                // The wait dialog is dismissed before any outcome is shown, so dialogs opened
                // below are not hidden behind it.
                delegate.dismissDialog();

                if (object != null)
                {
                    boolean isError = false;
                    if (!(object instanceof GsonAuthenticationObject))
                        isError = true;

                    if (isError)
                    {
                        GsonOpen010Error errorObject = null;
                        if (object instanceof GsonOpen010Error)
                            errorObject = (GsonOpen010Error) object;
                        if (errorObject != null)
                        {
                            if (errorObject.getDescription(context.getResources()) != null)
                            {
                                // A description containing "invalid_grant" opens the password
                                // recovery dialog instead of showing a message.
                                if (errorObject.getDescription(context.getResources()).contains("invalid_grant"))
                                {
                                    delegate.showRecoverPasswordDialog();
                                }
                                else if (errorObject.getDescription(context.getResources()).contains("at least of 4 characters"))
                                    Utils.toast(context, context.getString(R.string.error_login_short_password)).show();
                                else if (errorObject.getDescription(context.getResources()) != null)
                                {
                                    Utils.toast(context, errorObject.getDescription(context.getResources())).show();
                                }
                                else
                                {
                                    Utils.toast(context, context.getString(R.string.error_user_authentication)).show();
                                }
                            }
                            else
                            {
                                Utils.toast(context, context.getString(R.string.error_user_authentication)).show();
                            }
                        }
                    }
                    else
                    {
                        GsonAuthenticationObject successObject = (GsonAuthenticationObject) object;
                        if (successObject.access_token != null)
                        {
                            ApplicationUser.updateLoginData(successObject);
                            delegate.onLoginSuccessful();
                        }
                        else
                        {

                            // Code "901" with no token opens the register dialog with the username
                            // and password just tried; any other tokenless reply clears stored
                            // login data and reports an invalid login.
                            if (successObject.code != null && successObject.code.equals("901"))
                            {// user not registered
                                delegate.showRegisterDialog(user, pass);

                            }
                            else
                            {
                                ApplicationUser.deleteLoginData();
                                Utils.toast(context, context.getString(R.string.error_user_login_invalid)).show();
                            }
                        }
                    }
                }
                else
                {
                    // No connection, a 5xx or an unreadable reply: the sign-in failed all the same.
                    Utils.toast(context, context.getString(R.string.error_user_login_invalid)).show();
                }

            }
        });
    }

    public interface LoginDelegate
    {
        public void showRegisterDialog(final String username, final String pass);

        public void showRecoverPasswordDialog();

        public void dismissDialog();

        public void onLoginSuccessful();
    }
}
