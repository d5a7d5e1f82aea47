/*
 * Stand-in for Google Play services' GoogleAuthUtil (not served for this old API), written for this
 * app. There is no Google server: a token is issued for any Google account that the device's
 * AccountManager holds, and it is derived from the account name.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName))
                return "google-" + accountName;
        }
        throw new GoogleAuthException("No Google account on this device named " + accountName);
    }

    /** Tokens are derived, not stored, so there is nothing to forget. */
    public static void invalidateToken(Context context, String token) {
    }
}
