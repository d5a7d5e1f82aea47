/*
 * Keeps the signed-in user's profile and session tokens in two private SharedPreferences files,
 * one for the profile fields and one for the access and refresh tokens. A stored refresh token is
 * what marks a session: getCurrentUser returns null without it, and otherwise rebuilds an instance
 * from the profile file and loads the app and email NotificationConfiguration stored under the
 * user's email. updateUserData copies server data into an instance, refreshes both notification
 * configurations and writes the profile back through saveData. deleteData wipes the tokens, the
 * profile and the user's stored requests together.
 */
package com.zenvemex.iyc;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonUser;

/**
 * Class used to save and load the logged in user data
 */
public class ApplicationUser {
	
	/**
	 * Profile fields go in this file and the tokens go in PREFS_USER_LOGIN, so clearing one file
	 * leaves the other intact.
	 */
	private static final String PREFS_USER = "USER_PREFS_RAD";
	private static final String PREFS_USER_LOGIN = "USER_AUTH_LOGIN_RAD";
	
	/*
	 * User properties
	 */
	private String email;
	private String nickname;
	private String first_name;
	private String last_name;
	private String avatar;
	private String twitter_account;
	private String facebook_token;
	
	/*
	 * Notification Options
	 */
	private NotificationConfiguration app_notifications;
	/**
	 * getCurrentUser, resetData and updateUserData load these only once email is set; the getters
	 * below load them on first call even when it is not.
	 */
	private NotificationConfiguration email_notifications;

	public static ApplicationUser getCurrentUser(){
		// Stays null when no refresh token is stored, so callers get null rather than an empty
		// user when logged out.
		ApplicationUser user = null;
		if(getRefreshToken() != null){ // Checar si es null
			//user is logged in
			user = new ApplicationUser();
			// load user data
			SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
			// Each key missing from the profile file reads as null, so a token without a saved
			// profile yields a user whose fields are all null.
			user.email = settings.getString("email", null);
			user.nickname = settings.getString("nickname", null);
			user.first_name = settings.getString("first_name", null);
			user.last_name = settings.getString("last_name", null);
			user.avatar = settings.getString("avatar", null);
			user.twitter_account = settings.getString("twitter_account", null);
			user.facebook_token = settings.getString("facebook_token", null);
			
			// The notification files are named from the email, so without it both configurations
			// stay null here.
			if(user.email != null){
				// only get notifications configuration if the user data is loaded
				user.app_notifications = NotificationConfiguration.getConfiguration(user.email, NotificationConfiguration.TYPE_APP);				
				user.email_notifications = NotificationConfiguration.getConfiguration(user.email, NotificationConfiguration.TYPE_EMAIL);
			}
		}
		return user;
	}
	
	public static boolean isUserLoggedIn(){
		// Needs both a stored refresh token and a user held by ApplicationController; the token
		// alone is not enough.
		return getRefreshToken() != null && ApplicationController.getUser() != null;
	}
	
	public static String getAccessToken(){
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_LOGIN, Context.MODE_PRIVATE);
		// Returns null when no token has been stored or after deleteLoginData has cleared the
		// file.
		return settings.getString("access_token", null);
	}
	
	public static void setAccessToken(String access_token){
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_LOGIN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("access_token", access_token);
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// a following getAccessToken already returns the new token.
		editor.apply();
	}
	
	public static String getRefreshToken(){
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_LOGIN, Context.MODE_PRIVATE);
		return settings.getString("refresh_token", null);
	}

	public static void updateLoginData(GsonAuthenticationObject newLoginData) {
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_LOGIN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing first drops every other key in the login file, so only the two tokens from the
		// new response remain; putString with null removes a key, so a null refresh token leaves
		// the user counted as logged out.
		editor.clear();
		editor.putString("access_token", newLoginData.getAccess_token());
		editor.putString("refresh_token", newLoginData.getRefresh_token());
		editor.apply();
	}
	
	public static void deleteData(){
		// Removes all three stores the session depends on; removing the refresh token alone
		// already makes getCurrentUser return null.
		deleteLoginData();
		deleteUserData();
		deleteRequestData();
	}
	
	public static void deleteLoginData(){
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER_LOGIN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear().apply();
	}
	
	public static void deleteUserData(){
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear().apply();
	}
	
	public static void deleteRequestData(){
		Request.deleteMyRequests();
	}
	
	public String getEmail() {
		// Returns an empty string instead of null so callers can compare or display it without a
		// check; the other getters return null as stored.
		return email == null ? "" : email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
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
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getTwitter_account() {
		return twitter_account;
	}
	public void setTwitter_account(String twitter_account) {
		this.twitter_account = twitter_account;
	}
	public String getFacebook_token() {
		return facebook_token;
	}
	public void setFacebook_token(String facebook_token) {
		this.facebook_token = facebook_token;
	}
	
	public NotificationConfiguration getApp_notifications() {
		// Lazy load for when email was missing at construction; with email still null, Java string
		// concatenation names the file with the prefix followed by the text null.
		if (app_notifications == null)
			app_notifications = NotificationConfiguration.getConfiguration(email, NotificationConfiguration.TYPE_APP);
			
		return app_notifications;
	}
	

	public NotificationConfiguration getEmail_notifications() {
		// Same lazy load as getApp_notifications, using the email-notification file.
		if (email_notifications == null)
			email_notifications = NotificationConfiguration.getConfiguration(email, NotificationConfiguration.TYPE_EMAIL);
			
		return email_notifications;
	}
	
	/**
	 * Discards unsaved edits by rereading every profile field and both configurations from the
	 * stored profile file; used when updateUserData receives no server data.
	 */
	private void resetData(){
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
		email = settings.getString("email", null);
		nickname = settings.getString("nickname", null);
		first_name = settings.getString("first_name", null);
		last_name = settings.getString("last_name", null);
		avatar = settings.getString("avatar", null);
		twitter_account = settings.getString("twitter_account", null);
		facebook_token = settings.getString("facebook_token", null);
		if(email != null){
			// only get notifications configuration if the user data is loaded
			app_notifications = NotificationConfiguration.getConfiguration(email, NotificationConfiguration.TYPE_APP);				
			email_notifications = NotificationConfiguration.getConfiguration(email, NotificationConfiguration.TYPE_EMAIL);
		}
	}
	
	public void updateUserData(GsonUser newUserData){
		// A null payload means nothing new arrived, so the instance falls back to what is stored
		// and nothing is saved.
		if(newUserData == null)
			resetData();
		else{
			// Each test leaves the field equal to the incoming value: when they already match
			// nothing changes, otherwise it is replaced, so a null from the server also overwrites
			// a stored value.
			if(email == null || !email.equals(newUserData.getEmail()))
				email = newUserData.getEmail();
			if(nickname == null || !nickname.equals(newUserData.getNickname()))
				nickname = newUserData.getNickname();
			if(first_name == null || !first_name.equals(newUserData.getFirst_name()))
				first_name = newUserData.getFirst_name();
			if(last_name == null || !last_name.equals(newUserData.getLast_name()))
				last_name = newUserData.getLast_name();
			if(avatar == null || !avatar.equals(newUserData.getAvatar()))
				avatar = newUserData.getAvatar();
			if(twitter_account == null || !twitter_account.equals(newUserData.getTwitter_account()))
				twitter_account = newUserData.getTwitter_account();
			if(facebook_token == null || !facebook_token.equals(newUserData.getFacebook_token()))
				facebook_token = newUserData.getFacebook_token();
			
			// User data loaded for the first time
			if(email != null && (app_notifications == null || email_notifications == null)){
				// Both are reloaded together even if only one was missing, so they come from the
				// same email's files.
				app_notifications = NotificationConfiguration.getConfiguration(email, NotificationConfiguration.TYPE_APP);
				email_notifications = NotificationConfiguration.getConfiguration(email, NotificationConfiguration.TYPE_EMAIL);
			}
			
			// Each configuration takes the server's options and saves itself to its own file;
			// saveData below writes only profile fields.
			if(app_notifications != null)
				app_notifications.updateConfigurationData(newUserData.getConfiguration().getApp_notifications());
			if(email_notifications != null)
				email_notifications.updateConfigurationData(newUserData.getConfiguration().getEmail_notifications());
			
			// Saving last makes the profile file hold the merged values, including a new email
			// that later names the notification files.
			saveData();
		}
	}
	
	public void saveData(){
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing before writing drops any key not written below, and a null field removes its
		// key, so it reads back as null.
		editor.clear();
		editor.putString("email", email);
		editor.putString("nickname", nickname);
		editor.putString("first_name", first_name);
		editor.putString("last_name", last_name);
		editor.putString("avatar", avatar);
		editor.putString("twitter_account", twitter_account);
		editor.putString("facebook_token", facebook_token);
		editor.apply();
	}
}
