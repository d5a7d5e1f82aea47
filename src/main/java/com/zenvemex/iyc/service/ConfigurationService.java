package com.zenvemex.iyc.service;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The server settings that ship with the app, and the user's session with the server.
 */
public class ConfigurationService {

    /**
     * The settings file in the assets: the server, its API and the application's defaults.
     */
    public static final String SERVER_PREFERENCES_FILE = "server_preferences.json";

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
        if (refreshToken == null) {
            completionHandler.call(false);
            return;
        }
        new AsyncTask<Void, Void, GsonAuthenticationObject>() {
            @Override
            protected GsonAuthenticationObject doInBackground(Void... voids) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Open010Service.revalidateTokenURL()).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(("grant_type=refresh_token&client_id=" + Open010Service.CLIENT_ID
                            + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    if (connection.getResponseCode() != 200) {
                        return null;
                    }
                    InputStream in = connection.getInputStream();
                    String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    in.close();
                    return new Gson().fromJson(body, GsonAuthenticationObject.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GsonAuthenticationObject authentication) {
                if (authentication != null && authentication.getAccess_token() != null) {
                    ApplicationUser.updateLoginData(authentication);
                    completionHandler.call(true);
                } else {
                    completionHandler.call(false);
                }
            }
        }.execute();
    }
}
