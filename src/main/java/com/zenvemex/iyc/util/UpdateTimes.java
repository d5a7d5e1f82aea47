/*
 * Groups integer constants, one per kind of app data. Five of the seven are zero.
 */
package com.zenvemex.iyc.util;

public class UpdateTimes {

	public static final int JURISDICTION = 0;
	/**
	 * This works out to 10080.
	 */
	public static final int JURISDICTION_LONG = 168 * 60;
	public static final int NEWS_SOURCE = 30;
	public static final int REQUESTS = 0;
	public static final int REQUEST_DETAILS = 0;
	public static final int ALERTS = 0;
	public static final int METADATA = 0;
}
