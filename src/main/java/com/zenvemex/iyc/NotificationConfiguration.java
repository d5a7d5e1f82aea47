/*
 * Holds four on/off notification flags for one user and one channel, app or email, each channel
 * backed by its own private preferences file named from a prefix plus the user's email.
 * getConfiguration builds an instance with every missing flag defaulting to true.
 * updateConfigurationData merges server options and writes them back with saveData, or rereads the
 * file when none arrive.
 */
package com.zenvemex.iyc;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvemex.iyc.model.gson.GsonNotificationOptions;

public class NotificationConfiguration {
	/**
	 * Type codes accepted by getConfiguration; any other value, such as 2, makes it return null.
	 */
	public static final int TYPE_APP = 0;
	public static final int TYPE_EMAIL= 1;
	
	private static final String PREFS_APP_NOTIFICATION = "APP_PREFS_RAD";
	private static final String PREFS_EMAIL_NOTIFICATION = "EMAIL_PREFS_RAD";


	private String settingsName;
	/**
	 * These defaults match the fallback used when reading, so a user with no stored file gets
	 * every notification enabled.
	 */
	private Boolean comments = true;
	private Boolean requests = true;
	private Boolean alerts = true;
	private Boolean follows = true;
	
	
	public static NotificationConfiguration getConfiguration(String email, int type){
		String settingsName;
		switch (type) {
		case TYPE_APP:
			settingsName = PREFS_APP_NOTIFICATION;
			break;
			
		case TYPE_EMAIL:
			settingsName = PREFS_EMAIL_NOTIFICATION;
			break;
			
		default:
			return null;
		}
		NotificationConfiguration configuration = new NotificationConfiguration();
		// Appending the email keeps each user's flags apart, e.g. the app configuration for
		// <email> is stored in the file APP_PREFS_RAD<email>.
		configuration.settingsName = settingsName + email;
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(configuration.settingsName, Context.MODE_PRIVATE);
		configuration.comments = settings.getBoolean("comments", true);
		configuration.requests = settings.getBoolean("requests", true);
		configuration.alerts = settings.getBoolean("alerts", true);
		configuration.follows = settings.getBoolean("follows", true);
		
		return configuration;
	}
	
	public Boolean getFollows() {
		return follows;
	}

	public void setFollows(Boolean follows) {
		this.follows = follows;
	}
	
	public Boolean getComments() {
		return comments;
	}
	public void setComments(Boolean comments) {
		this.comments = comments;
	}
	public Boolean getRequests() {
		return requests;
	}
	public void setRequests(Boolean requests) {
		this.requests = requests;
	}
	public Boolean getAlerts() {
		return alerts;
	}
	public void setAlerts(Boolean alerts) {
		this.alerts = alerts;
	}
	
	/**
	 * Reverts unsaved changes by rereading the four flags from this instance's own file.
	 */
	private void resetData(){
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		comments = settings.getBoolean("comments", true);
		requests = settings.getBoolean("requests", true);
		alerts = settings.getBoolean("alerts", true);
		follows = settings.getBoolean("follows", true);
	}
	
	public void updateConfigurationData(GsonNotificationOptions newConfigurationData){
		if(newConfigurationData == null)
			resetData();
		else{
			// As in ApplicationUser, each flag ends up equal to the incoming value whether it
			// changed or not.
			if(comments == null || !comments.equals(newConfigurationData.getComments()))
				comments = newConfigurationData.getComments();
			if(requests == null || !requests.equals(newConfigurationData.getRequests()))
				requests = newConfigurationData.getRequests();
			if(alerts == null || !alerts.equals(newConfigurationData.getAlerts()))
				alerts = newConfigurationData.getAlerts();
			if(follows == null || !follows.equals(newConfigurationData.getFollows()))
				follows = newConfigurationData.getFollows();
			saveData();
		}
	}
	
	public void saveData(){
		SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing first leaves exactly these four keys; putBoolean takes a primitive, so each
		// flag is unboxed and a null one throws NullPointerException.
		editor.clear();
		editor.putBoolean("comments", comments);
		editor.putBoolean("requests", requests);
		editor.putBoolean("alerts", alerts);
		editor.putBoolean("follows", follows);
		editor.apply();
	}
}
