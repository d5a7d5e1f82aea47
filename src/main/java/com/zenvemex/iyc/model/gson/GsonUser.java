/*
 * Represents an app user: account id, login flag, email, social account fields, names, avatar and
 * notification configuration. update merges non-null changed values from another user into this
 * one. compareTo reports whether two users match, returning 1 or 0, and does not give an ordering.
 * save and delete keep the basic fields in a private SharedPreferences file named by PREFS_USER.
 */
package com.zenvemex.iyc.model.gson;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("ALL")
public class GsonUser implements Comparable<GsonUser> {
    /**
     * Name of the SharedPreferences file that save writes and delete clears.
     */
    public static final String PREFS_USER = "USER_PREFS_RAD";
    private String account_id;
    private boolean logged;
    private String email;
    private String facebook_token;
    private String first_name;
    private String last_name;
    private String twitter_account;
    private String avatar;
    @SerializedName("configuration")
    private GsonUserConfiguration configuration = new GsonUserConfiguration();
    private String nickname;
    /**
     * Has a getter but no setter, so only reflection such as Gson deserialization fills it.
     */
    private String visible_name;

    public GsonUser() {
    }

    public GsonUser(String email, String first_name, String last_name) {
        this.email = email;
        this.first_name = first_name;
        this.last_name = last_name;
    }


    public GsonUser(String account_id, boolean logged, String email, String facebook_token, String first_name, String last_name, String twitter_account, String avatar) {
        this.account_id = account_id;
        this.logged = logged;
        this.email = email;
        this.facebook_token = facebook_token;
        this.first_name = first_name;
        this.last_name = last_name;
        this.twitter_account = twitter_account;
        this.avatar = avatar;
    }

    public String getVisible_name() {
        return visible_name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public GsonUserConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(GsonUserConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public String getEmail() {
        // Never returns null; a missing email comes back as "".
        return email == null ? "" : email;
    }

    /**
     * Package-private, so only code in this package and update can change the email.
     */
    void setEmail(String email) {
        this.email = email;
    }

    public String getFacebook_token() {
        return facebook_token;
    }

    public void setFacebook_token(String facebook_token) {
        this.facebook_token = facebook_token;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getTwitter_account() {
        return twitter_account;
    }

    public void setTwitter_account(String twitter_account) {
        this.twitter_account = twitter_account;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    @Override
    public int compareTo(GsonUser another) {
        int result = 1;
        if (another.getAccount_id() != null && !TextUtils.equals(account_id, another.getAccount_id()))
            result = 0;
        if (another.getAccount_id() != null && !email.equals(another.getEmail()))
            result = 0;
        if (another.getAccount_id() != null && !TextUtils.equals(facebook_token, another.getFacebook_token()))
            result = 0;
        if (another.getAccount_id() != null && !first_name.equals(another.getFirst_name()))
            result = 0;
        if (another.getAccount_id() != null && !last_name.equals(another.getLast_name()))
            result = 0;
        if (another.getAccount_id() != null && !TextUtils.equals(twitter_account, another.getTwitter_account()))
            result = 0;
        return result;
    }

    /**
     * Copies each field whose incoming value is non-null and differs; a null never clears a field.
     * logged, configuration and nickname are not copied. Because getEmail turns null into "", an
     * incoming user without an email sets this email to "". email, first_name and last_name must
     * be non-null on this object whenever the incoming value is non-null.
     */
    public void update(GsonUser user) {
        if (user.getAccount_id() != null && !user.getAccount_id().equals(account_id)) {
            this.setAccount_id(user.getAccount_id());
        }
        if (user.getEmail() != null && !email.equals(user.getEmail())) {
            this.setEmail(user.getEmail());
        }
        if (user.getFacebook_token() != null && !user.getFacebook_token().equals(facebook_token)) {
            this.setFacebook_token(user.getFacebook_token());
        }
        if (user.getFirst_name() != null && !first_name.equals(user.getFirst_name())) {
            this.setFirst_name(user.getFirst_name());
        }
        if (user.getLast_name() != null && !last_name.equals(user.getLast_name())) {
            this.setLast_name(user.getLast_name());
        }
        if (user.getTwitter_account() != null && !user.getTwitter_account().equals(twitter_account)) {
            this.setTwitter_account(user.getTwitter_account());
        }
        if (user.getAvatar() != null && !user.getAvatar().equals(avatar))
            setAvatar(user.getAvatar());
    }

    /**
     * Clearing first drops any key not rewritten below. configuration, nickname and visible_name
     * are not stored. apply() writes asynchronously.
     */
    public void save(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences settings = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.clear()
                .putString("account_id", account_id)
                .putBoolean("logged", logged)
                .putString("email", email)
                .putString("facebook_token", facebook_token)
                .putString("first_name", first_name)
                .putString("last_name", last_name)
                .putString("twitter_account", twitter_account)
                .putString("avatar", avatar)
                .apply();
    }

    /**
     * Removes every key in the file asynchronously; the fields of this object are left as they
     * are.
     */
    public void delete(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.clear().apply();
    }
}
