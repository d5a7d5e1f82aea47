/*
 * Keeps jurisdiction records in a local SQLite table and rebuilds them as objects. The static
 * methods hold the table's create and drop SQL, sync the jurisdiction list from server data, and
 * query rows. loadBulkData inserts or updates each received jurisdiction and deletes every row
 * that was not received, all in one transaction. updateWithData writes the detailed fields of an
 * existing row, stamps reloaded_at, and then passes the perimeter, bound coordinates and buttons
 * to Coordinate and CustomButton. Reads select columns in the order given by allArguments, which
 * jurisdictionFromCursor reads back by position.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCoordinate;
import com.zenvemex.iyc.model.gson.GsonJurisdiction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Objects are filled either from a cursor row by jurisdictionFromCursor or in place by
 * updateWithData; related lists such as coordinates, buttons, alerts and services are not held
 * here but fetched by jurisdiction id on each call.
 */
public class Jurisdiction {
	
	/**
	 * The table name is the class's simple name, so renaming the class also changes the table that
	 * every query here targets.
	 */
	static public final String TABLE_NAME = Jurisdiction.class.getSimpleName();
	
	// Table Columns names
	static public final String COLUMN_JURISDICTION_ID = "jurisdiction_id";
	/**
	 * Boolean flags are stored in INTEGER columns as 0 or 1, and the two dates are stored in REAL
	 * columns as epoch milliseconds taken from Date.getTime().
	 */
	static public final String COLUMN_ACTIVE = "active";
	static public final String COLUMN_CENTER_LAT = "center_lat";
	static public final String COLUMN_CENTER_LNG = "center_lng";
	static public final String COLUMN_COLOR_BUTTON = "color_button";
	static public final String COLUMN_COLOR_FONT = "color_font";
	static public final String COLUMN_COLOR_ICONS = "color_icons";
	static public final String COLUMN_ICON = "icon";
	static public final String COLUMN_KEY_NAME = "key_name";
	static public final String COLUMN_LOADING_IMAGE = "loading_image";
	static public final String COLUMN_LOGIN_IMAGE = "login_image";
	static public final String COLUMN_LOGO = "logo";
	static public final String COLUMN_MAIN_LOGO = "main_logo";
	static public final String COLUMN_MODULE_ALERTS = "module_alerts";
	static public final String COLUMN_MODULE_ALERTS_PREMIUM = "module_alerts_premium";
	static public final String COLUMN_MODULE_NEWS = "module_news";
	static public final String COLUMN_MODULE_REQUESTS = "module_requests";
	static public final String COLUMN_NEED_USER_REGISTRATION_TO_SEND_REQUEST = "need_user_registration_to_send_request";
	static public final String COLUMN_NAME = "name";
	static public final String COLUMN_RELOADED_AT = "reloaded_at";
	static public final String COLUMN_SERVER_URL = "server_url";
	static public final String COLUMN_HEADER_COLOR_BACKGROUND = "header_color_background";
	static public final String COLUMN_HEADER_COLOR_TEXT = "header_color_text";
	static public final String COLUMN_HEADER_ICON = "header_icon";
	static public final String COLUMN_MOBILE_DEFAULT_LOCALE = "mobile_default_locale";
	static public final String COLUMN_UPDATED_DATETIME = "updated_datetime";
	
	
	// Table creation sql statement
	static public String getCreateTable( ) {
		return "CREATE TABLE " + TABLE_NAME
				+ " (" 
				+ COLUMN_JURISDICTION_ID + " TEXT NOT NULL PRIMARY KEY, "
				
				+ COLUMN_ACTIVE + " INTEGER, " 
				+ COLUMN_CENTER_LAT + " REAL, "
				+ COLUMN_CENTER_LNG + " REAL, "
				+ COLUMN_COLOR_BUTTON + " TEXT, "
				+ COLUMN_COLOR_FONT + " TEXT, "
				+ COLUMN_COLOR_ICONS + " TEXT, "
				+ COLUMN_ICON + " TEXT, "
				+ COLUMN_KEY_NAME + " TEXT, "
				+ COLUMN_LOADING_IMAGE + " TEXT, "
				+ COLUMN_LOGIN_IMAGE + " TEXT, "
				+ COLUMN_LOGO + " TEXT, "
				+ COLUMN_MAIN_LOGO + " TEXT, "
				+ COLUMN_MODULE_ALERTS + " INTEGER, "
				+ COLUMN_MODULE_ALERTS_PREMIUM + " INTEGER, "
				+ COLUMN_MODULE_NEWS + " INTEGER, "
				+ COLUMN_MODULE_REQUESTS + " INTEGER, "
				+ COLUMN_NEED_USER_REGISTRATION_TO_SEND_REQUEST + " INTEGER, "
				+ COLUMN_NAME + " TEXT, "
				+ COLUMN_RELOADED_AT + " REAL, "
				+ COLUMN_SERVER_URL + " TEXT, "
				+ COLUMN_HEADER_COLOR_BACKGROUND + " TEXT, "
				+ COLUMN_HEADER_COLOR_TEXT + " TEXT, "
				+ COLUMN_HEADER_ICON + " TEXT, "
				+ COLUMN_MOBILE_DEFAULT_LOCALE + " TEXT, "
				+ COLUMN_UPDATED_DATETIME + " REAL"
				+ ");";					
	}
	
	
	// Table drop sql statement
	static public String getDropTable( ) {
		// IF EXISTS lets this run even when the table has not been created yet.
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	

	
	
	// Table fields (columns)
	private String jurisdiction_id;
	private boolean active;
	private double center_lat;
	private double center_lng;
	private String color_button;
	private String color_font;
	private String color_icons;
	private String icon;
	private int jurisdiction_code;
	private String key_name;
	private String loading_image;
	private String login_image;
	private String logo;
	private String main_logo;
	private boolean module_alerts;
	private boolean module_alerts_premium;
	private boolean module_news;
	private boolean module_requests;
	private boolean need_user_registration_to_send_request;
	private String name;
	/**
	 * Set to the current time by updateWithData and written through by setReloaded_at; the
	 * database keeps it as milliseconds.
	 */
	private Date reloaded_at;
	private String server_url;
	private String header_color_background;
	private String header_color_text;
	private String header_icon;
	private String mobile_default_locale;
	private Date updated_datetime;
	
	// Getters of the fields
	
	public int getJurisdiction_code () {
		return this.jurisdiction_code;
	}

	public boolean getActive( ) {
		return this.active;
	}
	
	public double getCenter_lat( ) {
		return this.center_lat;
	}
	
	public double getCenter_lng( ) {
		return this.center_lng;
	}
	
	public String getColor_button( ) {
		return this.color_button;
	}
	
	public String getColor_font( ) {
		return this.color_font;
	}
	
	public String getColor_icons( ) {
		return this.color_icons;
	}
	
	public String getIcon( ) {
		return this.icon;
	}
	
	public void setJurisdiction_id( String id ) {
		this.jurisdiction_id = id;
	}
	
	public String getJurisdiction_id( ) {
		return this.jurisdiction_id;
	}
	
	public String getKey_name( ) {
		return this.key_name;
	}
	
	public String getLogin_image( ) {
		return this.login_image;
	}
	
	public String getLoading_image( ) {
		return this.loading_image;
	}
	
	public String getLogo( ) {
		return this.logo;
	}
	
	public String getMain_logo( ) {
		return this.main_logo;
	}
	
	public boolean getModule_alerts( ) {
		return this.module_alerts;
	}
	
	public boolean getModule_alerts_premium( ) {
		return this.module_alerts_premium;
	}
	
	public boolean getModule_news( ) {
		return this.module_news;
	}
	
	public boolean getModule_requests( ) {
		return this.module_requests;
	}
	
	public String getName( ) {
		return this.name;
	}
	
	public Date getReloaded_at( ) {
		return this.reloaded_at;
	}
	
	public String getHeader_icon( ) {
		return this.header_icon;
	}
	
	public String getHeader_color_background( ) {
		return this.header_color_background;
	}
	
	public String getHeader_color_text( ) {
		return this.header_color_text;
	}
	
	/**
	 * Unlike the other fields, this setter writes straight to the database; a null argument throws
	 * at getTime() after the field has already been assigned, so memory and the row can then
	 * disagree.
	 */
	public void setReloaded_at( Date reloaded_at ) {
		this.reloaded_at = reloaded_at;
		
		SQLiteDatabase db = ApplicationController.getDatabaseInstance( );
		ContentValues values = new ContentValues();
		values.put(COLUMN_RELOADED_AT, this.reloaded_at.getTime( ));
		
		// updating row
		db.update( Jurisdiction.TABLE_NAME, values, COLUMN_JURISDICTION_ID + " = ?", new String[ ]{ this.jurisdiction_id } );		
	}
	
	public String getServer_url( ) {
		return this.server_url;
	}
	
	public Date getUpdated_datetime( ) {
		return this.updated_datetime;
	}
	
	
	public LatLng getCenterLatLng( ) {
		
		// Builds a new LatLng on each call from the two stored doubles.
		return new LatLng( this.center_lat, this.center_lng );
	}
	
	public List<Coordinate> getGeo_perimeter( ) {
		// Runs a query on every call; callers that use the result more than once should keep the
		// list.
		return Coordinate.getGeoPerimeterWithJurisdictionId( this.jurisdiction_id );
	}

	public boolean isNeed_user_registration_to_send_request(){

		return this.need_user_registration_to_send_request;
	}
	
	public List<Coordinate> getGeo_bound(){
		
		return Coordinate.getGeoBoundWithJurisdictionId( this.jurisdiction_id );
	}
	
	public List<CustomButton> getButtons( ) {
		return CustomButton.getCustomButtonsForJurisdiction( this.jurisdiction_id );
	}
	
	public List<NewsCategory> getNewsCategory( ) {
		return NewsCategory.getNewsCategoriesWithJurisdictionId(this.jurisdiction_id, false);
	}
	
	public List<NewsCategory> getSubscribedNewsCategory( ) {
		return NewsCategory.getNewsCategoriesWithJurisdictionId(this.jurisdiction_id, true);
	}
	
	public List<Alert> getAlerts() {
		return Alert.getAlertsWithJurisdictionId(this.jurisdiction_id);
	}

	public List<AlertCategory> getAlertCategories(){

		// Passes the reverse flag pair from getAlertCategoriesSubscribed to the same
		// Coordinate-style lookup in AlertCategory.
		return AlertCategory.getAlertCategoryWithJurisdictionId(this.jurisdiction_id, false, true);
	}
	
	public List<AlertCategory> getAlertCategoriesSubscribed(){

		return AlertCategory.getAlertCategoryWithJurisdictionId(this.jurisdiction_id, true, false);
	}

	public List<Service> getChildServices( ) {
		return Service.getChildServices( this.jurisdiction_id );
	}
	
	public List<Service> getServices( String service_group ) {
		return Service.getServices( this.jurisdiction_id, service_group );
	}
	
	@Override
	public boolean equals(Object obj) {
		
		// Two jurisdictions are equal when their ids match, whatever their other fields hold;
		// calling this on an object with a null id throws NullPointerException.
		if( obj instanceof Jurisdiction )
			return this.jurisdiction_id.equals( ( (Jurisdiction) obj ).getJurisdiction_id( ) );
		
		return false;
	}
	
	
	
	/**
	 * Syncs the whole table with the list received: each entry is updated if its id exists, or
	 * inserted otherwise, and rows whose ids are absent from the list are deleted.
	 */
	static public void loadBulkData( ArrayList<GsonJurisdiction> gsonJurisdictions ) {
		
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		
		// Starting the transaction
		db.beginTransaction();
		try {
			
			// Collects every received id so the delete after the loop can keep exactly these rows.
			String[ ] loadedJurisdictionIds = new String[ gsonJurisdictions.size( ) ];
			int index = 0;
			for( GsonJurisdiction gsonJurisdiction : gsonJurisdictions ) {
				
				loadedJurisdictionIds[ index++ ] = gsonJurisdiction.getJurisdiction_id( );
				
				ContentValues values = new ContentValues();
				values.put(Jurisdiction.COLUMN_NAME, gsonJurisdiction.getName( ) );
				values.put(Jurisdiction.COLUMN_KEY_NAME, gsonJurisdiction.getKey_name( ) );
				values.put(Jurisdiction.COLUMN_SERVER_URL, gsonJurisdiction.getServer_url( ) );
				values.put(Jurisdiction.COLUMN_ICON, gsonJurisdiction.getIcon( ) );
				values.put(Jurisdiction.COLUMN_MAIN_LOGO, gsonJurisdiction.getMain_logo( ) );
				// ContentValues stores the Boolean as 1 or 0, matching the INTEGER column that
				// jurisdictionFromCursor reads back with getInt.
				values.put(Jurisdiction.COLUMN_ACTIVE, gsonJurisdiction.isActive( ) );
				values.put(Jurisdiction.COLUMN_CENTER_LAT, gsonJurisdiction.getLat( ) );
				values.put(Jurisdiction.COLUMN_CENTER_LNG, gsonJurisdiction.getLng( ) );
				
				// checkJurisdiction runs on the same database inside this transaction, so it also
				// sees rows inserted earlier in this loop; a duplicate id in the list is therefore
				// inserted once and then updated.
				if( checkJurisdiction( gsonJurisdiction.getJurisdiction_id( ) ) ) {					
					// The update writes only these eight columns, so the detailed fields stored
					// earlier by updateWithData survive a list refresh.
					db.update( TABLE_NAME, values, 
							Jurisdiction.COLUMN_JURISDICTION_ID + " = ?", new String[ ]{ gsonJurisdiction.getJurisdiction_id( ) } );
				} 
				
				else {
					// The id is added only on the insert path, because on update it is the match
					// key and stays unchanged.
					values.put(Jurisdiction.COLUMN_JURISDICTION_ID, gsonJurisdiction.getJurisdiction_id( ) );
					db.insert(TABLE_NAME, null, values);
				}
			}
			
			// Deleting the jurisdictions that were not received
			db.delete( TABLE_NAME, 
					Jurisdiction.COLUMN_JURISDICTION_ID  + " NOT IN (" + new String(new char[ loadedJurisdictionIds.length - 1 ]).replace("\0", "?,") + "?)", 
					loadedJurisdictionIds );
			
			// Reached only if every insert, update and the delete ran without an exception;
			// otherwise endTransaction rolls back every change made in this call.
			db.setTransactionSuccessful();
		}//try 
		
		catch(Exception e){
			// The failure is only printed, so callers get no signal that the table was left
			// unchanged.
			e.printStackTrace();
		}
		finally{
			db.endTransaction();
		}		
	}
	
	/**
	 * Copies the detailed server data into this object and its row; the row must already exist
	 * (for example, from loadBulkData), because only an update is issued here.
	 */
	public void updateWithData( GsonJurisdiction currentJurisdiction ) {
		
		SQLiteDatabase db = ApplicationController.getDatabaseInstance( );
		
		ContentValues values = new ContentValues();
		
		this.loading_image = currentJurisdiction.getLoading_image( );
		values.put(Jurisdiction.COLUMN_LOADING_IMAGE, this.loading_image );
		
		this.login_image = currentJurisdiction.getLogin_image( );
		values.put(Jurisdiction.COLUMN_LOGIN_IMAGE, this.login_image );
		
		this.color_button = currentJurisdiction.getColor_button( );
		values.put(Jurisdiction.COLUMN_COLOR_BUTTON, this.color_button );
		
		this.color_font = currentJurisdiction.getColor_font( );
		values.put(Jurisdiction.COLUMN_COLOR_FONT, this.color_font );
		
		this.color_icons = currentJurisdiction.getColor_icons( );
		values.put(Jurisdiction.COLUMN_COLOR_ICONS, this.color_icons );
		
		this.updated_datetime = currentJurisdiction.getUpdated_datetime();
		// A null updated_datetime throws here, before the database update, so nothing from this
		// call is written and the fields assigned above stay changed in memory only.
		values.put(Jurisdiction.COLUMN_UPDATED_DATETIME, this.updated_datetime.getTime());
		
		this.active = currentJurisdiction.isActive( );
		// Booleans are put as explicit 1 or 0 integers, the same form that jurisdictionFromCursor
		// treats as false when the value is 0.
		values.put(Jurisdiction.COLUMN_ACTIVE, this.active ? 1 : 0 );
		
		this.name = currentJurisdiction.getName( );
		values.put(Jurisdiction.COLUMN_NAME, this.name );
		
		this.main_logo = currentJurisdiction.getMain_logo( );
		values.put(Jurisdiction.COLUMN_MAIN_LOGO, this.main_logo );
			
		this.module_requests = currentJurisdiction.isRequests( );
		values.put(Jurisdiction.COLUMN_MODULE_REQUESTS, this.module_requests ? 1 : 0 );
		
		this.module_alerts = currentJurisdiction.isAlerts( );
		values.put(Jurisdiction.COLUMN_MODULE_ALERTS, this.module_alerts ? 1 : 0 );

		this.module_alerts_premium = currentJurisdiction.isAlerts_premium( );
		values.put(Jurisdiction.COLUMN_MODULE_ALERTS_PREMIUM, this.module_alerts_premium ? 1 : 0 );

		this.need_user_registration_to_send_request = currentJurisdiction.isNeed_user_registration_to_send_request();
		values.put(Jurisdiction.COLUMN_NEED_USER_REGISTRATION_TO_SEND_REQUEST, this.need_user_registration_to_send_request ? 1 : 0 );
		
		this.module_news = currentJurisdiction.isNews( );
		values.put(Jurisdiction.COLUMN_MODULE_NEWS, this.module_news ? 1 : 0 );
		
		this.header_color_background = currentJurisdiction.getColor_header_background( );
		values.put(Jurisdiction.COLUMN_HEADER_COLOR_BACKGROUND, this.header_color_background );
		
		this.header_color_text = currentJurisdiction.getColor_header_text( );
		values.put(Jurisdiction.COLUMN_HEADER_COLOR_TEXT, this.header_color_text );
		
		this.header_icon = currentJurisdiction.getHeader_icon( );
		values.put(Jurisdiction.COLUMN_HEADER_ICON, this.header_icon );
		
		this.mobile_default_locale = currentJurisdiction.getMobile_default_locale( );
		values.put(Jurisdiction.COLUMN_MOBILE_DEFAULT_LOCALE, this.mobile_default_locale );
		
		// Stamps the moment of this reload, so reloaded_at records when detail data was last
		// applied, not a server time.
		this.reloaded_at = Calendar.getInstance( ).getTime( );
		values.put(Jurisdiction.COLUMN_RELOADED_AT, this.reloaded_at.getTime( ));
		
		// The row update and the coordinate and button loads that follow are not wrapped in a
		// transaction here, so an exception in a later load leaves this row already updated.
		db.update( Jurisdiction.TABLE_NAME, values, Jurisdiction.COLUMN_JURISDICTION_ID + " = ?", new String[ ]{ this.getJurisdiction_id( ) } );
		
		
		// Saving the perimeter coordinates
		List<GsonCoordinate> perimeterCoordinateList = new ArrayList<GsonCoordinate>( currentJurisdiction.getGeo_perimeter( ) );
		// Passing this gives Coordinate the jurisdiction that owns the points; the perimeter and
		// bound sets are loaded by separate calls.
		Coordinate.loadGeoPerimeterBulkData( perimeterCoordinateList, this );
		
		List<GsonCoordinate> boundCoordinateList = new ArrayList<GsonCoordinate>( currentJurisdiction.getGeo_bound( ) );
		Coordinate.loadGeoBoundBulkData( boundCoordinateList, this );
		
		CustomButton.loadBulkData( currentJurisdiction.getButtons( ), this );
	}
	

	/**
	 * Returns null when no row has the id; otherwise returns the first row, which the primary key
	 * makes the only one.
	 */
	static public Jurisdiction getJurisdictionWithId( String jurisdiction_id ) {

		SQLiteDatabase db = ApplicationController.getDatabaseInstance( );

		Jurisdiction jurisdiction = null;

		Cursor jurisdictionCursor = db.query( TABLE_NAME, allArguments( ),
				Jurisdiction.COLUMN_JURISDICTION_ID + " = ?", new String[ ]{ jurisdiction_id }, null, null, null );

		if( jurisdictionCursor.moveToFirst( ) ) {
			
			jurisdiction = jurisdictionFromCursor( jurisdictionCursor );
		}

		jurisdictionCursor.close( );

		return jurisdiction;
	}
	
	/**
	 * Selects only the id column, since this method only needs to know whether a matching row
	 * exists.
	 */
	static public boolean checkJurisdiction( String jurisdiction_id ) {		
		
		boolean exist = false;
		
		SQLiteDatabase db = ApplicationController.getDatabaseInstance( );
		
		Cursor jurisdictionCursor = db.query( TABLE_NAME, 
						new String[ ]{ Jurisdiction.COLUMN_JURISDICTION_ID }, Jurisdiction.COLUMN_JURISDICTION_ID + " = ?", 
						new String[ ]{ jurisdiction_id }, null, null, null );
		
		if( jurisdictionCursor.moveToFirst( ) ) {
			exist = true;
		}
		
		jurisdictionCursor.close( );
		
		return exist;
	}

	static public List<Jurisdiction> getJurisdictionsList( ) {

		SQLiteDatabase db = ApplicationController.getDatabaseInstance( );

		List<Jurisdiction> jurisdictionList = new ArrayList<Jurisdiction>( );

		// Rows come back sorted by the name column, so the list is in alphabetical order by
		// jurisdiction name.
		Cursor jurisdictionCursor = db.query( TABLE_NAME, allArguments( ), null, null, null, null, Jurisdiction.COLUMN_NAME );

		if( jurisdictionCursor.moveToFirst( ) ) {

			do {
				
				Jurisdiction jurisdiction = jurisdictionFromCursor( jurisdictionCursor );

				jurisdictionList.add( jurisdiction );
				
			} while( jurisdictionCursor.moveToNext( ) );
		}

		jurisdictionCursor.close( );

		return jurisdictionList;
	}

	static public int getCount( ) {
		
		SQLiteDatabase db = ApplicationController.getDatabaseInstance( );
		
		// Counts rows by fetching every id into a cursor and asking for its size.
		Cursor jurisdictionCursor = db.query( Jurisdiction.TABLE_NAME, new String[ ]{ Jurisdiction.COLUMN_JURISDICTION_ID }, null, null, null, null, null );
		
		int jurisdictionCount = jurisdictionCursor.getCount( );
		
		jurisdictionCursor.close( );
		
		return jurisdictionCount;
	}

	/**
	 * The order of this array is a contract with jurisdictionFromCursor, which reads each column
	 * by position; a new column must be added at the same place in both methods.
	 */
	static public String[ ] allArguments( ) {
		
		return new String[ ] { 
				Jurisdiction.COLUMN_JURISDICTION_ID, Jurisdiction.COLUMN_CENTER_LAT, Jurisdiction.COLUMN_CENTER_LNG,
				Jurisdiction.COLUMN_COLOR_BUTTON, Jurisdiction.COLUMN_COLOR_FONT, Jurisdiction.COLUMN_COLOR_ICONS,
				Jurisdiction.COLUMN_ICON, Jurisdiction.COLUMN_KEY_NAME, Jurisdiction.COLUMN_LOADING_IMAGE,
				Jurisdiction.COLUMN_LOGIN_IMAGE, Jurisdiction.COLUMN_LOGO, Jurisdiction.COLUMN_MAIN_LOGO,
				Jurisdiction.COLUMN_NAME, Jurisdiction.COLUMN_SERVER_URL, Jurisdiction.COLUMN_MODULE_ALERTS,
				Jurisdiction.COLUMN_MODULE_ALERTS_PREMIUM, Jurisdiction.COLUMN_MODULE_NEWS, Jurisdiction.COLUMN_MODULE_REQUESTS,
				Jurisdiction.COLUMN_RELOADED_AT, Jurisdiction.COLUMN_UPDATED_DATETIME, Jurisdiction.COLUMN_HEADER_COLOR_BACKGROUND,
				Jurisdiction.COLUMN_HEADER_COLOR_TEXT, Jurisdiction.COLUMN_HEADER_ICON, Jurisdiction.COLUMN_MOBILE_DEFAULT_LOCALE,
				Jurisdiction.COLUMN_NEED_USER_REGISTRATION_TO_SEND_REQUEST, Jurisdiction.COLUMN_ACTIVE
		};
	}
	
	/**
	 * Each index matches the position in allArguments; for example, index 18 is reloaded_at and
	 * index 19 is updated_datetime, both read as longs. The cursor must come from a query that
	 * used allArguments and be positioned on a row.
	 */
	static public Jurisdiction jurisdictionFromCursor( Cursor jurisdictionCursor ) {
		
		Jurisdiction jurisdiction = new Jurisdiction( );
		
		// Table fields (columns)
		jurisdiction.jurisdiction_id = jurisdictionCursor.getString(0);
		// The coordinates are read from the REAL columns as doubles.
		jurisdiction.center_lat = jurisdictionCursor.getDouble(1);
		jurisdiction.center_lng = jurisdictionCursor.getDouble(2);
		jurisdiction.color_button = jurisdictionCursor.getString(3);
		jurisdiction.color_font = jurisdictionCursor.getString(4);
		jurisdiction.color_icons = jurisdictionCursor.getString(5);
		jurisdiction.icon = jurisdictionCursor.getString(6);
		jurisdiction.key_name = jurisdictionCursor.getString(7);
		jurisdiction.loading_image = jurisdictionCursor.getString(8);
		jurisdiction.login_image = jurisdictionCursor.getString(9);
		jurisdiction.logo = jurisdictionCursor.getString(10);
		jurisdiction.main_logo = jurisdictionCursor.getString(11);
		jurisdiction.name = jurisdictionCursor.getString(12);
		jurisdiction.server_url = jurisdictionCursor.getString(13);
		// Any nonzero integer is read as true, so only a stored 0 means false.
		jurisdiction.module_alerts = (jurisdictionCursor.getInt(14) == 0) ? false : true;
		jurisdiction.module_alerts_premium = (jurisdictionCursor.getInt(15) == 0) ? false : true;
		jurisdiction.module_news = (jurisdictionCursor.getInt(16) == 0) ? false : true;
		jurisdiction.module_requests = (jurisdictionCursor.getInt(17) == 0) ? false : true;
		
		long reloaded_at = jurisdictionCursor.getLong(18);
		// The stored millisecond value is turned back into a Date, reversing the getTime() used
		// when the value was written.
		jurisdiction.reloaded_at = new Date( reloaded_at );
		
		
		long updated_datetime = jurisdictionCursor.getLong(19);
		jurisdiction.updated_datetime = new Date( updated_datetime );
		
		jurisdiction.header_color_background = jurisdictionCursor.getString(20);
		jurisdiction.header_color_text = jurisdictionCursor.getString(21);
		jurisdiction.header_icon = jurisdictionCursor.getString(22);
		jurisdiction.mobile_default_locale = jurisdictionCursor.getString(23);

		// The last two positions hold the registration flag and the active flag, in that order, as
		// in allArguments.
		jurisdiction.need_user_registration_to_send_request = jurisdictionCursor.getInt(24) == 0 ? false : true;
		jurisdiction.active = jurisdictionCursor.getInt(25) == 0 ? false : true;
		
		return jurisdiction;
	}
	
}
