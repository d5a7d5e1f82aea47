/*
 * Maps rows of the SQLite Request table to Request objects and back, and offers static queries
 * that return lists of them. Server records arrive as GsonRequest lists in loadBulkData, which
 * upserts each record inside one transaction and then deletes stored rows of the jurisdiction that
 * were not received, limited to the kind of list being loaded; updateWithData refreshes a single
 * existing row from one record. Reads select columns in the order given by allArguments, and
 * getRequestFromCursor reads them back by position, so the two must stay in step. The counter and
 * flag setters, and the counter getters, go straight to the shared database from
 * ApplicationController and act on the row whose service_request_id the object holds. The
 * jurisdiction-scoped queries depend on ApplicationController.getCurrentJurisdiction returning a
 * non-null jurisdiction.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.gson.GsonRequest;
import com.zenvemex.iyc.util.RequestTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Request {

	/**
	 * Resolves to "Request", the same name written literally in getCreateTable, so renaming the
	 * class changes every query's table but not the created table.
	 */
	public final static String TABLE_NAME = Request.class.getSimpleName();

	/**
	 * Column names used in every query; the position each is read from is set by allArguments, not
	 * by the order declared here.
	 */
	public static final String COLUMN_SERVICE_REQUEST_ID = "service_request_id";
	public static final String COLUMN_ACCOUNT_ID = "account_id";
	public static final String COLUMN_ADDRESS_ID = "address_id";
	public static final String COLUMN_ADDRESS_STRING = "address_string";
	public static final String COLUMN_AGENCY_RESPONSIBLE = "agency_responsible";
	public static final String COLUMN_COMMENTS_COUNT = "comments_count";
	public static final String COLUMN_COMPLAINING = "complaining";
	public static final String COLUMN_COMPLAINING_COUNT = "complaining_count";
	public static final String COLUMN_DEVICE_ID = "device_id";
	public static final String COLUMN_EXPECTED_DATETIME = "expected_datetime";
	public static final String COLUMN_FOLLOWING = "following";
	public static final String COLUMN_FOLLOWING_COUNT = "following_count";
	public static final String COLUMN_IS_PUBLIC = "is_public";
	public static final String COLUMN_LOCATION_LAT = "location_lat";
	public static final String COLUMN_LOCATION_LNG = "location_lng";
	public static final String COLUMN_MEDIA_URL = "media_url";
	public static final String COLUMN_PHONE = "phone";
	public static final String COLUMN_PRIORITY = "priority";
	public static final String COLUMN_RELOADED_AT = "reloaded_at";
	public static final String COLUMN_REQUEST_DESCRIPTION = "request_description";
	public static final String COLUMN_REQUESTED_DATETIME = "requested_datetime";
	public static final String COLUMN_SEEN_AT = "seen_at";
	public static final String COLUMN_SERVICE_NOTICE = "service_notice";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_STATUS_NOTES = "status_notes";
	public static final String COLUMN_SUPPORTING = "supporting";
	public static final String COLUMN_SUPPORTING_COUNT = "supporting_count";
	public static final String COLUMN_TOKEN = "token";
	public static final String COLUMN_UPDATED_DATETIME = "updated_datetime";
	public static final String COLUMN_ZIPCODE = "zipcode";
	public static final String COLUMN_MANAGE_UNIT_NAME = "manage_unit_name";
	
	/**
	 * mine is set to 1 by loadBulkData for "my requests" loads and template inserts, and is
	 * filtered on by getMyRequests and getMyRequestCount; service_code and jurisdiction_id
	 * together form the foreign key to Service.
	 */
	public static final String COLUMN_MINE = "mine";
	public static final String COLUMN_SERVICE_CODE = "service_code";
	public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";
	
	 /**
	  * Dates are stored as REAL columns holding epoch milliseconds from Date.getTime(), and
	  * booleans as INTEGER 0 or 1. is_public defaults to 1 when an insert gives no value. Through
	  * the composite foreign key with ON DELETE CASCADE, deleting a Service row also removes its
	  * requests, provided SQLite foreign key enforcement is on for the connection.
	  */
	 public static String getCreateTable(){
    	return 
    		"CREATE TABLE Request"+
    		"("+
    		COLUMN_SERVICE_REQUEST_ID+ " TEXT NOT NULL PRIMARY KEY, "+
    		COLUMN_ACCOUNT_ID+ " TEXT, "+
    		COLUMN_ADDRESS_ID+ " TEXT, "+
    		COLUMN_ADDRESS_STRING+ " TEXT, "+
    		COLUMN_AGENCY_RESPONSIBLE+ " TEXT, "+
    		COLUMN_COMMENTS_COUNT+ " INTEGER,"+
    		COLUMN_COMPLAINING+ " INTEGER, "+
    		COLUMN_COMPLAINING_COUNT+ " INTEGER, "+
    		COLUMN_DEVICE_ID+ " TEXT, "+
    		COLUMN_EXPECTED_DATETIME+ " REAL,"+
    		COLUMN_FOLLOWING+ " INTEGER, "+
    		COLUMN_FOLLOWING_COUNT+ " INTEGER, "+
    		COLUMN_IS_PUBLIC+ " INTEGER DEFAULT 1, "+
    		COLUMN_LOCATION_LAT+ " REAL, "+
    		COLUMN_LOCATION_LNG+ " REAL, "+
    		COLUMN_MEDIA_URL + " TEXT, "+
    		COLUMN_PHONE + " TEXT, "+
    		COLUMN_PRIORITY + " INTEGER, "+
    		COLUMN_RELOADED_AT + " REAL, "+
    		COLUMN_REQUEST_DESCRIPTION + " TEXT, "+
    		COLUMN_REQUESTED_DATETIME + " REAL,"+
    		COLUMN_SEEN_AT + " REAL, "+
    		COLUMN_SERVICE_NOTICE + " TEXT, "+
    		COLUMN_STATUS+ " TEXT, "+
    		COLUMN_STATUS_NOTES+ " TEXT, "+
    		COLUMN_SUPPORTING+ " INTEGER,"+
    		COLUMN_SUPPORTING_COUNT+ " INTEGER, "+
    		COLUMN_TOKEN + " TEXT, "+
    		COLUMN_UPDATED_DATETIME + " REAL, "+
    		COLUMN_ZIPCODE+ " TEXT, "+
    		COLUMN_MANAGE_UNIT_NAME+ " TEXT, "+
    		COLUMN_MINE + " INTEGER, "+
    		COLUMN_SERVICE_CODE +" TEXT NOT NULL, "+
    		COLUMN_JURISDICTION_ID + " TEXT NOT NULL,"+
    		"FOREIGN KEY ("+COLUMN_SERVICE_CODE+", "+ COLUMN_JURISDICTION_ID+") REFERENCES "+Service.TABLE_NAME+"("+COLUMN_SERVICE_CODE+", "+COLUMN_JURISDICTION_ID+") ON DELETE CASCADE" +
    		");";
    }
    
    public static String getDropTable(){
    	return "DROP TABLE IF EXISTS "+TABLE_NAME;
    }
	
	/**
	 * Values compared by getStatusImage, getStatusString and getStatusImageSmall; any other value,
	 * STATUS_NO_SEND included, falls through to the open image or text in all three.
	 */
	public final static String STATUS_OPEN = "open";
	public final static String STATUS_PROGRESS = "progress";
	public final static String STATUS_VALIDATION = "pending";
	public final static String STATUS_REJECTED = "reject";
	public final static String STATUS_CLOSED = "closed";
	public final static String STATUS_NO_SEND = "";

	/**
	 * Not mapped to any column: neither getRequestFromCursor nor updateWithData sets it, so only
	 * its own setter changes it.
	 */
	private int request_code_id;
	private int account_id;
	private String address_id;
	private String address_string;
	private String agency_responsible;
	private int comments_count;
	private boolean complaining;
	private int complaining_count;
	private String device_id;
	private Date expected_datetime;
	private boolean following;
	private int following_count;
	private boolean is_public;
	private double location_lat;
	private double location_lng;
	private String media_url;
	private String phone;
	private int priority;
	private Date reloaded_at;
	private String request_description;
	private Date requested_datetime;
	private Date seen_at;
	private String service_notice;
	private String status;
	private String status_notes;
	private boolean supporting;
	private int supporting_count;
	private String token;
	/**
	 * Key for every row-level read and write in this class. The setters build their bind argument
	 * as ""+service_request_id, so a null id becomes the text "null" and matches no row.
	 */
	private String service_request_id;
	private Date updated_datetime;
	private String zip_code;
	private String manage_unit_name;
	
	private String service_code;
	private String jurisdiction_id;
	private boolean mine;
	/**
	 * Not stored in the table; it keeps whatever a caller last passed to setDistance, and 0
	 * otherwise.
	 */
	private double distance;

	public int getRequest_code_id() {
		return request_code_id;
	}

	/**
	 * Plain setters such as this one change only the field. Only the complaining, following and
	 * supporting setters also write their column.
	 */
	public void setRequest_code_id(int request_code_id) {
		this.request_code_id = request_code_id;
	}

	public int getAccount_id() {
		return account_id;
	}
	
	public String getManage_unit_name() {
		return manage_unit_name;
	}

	public void setAccount_id(int account_id) {
		this.account_id = account_id;
	}

	public String getAgency_responsible() {
		return agency_responsible;
	}

	public void setAgency_responsible(String agency_responsible) {
		this.agency_responsible = agency_responsible;
	}

	public String getAddress_id() {
		return address_id;
	}

	public void setAddress_id(String address_id) {
		this.address_id = address_id;
	}

	public String getAddress_string() {
		return address_string;
	}

	public void setAddress_string(String address_string) {
		this.address_string = address_string;
	}

	public int getComments_count() {
		// Takes the larger of two values: the number of comment rows stored locally for this id,
		// and the comments_count field. For example, 3 stored comments and a field of 2 return 3.
		// The comment table is queried on every call.
		return Math.max(RequestComment.getRequestCommentsWithServiceRequestId(service_request_id).size(),	comments_count);
	}

	public void setComments_count(int comments_count) {
		this.comments_count = comments_count;
	}

	/**
	 * Reads the column again instead of trusting only the field, so a value written through
	 * another Request instance for the same id is seen. It returns the larger of the column and
	 * the field; when there is no row the column counts as 0 and the field wins. For example, a
	 * column of 5 and a field of 7 return 7.
	 */
	public int getComplaining_count() {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Cursor requestCursor = db.query(TABLE_NAME, new String[]{COLUMN_COMPLAINING_COUNT}, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{service_request_id}, null, null, null);
		int complaining_count_database = 0;
		if (requestCursor.moveToFirst())
			complaining_count_database = requestCursor.getInt(0);
		requestCursor.close();
		return Math.max(complaining_count_database, complaining_count);
	}

	/**
	 * Writes the field first, then the column of the row with this id. If no such row exists the
	 * update changes 0 rows and only the field keeps the new value.
	 */
	public void setComplaining_count(int complaining_count) {
		this.complaining_count = complaining_count;
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		ContentValues values = new ContentValues();
		values.put(COLUMN_COMPLAINING_COUNT, complaining_count);
		db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{""+service_request_id});
	}

	public boolean isComplaining() {
		return complaining;
	}

	/**
	 * The boolean is stored as 1 or 0, the same encoding getRequestFromCursor decodes with != 0.
	 */
	public void setComplaining(boolean complaining) {
		this.complaining = complaining;
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		ContentValues values = new ContentValues();
		values.put(COLUMN_COMPLAINING, complaining ? 1 : 0);
		db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{""+service_request_id});
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public boolean isFollowing() {
		return following;
	}

	public Date getExpected_datetime() {
		return expected_datetime;
	}

	public void setExpected_datetime(Date expected_datetime) {
		this.expected_datetime = expected_datetime;
	}

	/**
	 * Same two-step write as setComplaining: field first, then the following column of this row as
	 * 1 or 0.
	 */
	public void setFollowing(boolean following) {
		this.following = following;
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		ContentValues values = new ContentValues();
		values.put(COLUMN_FOLLOWING, following ? 1 : 0);
		db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{""+service_request_id});
	}
	
	/**
	 * Writes the field and the row's supporting column as 1 or 0, matching how deleteMyRequests
	 * clears it to 0.
	 */
	public void setSupporting(boolean supporting) {
		this.supporting = supporting;
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		ContentValues values = new ContentValues();
		values.put(COLUMN_SUPPORTING, supporting ? 1 : 0);
		db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{""+service_request_id});
	}

	/**
	 * Persists the count right away, so a later getFollowing_count on any instance with this id
	 * sees at least this value.
	 */
	public void setFollowing_count(int following_count) {
		this.following_count = following_count;
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		ContentValues values = new ContentValues();
		values.put(COLUMN_FOLLOWING_COUNT, following_count);
		db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{""+service_request_id});
	}

	public void setSupporting_count(int supporting_count) {
		this.supporting_count = supporting_count;
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		ContentValues values = new ContentValues();
		values.put(COLUMN_SUPPORTING_COUNT, supporting_count);
		db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{""+service_request_id});
	}

	/**
	 * Same rule as getComplaining_count: the larger of the stored column and the in-memory field,
	 * with a missing row counting as 0.
	 */
	public int getFollowing_count() {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Cursor requestCursor = db.query(TABLE_NAME, new String[]{COLUMN_FOLLOWING_COUNT}, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{service_request_id}, null, null, null);
		int following_count_database = 0;
		if (requestCursor.moveToFirst())
			following_count_database = requestCursor.getInt(0);
		requestCursor.close();
		return Math.max(following_count_database, following_count);
	}

	/**
	 * Same rule as getComplaining_count, using the supporting_count field.
	 */
	public int getSupporting_count() {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Cursor requestCursor = db.query(TABLE_NAME, new String[]{COLUMN_SUPPORTING_COUNT}, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{service_request_id}, null, null, null);
		int supporting_count_database = 0;
		if (requestCursor.moveToFirst())
			supporting_count_database = requestCursor.getInt(0);
		requestCursor.close();
		return Math.max(supporting_count_database, supporting_count);
	}

	public boolean isPublic() {
		return is_public;
	}

	/**
	 * Changes only the field; is_public in the table is written by loadBulkData alone.
	 */
	public void setPublic(boolean is_public) {
		this.is_public = is_public;
	}

	public double getLocation_lng() {
		return location_lng;
	}

	public void setLocation_lng(double location_lng) {
		this.location_lng = location_lng;
	}

	public double getLocation_lat() {
		return location_lat;
	}

	public void setLocation_lat(double location_lat) {
		this.location_lat = location_lat;
	}
	
	public LatLng getLocationLatLng(){
		return new LatLng(location_lat, location_lng);
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMedia_url() {
		return media_url;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}

	public Date getReloaded_at() {
		return reloaded_at;
	}

	public void setReloaded_at(Date reloaded_at) {
		this.reloaded_at = reloaded_at;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getRequested_datetime() {
		return requested_datetime;
	}

	public void setRequested_datetime(Date requested_datetime) {
		this.requested_datetime = requested_datetime;
	}

	public Date getSeen_at() {
		return seen_at;
	}

	public void setSeen_at(Date seen_at) {
		this.seen_at = seen_at;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRequest_description() {
		return request_description;
	}

	public void setRequest_description(String request_description) {
		this.request_description = request_description;
	}

	public String getService_notice() {
		return service_notice;
	}

	public void setService_notice(String service_notice) {
		this.service_notice = service_notice;
	}

	public String getService_request_id() {
		return service_request_id;
	}

	public void setService_request_id(String service_request_id) {
		this.service_request_id = service_request_id;
	}

	public String getStatus_notes() {
		return status_notes;
	}

	public void setStatus_notes(String status_notes) {
		this.status_notes = status_notes;
	}
	
	public boolean isSupporting() {
		return supporting;
	}

	/**
	 * No setter. The token comes from the row, where loadBulkData stores the server value, and
	 * getRequestWithToken searches by it.
	 */
	public String getToken() {
		return token;
	}

	public Date getUpdated_datetime() {
		return updated_datetime;
	}

	public String getZip_code() {
		return zip_code;
	}

	public String getService_code() {
		return service_code;
	}
	
	/**
	 * Looks the Service up again on each call, using both parts of the composite key stored on
	 * this request.
	 */
	public Service getService(){
		return Service.getService(service_code, jurisdiction_id);
	}
	
	public String getJurisdiction_id() {
		return jurisdiction_id;
	}
	
	public Jurisdiction getJurisdiction(){
		return Jurisdiction.getJurisdictionWithId(jurisdiction_id);
	}
	
	public boolean isMine() {
		return mine;
	}

	public void setMine(boolean mine) {
		this.mine = mine;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Queries the comment table on every call rather than caching the list on this object.
	 */
	public List<RequestComment> getRequestComments(){
		return RequestComment.getRequestCommentsWithServiceRequestId(service_request_id);
	}
	
	public List<RequestMedia> getRequestMedia(){
		return RequestMedia.getRequestMediaWithServiceRequestId(service_request_id);
	}
	
	/**
	 * Copies each server field into both this object and a ContentValues, then updates the
	 * existing row with the received id. It never inserts, so when no row has that id the object
	 * changes but the table does not. requestData must carry a non-null updated datetime, since
	 * getTime is called on it. Location, token, service code and jurisdiction are left untouched.
	 */
	public void updateWithData(GsonRequest requestData){
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		ContentValues values = new ContentValues();
		// The id is replaced first because the WHERE clause of the final update and the media load
		// both use this field.
		service_request_id = requestData.getService_request_id();
		values.put(COLUMN_SERVICE_REQUEST_ID, service_request_id);
		address_id = requestData.getAddress_id();
		values.put(COLUMN_ADDRESS_ID, address_id);
		address_string = requestData.getAddress();
		values.put(COLUMN_ADDRESS_STRING, address_string);
		zip_code = requestData.getZipcode();
		values.put(COLUMN_ZIPCODE, zip_code);
		request_description = requestData.getDescription();
		values.put(COLUMN_REQUEST_DESCRIPTION, request_description);
		status_notes = requestData.getStatus_notes();
		values.put(COLUMN_STATUS_NOTES, status_notes);
		status = requestData.getStatus();
		values.put(COLUMN_STATUS, status);
		updated_datetime = requestData.getUpdated_datetime();
		values.put(COLUMN_UPDATED_DATETIME, updated_datetime.getTime());
		following = requestData.isFollowing();
		values.put(COLUMN_FOLLOWING, following ? 1:0);
		following_count = requestData.getFollowing_count();
		values.put(COLUMN_FOLLOWING_COUNT, following_count);
		agency_responsible = requestData.getAgency_responsible();
		values.put(COLUMN_AGENCY_RESPONSIBLE, agency_responsible);
		service_notice = requestData.getService_notice();
		values.put(COLUMN_SERVICE_NOTICE, service_notice);
		comments_count = requestData.getComments_count();
		values.put(COLUMN_COMMENTS_COUNT, comments_count);
		complaining = requestData.isComplaining();
		values.put(COLUMN_COMPLAINING, complaining ? 1 : 0);
		complaining_count = requestData.getComplaining_count();
		values.put(COLUMN_COMPLAINING_COUNT, complaining_count);
		media_url = requestData.getMedia_url();
		values.put(COLUMN_MEDIA_URL, media_url);
		priority = requestData.getPriority();
		values.put(COLUMN_PRIORITY, priority);
		supporting = requestData.isSupporting();
		values.put(COLUMN_SUPPORTING, supporting ? 1 :0 );
		supporting_count = requestData.getSupporting_count();
		values.put(COLUMN_SUPPORTING_COUNT, supporting_count);
		manage_unit_name = requestData.getManage_unit_name();
		// Marks when this refresh happened, stored as epoch milliseconds in reloaded_at.
		reloaded_at = Calendar.getInstance().getTime();
		values.put(COLUMN_RELOADED_AT, reloaded_at.getTime());
		db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{service_request_id});
		// Runs after the row update and passes this object, which by now carries the received id,
		// so the media rows are attached to it.
		RequestMedia.loadBulkData(requestData.getMedias(), this);
	}

	/**
	 * Walks the cursor from its first row and builds one Request per row in cursor order; an empty
	 * cursor gives an empty list.
	 */
	public static List<Request> get(Cursor cursor) {
		List<Request> requests = new ArrayList<Request>();
		if (cursor.moveToFirst())
			do {
				Request request = getRequestFromCursor(cursor);
				requests.add(request);
			} while (cursor.moveToNext());
		return requests;
	}
	
	public static List<Request> getRequestsForCurrentJurisdiction() {
		// With no extra predicate this returns every request of the current jurisdiction, newest
		// updated_datetime first.
		return getRequestsForCurrentJurisdictionWithPredicate(null);
	}
	
	// Bounding box of 0.015 degrees around the given location
	public static List<Request> getRequestsForCurrentJurisdictionNearLocation(Location location, String extraPredicate){
		// Builds a square window of ±0.015 degrees. For example, lat 40.0 and lng -3.0 give
		// latitudes 39.985 to 40.015 and longitudes -3.015 to -2.985. The bounds are written into
		// the SQL as decimal text.
		double top = location.getLatitude() + 0.015;
		double bottom = location.getLatitude() - 0.015;
		double left = location.getLongitude() - 0.015;
		double right = location.getLongitude() + 0.015;
		String predicate = "("+Request.COLUMN_LOCATION_LAT+" >= "+bottom+") AND ("+Request.COLUMN_LOCATION_LAT+" <= "+top+") AND ("+Request.COLUMN_LOCATION_LNG+" >= "+left+") AND ("+Request.COLUMN_LOCATION_LNG+" <= "+right+")";
		// extraPredicate is appended after AND as raw SQL, so the caller must pass a valid
		// condition.
		return getRequestsForCurrentJurisdictionWithPredicate(predicate+" AND "+extraPredicate);
	}
	
	public static List<Request> getRequestsWithService(Service service){
		// sqlEscapeString wraps the code in single quotes and doubles any quote inside it, so the
		// value can be concatenated into the WHERE clause.
		return getRequestsForCurrentJurisdictionWithPredicate(COLUMN_SERVICE_CODE+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(service.getService_code())));
	}
	
	/**
	 * Always restricts to the current jurisdiction's id, then appends the caller's raw SQL with
	 * AND when it is non-null. For example, jurisdiction j1 and predicate "mine = 1" give
	 * "jurisdiction_id = 'j1' AND mine = 1".
	 */
	public static List<Request> getRequestsForCurrentJurisdictionWithPredicate(String predicate) {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
		String mainPredicate = COLUMN_JURISDICTION_ID+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(currentJurisdiction.getJurisdiction_id()));
		if(predicate != null)
			mainPredicate+=" AND "+predicate;
		// The ordering literal is the same column as COLUMN_UPDATED_DATETIME. Its
		// epoch-millisecond values make DESC list the newest updates first.
		Cursor requestsCursor = db.query(TABLE_NAME, allArguments(), mainPredicate, null, null, null, "updated_datetime DESC");
		return get(requestsCursor);
	}
	
	public static List<Request> getOwnRequestForMultiJurisdictionWithPredicate(String predicate) {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		// Own requests of every jurisdiction, so no jurisdiction clause.
		Cursor requestsCursor = db.query(TABLE_NAME, allArguments(), predicate, null, null, null, "updated_datetime DESC");
		return get(requestsCursor);
	}
	
    public static List<Request> getRequests(String column, String value) {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		// The column name is concatenated into the SQL, while the value is bound as an argument.
		Cursor requestsCursor = db.query(TABLE_NAME, allArguments(), column+" = ?", new String[]{value}, null, null, "updated_datetime DESC");
    	return get(requestsCursor);
    }

    /**
     * Returns null when no row matches. The id is the primary key, so at most one row is found.
     */
    public static Request getRequestWithId(String request_id){
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Request request = null;
		Cursor requestCursor = db.query(TABLE_NAME, allArguments(), COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{request_id}, null, null, null);
		if (requestCursor.moveToFirst())
			request = getRequestFromCursor(requestCursor);
		return request;
	}
    
    public static Request getRequestWithToken(String request_token){
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Request request = null;
		// token has no unique constraint, so when several rows share it, the first row the query
		// returns is used.
		Cursor requestCursor = db.query(TABLE_NAME, allArguments(), COLUMN_TOKEN+" = ?", new String[]{request_token}, null, null, null);
		if (requestCursor.moveToFirst())
			request = getRequestFromCursor(requestCursor);
		return request;
	}

	/**
	 * Only the id column is fetched because just the row count is needed. The count covers mine =
	 * 1 rows of the current jurisdiction.
	 */
	public static int getMyRequestCount() {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
		Cursor requestCursor = db.query(TABLE_NAME, new String[]{COLUMN_SERVICE_REQUEST_ID}, COLUMN_JURISDICTION_ID+" = ? AND "+COLUMN_MINE+" = 1", new String[]{String.valueOf(currentJurisdiction.getJurisdiction_id())}, null, null, null);
		int requestCount = requestCursor.getCount();
		requestCursor.close();
		return requestCount;
	}

	public static List<Request> getMyRequests(String predicate) {
		// With exactly one jurisdiction the list is limited to the current one; otherwise own
		// requests of every jurisdiction are returned. predicate is appended after "mine = 1 AND",
		// so it must be an SQL condition.
		return Jurisdiction.getCount() == 1 ? getRequestsForCurrentJurisdictionWithPredicate(COLUMN_MINE+" = 1 AND "+predicate) : getOwnRequestForMultiJurisdictionWithPredicate(COLUMN_MINE+" = 1 AND "+predicate);
	}

	/**
	 * First deletes every row, in every jurisdiction, whose status is open or that is not public.
	 * Then it clears following, mine, complaining and supporting on all remaining rows, so the
	 * update runs only over the survivors.
	 */
	public static void deleteMyRequests() {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		db.delete(TABLE_NAME, COLUMN_STATUS+" = ? OR "+COLUMN_IS_PUBLIC+" = 0", new String[]{STATUS_OPEN});
		ContentValues values = new ContentValues();
		values.put(COLUMN_FOLLOWING, 0);
		values.put(COLUMN_MINE, 0);
		values.put(COLUMN_COMPLAINING, 0);
		values.put(COLUMN_SUPPORTING, 0);
		db.update(TABLE_NAME, values, null, null);
	}

	public static int getFollowingRequestCount() {
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
		// Counts rows of the current jurisdiction whose following flag is 1, fetching only the id
		// column.
		Cursor requestCursor = db.query(TABLE_NAME, new String[]{COLUMN_SERVICE_REQUEST_ID}, COLUMN_JURISDICTION_ID+" = ? AND "+COLUMN_FOLLOWING+" = 1", new String[]{String.valueOf(currentJurisdiction.getJurisdiction_id())}, null, null, null);
		int requestCount = requestCursor.getCount();
		requestCursor.close();
		return requestCount;
	}

	public static List<Request> getFollowingRequests(String predicate) {
		// predicate is appended after "following = 1 AND" and must be a valid SQL condition.
		return getRequestsForCurrentJurisdictionWithPredicate(COLUMN_FOLLOWING+" = 1 AND "+predicate);
	}


	public static void loadNewRequestData(RequestTemplate requestTemplate, ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
		// Passing a template makes every received row mine = 1 and overrides several server fields
		// with the template's values. None of the delete branches run on this path.
		loadBulkData(requests, requestTemplate, false, false, false, jurisdiction);
	}
	
	public static void loadBulkData(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
		// A general load: received rows get mine = 0, and non-mine rows of the jurisdiction that
		// were not received are deleted.
		loadBulkData(requests, null, false, false, false, jurisdiction);
	}
	
	public static void loadBulkDataForNearRequests(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
		loadBulkData(requests, null, true, false, false, jurisdiction);
	}
	
	public static void loadBulkDataForMyRequests(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
		// Marks every received row mine = 1, and deletes only mine rows of the jurisdiction that
		// were not received.
		loadBulkData(requests, null, false, true, false, jurisdiction);
	}
	
	public static void loadBulkDataForFollowingRequests(ArrayList<GsonRequest> requests, Jurisdiction jurisdiction) {
		// Deletes following rows with mine = 0 that were not received; rows marked mine are kept
		// even if they are absent from the list.
		loadBulkData(requests, null, false, false, true, jurisdiction);
	}
	
	/**
	 * All writes run in one transaction. Any exception is caught and printed,
	 * setTransactionSuccessful is skipped, and endTransaction then rolls back every insert, update
	 * and delete of this call. jurisdiction must be non-null because its id is read for the delete
	 * arguments on every path.
	 */
	public static void loadBulkData(ArrayList<GsonRequest> requests, RequestTemplate requestTemplate,  boolean near, boolean mine, boolean following, Jurisdiction jurisdiction){
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		db.beginTransaction();
        try {
        	// Received ids are kept in arrival order to build the NOT IN list of the delete step.
        	String[] serviceRequestId = new String[requests.size()];
        	int i = 0;
        	for (GsonRequest gsonRequest : requests) {
        		serviceRequestId[i] = gsonRequest.getService_request_id();
        		i++;
        		ContentValues values = new ContentValues();
        		values.put(COLUMN_ADDRESS_ID, gsonRequest.getAddress_id());
        		values.put(COLUMN_ADDRESS_STRING, gsonRequest.getAddress());
        		values.put(COLUMN_AGENCY_RESPONSIBLE, gsonRequest.getAgency_responsible());
        		values.put(COLUMN_COMMENTS_COUNT, gsonRequest.getComments_count());
        		values.put(COLUMN_COMPLAINING, gsonRequest.isComplaining() ? 1:0);
        		values.put(COLUMN_COMPLAINING_COUNT, gsonRequest.getComplaining_count());
        		// Dates are put only when present. An update then keeps the stored value, while an
        		// insert leaves the column NULL, which getRequestFromCursor later reads as
        		// Date(0).
        		if (gsonRequest.getRequested_datetime() != null) values.put(COLUMN_REQUESTED_DATETIME, gsonRequest.getRequested_datetime().getTime());
        		if (gsonRequest.getExpected_datetime() != null) values.put(COLUMN_EXPECTED_DATETIME, gsonRequest.getExpected_datetime().getTime());
        		values.put(COLUMN_FOLLOWING, gsonRequest.isFollowing() ? 1:0);
        		values.put(COLUMN_FOLLOWING_COUNT, gsonRequest.getFollowing_count());
        		values.put(COLUMN_IS_PUBLIC, gsonRequest.isPublic() ? 1:0);
        		values.put(COLUMN_LOCATION_LAT, gsonRequest.getLat());
        		values.put(COLUMN_LOCATION_LNG, gsonRequest.getLng());
        		values.put(COLUMN_MEDIA_URL, gsonRequest.getMedia_url());
        		values.put(COLUMN_PRIORITY, gsonRequest.getPriority());
        		values.put(COLUMN_REQUEST_DESCRIPTION, gsonRequest.getDescription());
        		values.put(COLUMN_SERVICE_NOTICE, gsonRequest.getService_notice());
        		values.put(COLUMN_STATUS, gsonRequest.getStatus());
        		values.put(COLUMN_SUPPORTING, gsonRequest.isSupporting());
        		values.put(COLUMN_SUPPORTING_COUNT, gsonRequest.getSupporting_count());
        		values.put(COLUMN_TOKEN, gsonRequest.getToken());
        		values.put(COLUMN_MANAGE_UNIT_NAME, gsonRequest.getManage_unit_name());
				if(gsonRequest.getUpdated_datetime() != null)values.put(COLUMN_UPDATED_DATETIME, gsonRequest.getUpdated_datetime().getTime());
				values.put(COLUMN_SERVICE_CODE, gsonRequest.getService_code());
				// A record's own jurisdiction id wins; otherwise the passed jurisdiction fills the
				// NOT NULL column.
				if (gsonRequest.getJurisdiction_id() != null)values.put(COLUMN_JURISDICTION_ID, gsonRequest.getJurisdiction_id());
				else values.put(COLUMN_JURISDICTION_ID, jurisdiction.getJurisdiction_id());
				// General and following loads write mine = 0 on every received row, including rows
				// that were stored with mine = 1.
				values.put(COLUMN_MINE, mine || requestTemplate != null ? 1 : 0);
				
				// Template values replace the server ones just put for the same columns: status
				// becomes open, requested_datetime becomes now, and address, service code,
				// description, visibility and location come from the template.
				if(requestTemplate != null){
					values.put(COLUMN_STATUS, STATUS_OPEN);
					values.put(COLUMN_ADDRESS_STRING, requestTemplate.getAddress_string());
					values.put(Request.COLUMN_SERVICE_CODE, requestTemplate.getService_code());
					values.put(COLUMN_REQUEST_DESCRIPTION, requestTemplate.getRequest_description());
					values.put(COLUMN_IS_PUBLIC, requestTemplate.isPublic() ? 1:0);
					values.put(COLUMN_LOCATION_LAT, requestTemplate.getLocation_lat());
					values.put(COLUMN_LOCATION_LNG, requestTemplate.getLocation_lng());
					values.put(COLUMN_REQUESTED_DATETIME, Calendar.getInstance().getTimeInMillis());
				}
				
				// An existing id is updated in place; the id column is not in values there, so the
				// key stays the same. Any other record is inserted together with its id.
				if(gsonRequest.getService_request_id() != null && checkRequest(gsonRequest.getService_request_id())){
					db.update(TABLE_NAME, values, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{gsonRequest.getService_request_id()});
				}
				else{
					values.put(COLUMN_SERVICE_REQUEST_ID, gsonRequest.getService_request_id());
					db.insert(TABLE_NAME, null, values);
				}
			}
			// Delete stored requests of the jurisdiction that are not in the received list
			String mainPredicate;
			// The arguments are the jurisdiction id followed by each received id. With three ids,
			// a 2-char array of '\0' becomes "?,?," and the final "?" is appended, giving NOT IN
			// (?,?,?) bound to [jid, a, b, c]. An empty list leaves only the jurisdiction clause,
			// so every row in scope for that jurisdiction is deleted.
			String[] deleteArgs = new String[serviceRequestId.length + 1];
			deleteArgs[0] = String.valueOf(jurisdiction.getJurisdiction_id());
			System.arraycopy(serviceRequestId, 0, deleteArgs, 1, serviceRequestId.length);
			if(serviceRequestId.length > 0)
				mainPredicate = COLUMN_JURISDICTION_ID+" = ?"+" AND "+Request.COLUMN_SERVICE_REQUEST_ID+" NOT IN ("+new String( new char[serviceRequestId.length-1]).replace("\0", "?,")+"?)";
			else mainPredicate = COLUMN_JURISDICTION_ID+" = ?";
			
			// Picks which stored rows a missing id may remove: mine loads touch mine rows only,
			// following loads touch following non-mine rows, and general loads touch non-mine
			// rows. Template loads delete nothing.
			if(mine){
				db.delete(TABLE_NAME, mainPredicate+" AND "+COLUMN_MINE+" = 1", deleteArgs);
			}
			else if(following){
				db.delete(TABLE_NAME, mainPredicate+" AND "+COLUMN_FOLLOWING+" = 1 AND "+COLUMN_MINE+" = 0", deleteArgs);
			}
            else if(requestTemplate == null)
            {
            	db.delete(TABLE_NAME, mainPredicate+" AND "+COLUMN_MINE+" = 0", deleteArgs);
            }
            
            // Marked successful only after the deletes, so a failure at any point undoes the whole
            // load.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	db.endTransaction();
        }
	}

    /**
     * Existence check by primary key that fetches only the id column; it is run once per received
     * record inside loadBulkData.
     */
    public static boolean checkRequest(String serviceRequestId){
    	SQLiteDatabase db = ApplicationController.getDatabaseInstance();
    	Cursor requestCursor = db.query(TABLE_NAME, new String[]{COLUMN_SERVICE_REQUEST_ID}, COLUMN_SERVICE_REQUEST_ID+" = ?", new String[]{serviceRequestId}, null, null, null);
    	boolean exist = false;
		if (requestCursor.moveToFirst())
			exist = true;
		requestCursor.close();
		return exist;
    }
	
	public int getStatusImage(){
		// status must be non-null because equals is called on it. Checks run closed, rejected,
		// progress, then pending; anything else gives the open image. For example, "pending" maps
		// to status_list_3_s.
		return status.equals(STATUS_CLOSED) ? R.drawable.status_list_4_s : status.equals(STATUS_REJECTED) ? R.drawable.status_rejected : status.equals(STATUS_PROGRESS) ? R.drawable.status_list_2_s : (status.equals(STATUS_VALIDATION) ? R.drawable.status_list_3_s : R.drawable.status_list_1_s);
	}
	
	public String getStatusString(Resources resources){
		// Same order of checks as getStatusImage, returning localized text. For example, "reject"
		// gives status_rejected, and "" gives status_open.
		return status.equals(STATUS_CLOSED) ? resources.getString(R.string.status_closed) : (status.equals(STATUS_PROGRESS) ? resources.getString(R.string.status_in_progress) : (status.equals(STATUS_VALIDATION) ? resources.getString(R.string.status_validation) : (status.equals(STATUS_REJECTED) ? resources.getString(R.string.status_rejected) : resources.getString(R.string.status_open))));
	}
	
	public int getStatusImageSmall(){
		// Unlike the other two status methods, this one accepts a null status and shows the open
		// image for it.
		if(status != null){
			if(status.equals(STATUS_CLOSED)) return R.drawable.status_detail_4;
			else if(status.equals(STATUS_REJECTED)) return R.drawable.ic_status_rejected_small;
			else if(status.equals(STATUS_PROGRESS)) return R.drawable.status_detail_2;
			else if(status.equals(STATUS_VALIDATION)) return R.drawable.status_detail_3;
			else return R.drawable.status_detail_1;
		}
		else return R.drawable.status_detail_1;
			
	}
	
	/**
	 * Defines the cursor positions getRequestFromCursor relies on: 0 is the id, 30 mine, 31
	 * service_code, 32 jurisdiction_id and 33 manage_unit_name. This order differs from the table
	 * order, where manage_unit_name comes before mine. A new column must be added here and read at
	 * its matching index.
	 */
	private static String[] allArguments(){
		return new String[]{
				COLUMN_SERVICE_REQUEST_ID,
				COLUMN_ACCOUNT_ID,
				COLUMN_ADDRESS_ID,
				COLUMN_ADDRESS_STRING,
				COLUMN_AGENCY_RESPONSIBLE,
				COLUMN_COMMENTS_COUNT,
				COLUMN_COMPLAINING,
				COLUMN_COMPLAINING_COUNT,
				COLUMN_DEVICE_ID,
				COLUMN_EXPECTED_DATETIME,
				COLUMN_FOLLOWING,
				COLUMN_FOLLOWING_COUNT,
				COLUMN_IS_PUBLIC,
				COLUMN_LOCATION_LAT,
				COLUMN_LOCATION_LNG,
				COLUMN_MEDIA_URL,
				COLUMN_PHONE,
				COLUMN_PRIORITY,
				COLUMN_RELOADED_AT,
				COLUMN_REQUEST_DESCRIPTION,
				COLUMN_REQUESTED_DATETIME,
				COLUMN_SEEN_AT,
				COLUMN_SERVICE_NOTICE,
				COLUMN_STATUS,
				COLUMN_STATUS_NOTES,
				COLUMN_SUPPORTING,
				COLUMN_SUPPORTING_COUNT,
				COLUMN_TOKEN,
				COLUMN_UPDATED_DATETIME,
				COLUMN_ZIPCODE,
				COLUMN_MINE,
				COLUMN_SERVICE_CODE,
				COLUMN_JURISDICTION_ID,
				COLUMN_MANAGE_UNIT_NAME
		};
	}
	
	/**
	 * Reads every column by the position set in allArguments. A NULL numeric column reads as 0 on
	 * Android's SQLite cursor, so a missing date becomes Date(0) rather than null.
	 */
	private static Request getRequestFromCursor(Cursor requestCursor){
		Request request = new Request();
		request.service_request_id = requestCursor.getString(0);
		request.account_id = requestCursor.getInt(1);
		request.address_id = requestCursor.getString(2);
		request.address_string = requestCursor.getString(3);
		request.agency_responsible = requestCursor.getString(4);
		request.comments_count = requestCursor.getInt(5);
		// Booleans are decoded as any non-zero value meaning true, matching the 1 and 0 written by
		// the setters and loadBulkData.
		request.complaining = requestCursor.getInt(6) != 0;
		request.complaining_count = requestCursor.getInt(7);
		request.device_id = requestCursor.getString(8);
		long expectedDateTime = requestCursor.getLong(9);
		request.expected_datetime = new Date(expectedDateTime);
		request.following = requestCursor.getInt(10) != 0;
		request.following_count = requestCursor.getInt(11);
		request.is_public = requestCursor.getInt(12) != 0;
		request.location_lat = requestCursor.getDouble(13);
		request.location_lng = requestCursor.getDouble(14);
		request.media_url = requestCursor.getString(15);
		request.phone = requestCursor.getString(16);
		request.priority = requestCursor.getInt(17);
		long reloadedAt = requestCursor.getLong(18);
		request.reloaded_at = new Date(reloadedAt);
		request.request_description = requestCursor.getString(19);
		long requestedDateTime = requestCursor.getLong(20);
		request.requested_datetime = new Date(requestedDateTime);
		request.seen_at = new Date(requestCursor.getLong(21));
		request.service_notice = requestCursor.getString(22);
		request.status = requestCursor.getString(23);
		request.status_notes = requestCursor.getString(24);
		request.supporting = requestCursor.getInt(25) != 0;
		request.supporting_count = requestCursor.getInt(26);
		request.token = requestCursor.getString(27);
		long updatedDateTime = requestCursor.getLong(28);
		request.updated_datetime = new Date(updatedDateTime);
		request.zip_code = requestCursor.getString(29);
		request.mine = requestCursor.getInt(30) != 0;
		request.service_code = requestCursor.getString(31);
		request.jurisdiction_id = requestCursor.getString(32);
		// Index 33 is the last entry of allArguments, so manage_unit_name is read after
		// jurisdiction_id even though the table declares it earlier.
		request.manage_unit_name = requestCursor.getString(33);
		return request;
	}

}
