/*
 * Stand-in for Google Play services' Google+ API (not served for this old API), written for this app.
 * The signed-in user is the first Google account on the device's AccountManager; the profile is
 * made from its name, as there is no Google+ server to ask.
 */
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api<Api.ApiOptions.NotRequiredOptions> API = new Api<Api.ApiOptions.NotRequiredOptions>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            android.accounts.Account[] accounts = AccountManager.get(client.getContext())
                    .getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            return accounts.length > 0 ? accounts[0].name : null;
        }

        /** No default is kept: each connection takes the first account. */
        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    };

    /** Null when there is no account. */
    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            String accountName = AccountApi.getAccountName(client);
            return accountName == null ? null : new AccountPerson(accountName);
        }
    };

    /** Names come from the part before '@', split at the first '.'; there is no photo URL. */
    private static final class AccountPerson implements Person, Person.Name, Person.Image {

        private final String id;
        private final String givenName;
        private final String familyName;

        AccountPerson(String accountName) {
            id = Long.toString(accountName.toLowerCase().hashCode() & 0xffffffffL);
            String local = accountName.split("@", 2)[0];
            int dot = local.indexOf('.');
            givenName = dot < 0 ? local : local.substring(0, dot);
            familyName = dot < 0 ? null : local.substring(dot + 1);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Name getName() {
            return this;
        }

        @Override
        public Image getImage() {
            return this;
        }

        @Override
        public String getGivenName() {
            return givenName;
        }

        @Override
        public String getFamilyName() {
            return familyName;
        }

        @Override
        public String getUrl() {
            return null;
        }
    }

    private Plus() {
    }
}
