/*
 * Reads the bundled server settings from the assets and runs the account calls against the server:
 * sign-in or registration, token refresh, password reset, profile load and save, and sign-out.
 * Each of these network calls except the token refresh goes through ServiceUtils.performConnection
 * and answers on a completion handler. revalidateUser opens its own HttpURLConnection inside an
 * AsyncTask. Replies pass through parse, which turns the body into the expected Gson type or a
 * GsonOpen010Error, and errorOf picks out that error for handlers that take one. loadUserData,
 * revalidateUser and logoutUser change the user state kept by ApplicationUser and
 * ApplicationController.
 */
package com.zenvemex.iyc.service;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.NotificationConfiguration;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.model.gson.GsonUser;
import com.zenvemex.iyc.service.notification.StorageGCM;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The server settings that ship with the app, and the user's session with the server.
 */
public class ConfigurationService {

    /**
     * The settings file in the assets: the server, its API and the application's defaults.
     */
    public static final String SERVER_PREFERENCES_FILE = "server_preferences.json";

    /**
     * Runs on the calling thread and reads the whole asset as UTF-8. The reader is closed in
     * finally whether Gson succeeds or throws. Any IOException, a missing asset included, is
     * rethrown unchecked as IllegalStateException.
     */
    public static GsonApplication loadServerPreferencesFromJson(Context context) {
        try {
            InputStreamReader reader = new InputStreamReader(context.getAssets().open(SERVER_PREFERENCES_FILE), "UTF-8");
            try {
                return new Gson().fromJson(reader, GsonApplication.class);
            } finally {
                reader.close();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Missing " + SERVER_PREFERENCES_FILE, e);
        }
    }

    /**
     * Trades the stored refresh token for new tokens. It has its own connection: a 401 from the
     * token endpoint must not start another revalidation.
     */
    public static void revalidateUser(final ServiceUtils.CompletionHandler completionHandler) {
        final String refreshToken = ApplicationUser.getRefreshToken();
        // Without a refresh token nothing is sent, and the handler gets false at once on the
        // calling thread.
        if (refreshToken == null) {
            completionHandler.call(false);
            return;
        }
        new AsyncTask<Void, Void, GsonAuthenticationObject>() {
            @Override
            protected GsonAuthenticationObject doInBackground(Void... voids) {
                try {
                    // Runs in doInBackground, so the network work stays off the main thread. It
                    // posts a form body of grant_type, client_id and the URL-encoded refresh
                    // token.
                    HttpURLConnection connection = (HttpURLConnection) new URL(Open010Service.revalidateTokenURL()).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(("grant_type=refresh_token&client_id=" + Open010Service.CLIENT_ID
                            + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    // Only status 200 counts. Any other status, and any exception in the block,
                    // hands null to onPostExecute.
                    if (connection.getResponseCode() != 200) {
                        return null;
                    }
                    return new Gson().fromJson(ServiceUtils.readStream(connection.getInputStream()), GsonAuthenticationObject.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GsonAuthenticationObject authentication) {
                // onPostExecute runs on the main thread. A 200 reply without access_token, such as
                // one that carries only a code, also ends as false; only a reply with a token
                // updates the stored login.
                if (authentication != null && authentication.getAccess_token() != null) {
                    ApplicationUser.updateLoginData(authentication);
                    completionHandler.call(true);
                } else {
                    completionHandler.call(false);
                }
            }
        }.execute();
    }

    /**
     * Signs in, or with register creates the account first. The handler gets the parsed answer: a
     * GsonAuthenticationObject, a GsonOpen010Error, or null. The caller stores the tokens.
     */
    public static void loginUser(String email, String password, boolean register, final ServiceUtils.ConnectionCompletionHandler completionHandler) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", email);
        params.put(Open010Service.COLUMN_NAME_USER_PASSWORD, password);
        params.put("app_key", ApplicationController.getDefaultData().getApi_key());
        // The register key is sent only when true, so a plain sign-in sends no such key.
        if (register)
            params.put("register", "true");
        String notificationCode = StorageGCM.getRegistrationId(ApplicationController.getApplication());
        // getRegistrationId gives an empty string when this app version has no stored push id, so
        // the device fields go out only once registration has stored an id.
        if (notificationCode != null && !notificationCode.isEmpty()) {
            params.put("notification_account_code", notificationCode);
            params.put("device_type", Open010Service.DEVICE_TYPE);
        }
        params.put("client_id", "YOUR_OPEN010_CLIENT_ID");
        ServiceUtils.performConnection(Open010Service.getLoginURL(), params, ServiceUtils.POST_METHOD, new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object response, HttpURLConnection connection, Exception exception) {
                // Passes on the parsed answer together with the original connection and exception,
                // so the caller can still read the status.
                completionHandler.call(parse(response, connection, GsonAuthenticationObject.class), connection, exception);
            }
        });
    }

    /**
     * Asks the server to mail a password reset to the address.
     */
    public static void resetPassword(String email, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Open010Service.COLUMN_NAME_USER_EMAIL, email);
        params.put("app_key", ApplicationController.getDefaultData().getApi_key());
        // With no current jurisdiction, getResetPasswordURL receives null.
        String jurisdictionId = ApplicationController.getCurrentJurisdiction() != null ? ApplicationController.getCurrentJurisdiction().getJurisdiction_id() : null;
        ServiceUtils.performConnection(Open010Service.getResetPasswordURL(jurisdictionId), params, ServiceUtils.POST_METHOD, new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object response, HttpURLConnection connection, Exception exception) {
                Object answer = parse(response, connection, Object.class);
                // Success needs a 2xx reply whose body parses to a non-null value. Parsing as
                // Object never gives a GsonOpen010Error for 2xx, so an empty 2xx body reports
                // false with a null error, and an error reply reports false with its parsed error.
                completionHandler.call(answer != null && !(answer instanceof GsonOpen010Error), errorOf(answer));
            }
        });
    }

    /**
     * Loads the signed-in user's profile into the user that ApplicationController holds, and
     * stores it.
     */
    public static void loadUserData(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        ServiceUtils.performConnection(Open010Service.getUserURL(), null, true, ServiceUtils.GET_METHOD, new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object response, HttpURLConnection connection, Exception exception) {
                Object answer = parse(response, connection, GsonUser.class);
                // Only a parsed GsonUser changes state. It is applied to the user from
                // getUserOrStored, or to a new ApplicationUser when that is null, and the user is
                // then set on ApplicationController.
                if (answer instanceof GsonUser) {
                    ApplicationUser user = ApplicationController.getUserOrStored();
                    if (user == null)
                        user = new ApplicationUser();
                    user.updateUserData((GsonUser) answer);
                    ApplicationController.setUser(user);
                    completionHandler.call(true, null);
                } else {
                    // An error reply passes its GsonOpen010Error; a failed parse passes null.
                    completionHandler.call(false, errorOf(answer));
                }
            }
        });
    }

    /**
     * Sends the profile, the password change when a new password is given, and the notification
     * switches of the user. The handler gets the parsed answer: a GsonUser, a GsonOpen010Error, or
     * null. The caller updates the user that ApplicationController holds once the save is accepted.
     */
    public static void updateUserData(final ApplicationUser user, String oldPassword, String newPassword, final ServiceUtils.ConnectionCompletionHandler completionHandler) {
        HashMap<String, String> params = new HashMap<String, String>();
        // First and last name are always sent, as empty strings when unset, while a null nickname
        // is left out entirely.
        params.put(Open010Service.COLUMN_NAME_USER_FIRST_NAME, user.getFirst_name() == null ? "" : user.getFirst_name());
        params.put(Open010Service.COLUMN_NAME_USER_LAST_NAME, user.getLast_name() == null ? "" : user.getLast_name());
        if (user.getNickname() != null)
            params.put(Open010Service.COLUMN_NAME_USER_NICKNAME, user.getNickname());
        // The password pair is sent only with a non-empty new password, and a null old password
        // goes as an empty string.
        if (newPassword != null && !newPassword.isEmpty()) {
            params.put("old_password", oldPassword == null ? "" : oldPassword);
            params.put("new_password", newPassword);
        }
        // Both notification groups are always sent, so both configurations of the user must be
        // non-null before calling.
        putNotifications(params, "app_notification", user.getApp_notifications());
        putNotifications(params, "email_notification", user.getEmail_notifications());
        ServiceUtils.performConnection(Open010Service.getUserURL(), params, true, ServiceUtils.POST_METHOD, new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object response, HttpURLConnection connection, Exception exception) {
                completionHandler.call(parse(response, connection, GsonUser.class), connection, exception);
            }
        });
    }

    /**
     * Signs out: the user is dropped at once, and the stored session and own requests once the
     * server has had the logout (the call reads the token when it runs).
     */
    public static void logoutUser() {
        // The user is cleared before the request goes out, so the app is signed out even when the
        // server call fails.
        ApplicationController.setUser(null);
        ServiceUtils.performConnection(Open010Service.getLogoutURL(), null, true, ServiceUtils.GET_METHOD, new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object response, HttpURLConnection connection, Exception exception) {
                // The callback ignores response and exception. The stored session data is deleted
                // whatever the server answered, and the three request-list date setters are then
                // called with true.
                ApplicationUser.deleteData();
                ApplicationController.setMyRequestsUpdatedDate(true);
                ApplicationController.setFollowingRequestsUpdatedDate(true);
                ApplicationController.setRequestsUpdatedDate(true);
            }
        });
    }

    /**
     * Writes four bracketed keys per group. For group app_notification each key is
     * app_notification[ followed by the column constant and ], and each value is String.valueOf of
     * the matching flag, for example "true".
     */
    private static void putNotifications(HashMap<String, String> params, String group, NotificationConfiguration configuration) {
        params.put(group + "[" + Open010Service.COLUMN_NAME_NOTIFICATION_COMMENTS + "]", String.valueOf(configuration.getComments()));
        params.put(group + "[" + Open010Service.COLUMN_NAME_NOTIFICATION_REQUESTS + "]", String.valueOf(configuration.getRequests()));
        params.put(group + "[" + Open010Service.COLUMN_NAME_NOTIFICATION_ALERTS + "]", String.valueOf(configuration.getAlerts()));
        params.put(group + "[" + Open010Service.COLUMN_NAME_NOTIFICATION_FOLLOWS + "]", String.valueOf(configuration.getFollows()));
    }

    /**
     * Returns null for anything that is not an error, a null answer or a parsed success object
     * included.
     */
    private static GsonOpen010Error errorOf(Object answer) {
        return answer instanceof GsonOpen010Error ? (GsonOpen010Error) answer : null;
    }

    /**
     * A 2xx body as the given type; an error body (a single object or the first of an array) as a
     * GsonOpen010Error, whose code for 5xx replies comes from its numeric error; null otherwise.
     */
    private static Object parse(Object response, HttpURLConnection connection, Class<?> type) {
        try {
            // Dates in reply bodies must match this pattern, with a numeric zone offset such as
            // +0100.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
            // The response must be a String or null. A failed cast, or a null error body hitting
            // trim, throws, and the catch turns that into null.
            String body = (String) response;
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                return gson.fromJson(body, type);
            }
            GsonOpen010Error error;
            // The error body may be a JSON array. Only its first element is kept, and an empty
            // array gives null.
            if (body.trim().startsWith("[")) {
                ArrayList<GsonOpen010Error> errors = gson.fromJson(body, new TypeToken<ArrayList<GsonOpen010Error>>() {
                }.getType());
                error = errors.isEmpty() ? null : errors.get(0);
            } else {
                error = gson.fromJson(body, GsonOpen010Error.class);
            }
            // From status 501 upward, code is taken from the error text: {"error":"503"} gives
            // code 503. Non-numeric error text makes parseInt throw, so the whole answer becomes
            // null.
            if (error != null && status >= 501)
                error.code = Integer.parseInt(error.error);
            return error;
        } catch (Exception e) {
            // Any failure, reading the status included, ends as null, so callers get no answer
            // instead of an exception.
            e.printStackTrace();
            return null;
        }
    }
}
