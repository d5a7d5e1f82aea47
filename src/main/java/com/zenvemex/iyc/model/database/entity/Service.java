/*
 * Stores the services offered per jurisdiction in two tables with the same columns: a main table
 * that is kept in sync with each load, and a zone table that is rebuilt from scratch on every
 * load. loadBulkData updates services that already exist, inserts new ones and deletes the
 * jurisdiction's services that are missing from the list. loadBulkDataForZone drops and recreates
 * the zone table and then fills it. The query methods project columns through allArguments and map
 * each row with serviceFromCursor, which reads by the same positions, so these two must stay in
 * step. Instances also write back to the main table through setReloaded_at.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Service {

    public static final String TABLE_NAME = Service.class.getSimpleName();
    /**
     * The zone table has the same name as the main table plus the "Zones" suffix, and it uses the
     * same columns and keys.
     */
    public static final String TABLE_NAME_ZONES = Service.class.getSimpleName() + "Zones";

    //Columns
    public static final String COLUMN_SERVICE_CODE = "service_code";
    public static final String COLUMN_SERVICE_GROUP = "service_group";
    public static final String COLUMN_HAS_METADATA = "has_metadata";
    public static final String COLUMN_SOCIAL = "social";
    public static final String COLUMN_KEYWORDS = "keywords";
    public static final String COLUMN_PUBLIC_REQUESTS = "public_requests";
    public static final String COLUMN_RELOADED_AT = "reloaded_at";
    public static final String COLUMN_SERVICE_DESCRIPTION = "service_description";
    public static final String COLUMN_SERVICE_ICON_URL = "service_icon_url";
    public static final String COLUMN_SERVICE_NAME = "service_name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_UPDATED_DATETIME = "updated_datetime";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

    //Service Table Creation
    public static String getCreateTable() {
        // A service is identified by the pair of service_code and jurisdiction_id, so the same
        // code can appear once for each jurisdiction.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_SERVICE_CODE + " TEXT NOT NULL, " +
                COLUMN_HAS_METADATA + " INTEGER, " +
                COLUMN_KEYWORDS + " TEXT, " +
                COLUMN_PUBLIC_REQUESTS + " INTEGER, " +
                COLUMN_RELOADED_AT + " REAL, " +
                COLUMN_SERVICE_DESCRIPTION + " TEXT, " +
                COLUMN_SERVICE_ICON_URL + " TEXT, " +
                COLUMN_SERVICE_NAME + " TEXT, " +
                COLUMN_SOCIAL + " INTEGER, " +
                COLUMN_TYPE + " INTEGER, " +
                COLUMN_UPDATED_DATETIME + " REAL, " +
                COLUMN_SERVICE_GROUP + " TEXT, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                "PRIMARY KEY (" + COLUMN_SERVICE_CODE + ", " + COLUMN_JURISDICTION_ID + ")," +
                "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE);";
    }

    //Service Table Drop
    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static String getCreateZoneTable() {
        // Same column set and keys as the main table, so both can be read with allArguments and
        // serviceFromCursor.
        return "CREATE TABLE " + TABLE_NAME_ZONES + "(" +
                COLUMN_SERVICE_CODE + " TEXT NOT NULL, " +
                COLUMN_HAS_METADATA + " INTEGER, " +
                COLUMN_KEYWORDS + " TEXT, " +
                COLUMN_PUBLIC_REQUESTS + " INTEGER, " +
                COLUMN_RELOADED_AT + " REAL, " +
                COLUMN_SERVICE_DESCRIPTION + " TEXT, " +
                COLUMN_SERVICE_ICON_URL + " TEXT, " +
                COLUMN_SERVICE_NAME + " TEXT, " +
                COLUMN_SOCIAL + " INTEGER, " +
                COLUMN_TYPE + " INTEGER, " +
                COLUMN_UPDATED_DATETIME + " REAL, " +
                COLUMN_SERVICE_GROUP + " TEXT, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                "PRIMARY KEY (" + COLUMN_SERVICE_CODE + ", " + COLUMN_JURISDICTION_ID + ")," +
                "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id) ON DELETE CASCADE);";
    }

    //Service Zone Table Drop
    public static String getDropZoneTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME_ZONES;
    }


    private String service_code;
    private int service_code_id;
    private String service_group;
    private boolean has_metadata;
    private boolean social;
    private String keywords;
    private boolean public_requests;
    /**
     * Set only by setReloaded_at or read from the database; the loads below never write this
     * column.
     */
    private Date reloaded_at;
    private String service_description;
    private String service_icon_url;
    private String service_name;
    private int type;
    private Date updated_datetime;
    private String jurisdiction_id;


    public Date getUpdated_datetime() {
        return updated_datetime;
    }

    public int getService_code_id() {
        return service_code_id;
    }

    public String getService_group() {
        return service_group;
    }

    public boolean isPublic_requests() {
        return public_requests;
    }

    public String getKeywords() {
        return keywords;
    }

    public boolean getHas_metadata() {
        return has_metadata;
    }

    public Date getReloaded_at() {
        return reloaded_at;
    }

    /**
     * Stamps the current time on this object and writes it as epoch milliseconds to the matching
     * main-table row; the zone table is not touched, and nothing changes if no row has this code
     * and jurisdiction.
     */
    public void setReloaded_at() {
        reloaded_at = Calendar.getInstance().getTime();
        long reloadedAtTimestamp = reloaded_at.getTime();

        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_RELOADED_AT, reloadedAtTimestamp);

        db.update(TABLE_NAME, values, COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?", new String[]{service_code, jurisdiction_id});
    }

    public String getService_code() {
        return service_code;
    }

    public boolean isSocial() {
        return social;
    }

    public String getService_name() {
        return service_name;
    }

    public String getService_icon_url() {
        return service_icon_url;
    }

    public String getService_description() {
        return service_description;
    }

    public int getType() {
        return type;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public void setJurisdiction_id(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    /**
     * Delegates to Request using this object as the key.
     */
    public List<Request> getRequests() {
        return Request.getRequestsWithService(this);
    }

    public List<ServiceMetadata> getServiceMetadatas() {
        return ServiceMetadata.getServiceMetadatas(this);
    }

    /**
     * Two services count as equal when their service_code matches, whatever their jurisdiction.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Service) {
            Service service = (Service) object;
            return this.service_code.equals(service.getService_code());
        }
        return false;
    }


    /**
     * Brings the jurisdiction's rows in the main table in line with the supplied list inside one
     * transaction: an update or insert for each service, then one delete of everything not in the
     * list.
     */
    public static void loadBulkData(List<GsonService> serviceList, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        try {

            String jurisdictionId = jurisdiction.getJurisdiction_id();
            // Collects the codes of every loaded service for the NOT IN clause at the end of the
            // method.
            String[] loadedServiceIds = new String[serviceList.size()];

            int i = 0;
            for (GsonService gsonService : serviceList) {

                loadedServiceIds[i] = gsonService.getService_code();
                i++;

                ContentValues values = new ContentValues();
                values.put(COLUMN_SERVICE_CODE, gsonService.getService_code());
                values.put(COLUMN_SERVICE_GROUP, gsonService.getGroup());
                // Booleans are stored as 1 or 0 in the INTEGER columns, and serviceFromCursor
                // turns any nonzero value back into true.
                values.put(COLUMN_HAS_METADATA, gsonService.isMetadata() ? 1 : 0);
                values.put(COLUMN_SOCIAL, gsonService.isSocial() ? 1 : 0);
                values.put(COLUMN_KEYWORDS, gsonService.getKeywords());
                values.put(COLUMN_PUBLIC_REQUESTS, gsonService.isPublic_requests() ? 1 : 0);
                values.put(COLUMN_SERVICE_DESCRIPTION, gsonService.getDescription());
                values.put(COLUMN_SERVICE_ICON_URL, gsonService.getService_icon());
                values.put(COLUMN_SERVICE_NAME, gsonService.getService_name());
                values.put(COLUMN_JURISDICTION_ID, jurisdictionId);

                // checkService runs a separate query on the same connection, so it sees the rows
                // this transaction has already written; the update leaves type, updated_datetime
                // and reloaded_at as they were because those columns are not in values.
                if (checkService(gsonService.getService_code(), jurisdictionId)) {
                    db.update(TABLE_NAME, values, COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?", new String[]{gsonService.getService_code(), jurisdictionId});
                } else {
                    values.put(COLUMN_SERVICE_CODE, gsonService.getService_code());
                    db.insert(TABLE_NAME, null, values);
                }
            }

            // Builds one placeholder for each loaded code; for three codes, new char[2] becomes
            // two NUL characters, each turns into "?,", and the final "?" makes "?,?,?".
            String servicesToDeleteQuery = new String(new char[loadedServiceIds.length - 1]).replace("\0", "?,") + "?";

            // The jurisdiction id is bound as the first argument, followed by the loaded service codes
            String[] deleteArgs = new String[loadedServiceIds.length + 1];
            deleteArgs[0] = jurisdictionId;
            System.arraycopy(loadedServiceIds, 0, deleteArgs, 1, loadedServiceIds.length);

            // With three codes the arguments are [jurisdictionId, c1, c2, c3], which fill
            // "jurisdiction_id = ?" and then the three NOT IN placeholders in order, so only this
            // jurisdiction's services that were not loaded are deleted.
            db.delete(TABLE_NAME, COLUMN_JURISDICTION_ID + " = ? and " + COLUMN_SERVICE_CODE + " NOT IN (" + servicesToDeleteQuery + ")", deleteArgs);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds the zone table from the list alone, with no update path, so after this call it
     * holds only the services from this load.
     */
    public static void loadBulkDataForZone(List<GsonService> serviceList, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        // Drops and recreates the table inside the open transaction, before the try, so a failure
        // in resetZoneTable skips the try and its finally and leaves the transaction open.
        resetZoneTable(db);

        try {
            String jurisdictionId = jurisdiction.getJurisdiction_id();

            for (GsonService gsonService : serviceList) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_SERVICE_CODE, gsonService.getService_code());
                values.put(COLUMN_SERVICE_GROUP, gsonService.getGroup());
                values.put(COLUMN_HAS_METADATA, gsonService.isMetadata() ? 1 : 0);
                values.put(COLUMN_SOCIAL, gsonService.isSocial() ? 1 : 0);
                values.put(COLUMN_KEYWORDS, gsonService.getKeywords());
                values.put(COLUMN_PUBLIC_REQUESTS, gsonService.isPublic_requests() ? 1 : 0);
                values.put(COLUMN_SERVICE_DESCRIPTION, gsonService.getDescription());
                values.put(COLUMN_SERVICE_ICON_URL, gsonService.getService_icon());
                values.put(COLUMN_SERVICE_NAME, gsonService.getService_name());
                values.put(COLUMN_JURISDICTION_ID, jurisdictionId);
                values.put(COLUMN_SERVICE_CODE, gsonService.getService_code());

                // A repeated code in the list hits the composite primary key, so insert returns -1
                // for it and that copy is skipped.
                db.insert(TABLE_NAME_ZONES, null, values);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static void resetZoneTable(SQLiteDatabase db) {
        db.execSQL(Service.getDropZoneTable());
        db.execSQL(Service.getCreateZoneTable());
    }

    /**
     * A non-null group returns that group's zone services; null returns the services whose group
     * is NULL or empty, because IFNULL maps NULL to ''. Both are sorted by name.
     */
    public static List<Service> getServicesForZone(String service_group) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceCursor = null;

        if (service_group != null) {
            serviceCursor = db.query(TABLE_NAME_ZONES, allArguments(), COLUMN_SERVICE_GROUP + " = ?", new String[]{service_group}, null, null, COLUMN_SERVICE_NAME);
        } else {
            serviceCursor = db.query(TABLE_NAME_ZONES, allArguments(), " IFNULL(" + Service.COLUMN_SERVICE_GROUP + ", '') = ''", null, null, null, COLUMN_SERVICE_NAME);
        }

        List<Service> serviceList = new ArrayList<Service>();
        if (serviceCursor.moveToFirst()) {
            do {
                Service service = serviceFromCursor(serviceCursor);
                serviceList.add(service);
            } while (serviceCursor.moveToNext());
        }

        serviceCursor.close();
        return serviceList;
    }

    /**
     * Returns null when no main-table row matches the code and jurisdiction; the composite key
     * allows at most one match.
     */
    public static Service getService(String service_code, String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceCursor = db.query(TABLE_NAME, allArguments(), COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?", new String[]{service_code, jurisdiction_id}, null, null, null);

        Service service = null;

        if (serviceCursor.moveToFirst()) {
            service = serviceFromCursor(serviceCursor);
        }

        serviceCursor.close();
        return service;

    }

    /**
     * Passing a null group with children true takes the third branch of getServices, which returns
     * every service of the jurisdiction.
     */
    public static List<Service> getChildServices(String jurisdiction_id) {
        return getServices(jurisdiction_id, null, true);
    }

    public static List<Service> getServices(String jurisdiction_id, String service_group) {
        return getServices(jurisdiction_id, service_group, false);
    }

    /**
     * The group filter wins when a group is given; otherwise children selects between ungrouped
     * services only and all services. The third branch sorts by group and then name, and SQLite
     * puts NULL groups first in ascending order.
     */
    public static List<Service> getServices(String jurisdiction_id, String service_group, boolean children) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceCursor = null;
        List<Service> serviceList = new ArrayList<Service>();

        if (service_group != null) {
            serviceCursor = db.query(TABLE_NAME, allArguments(), COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_SERVICE_GROUP + " = ?", new String[]{jurisdiction_id, service_group}, null, null, COLUMN_SERVICE_NAME);
        } else if (!children) {
            serviceCursor = db.query(TABLE_NAME, allArguments(), COLUMN_JURISDICTION_ID + " = ? AND IFNULL(" + Service.COLUMN_SERVICE_GROUP + ", '') = ''", new String[]{jurisdiction_id}, null, null, COLUMN_SERVICE_NAME);
        } else {
            serviceCursor = db.query(TABLE_NAME, allArguments(), Service.COLUMN_JURISDICTION_ID + " = ?", new String[]{jurisdiction_id}, null, null, COLUMN_SERVICE_GROUP + ", " + COLUMN_SERVICE_NAME);
        }

        if (serviceCursor.moveToFirst()) {
            do {
                Service service = serviceFromCursor(serviceCursor);
                serviceList.add(service);
            } while (serviceCursor.moveToNext());
        }

        serviceCursor.close();
        return serviceList;
    }

    /**
     * Projects only the key column, because just the presence of a row matters; moveToFirst is
     * true only when one exists.
     */
    public static boolean checkService(String service_code, String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceCursor = db.query(TABLE_NAME, new String[]{COLUMN_SERVICE_CODE}, COLUMN_SERVICE_CODE + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?", new String[]{service_code, jurisdiction_id}, null, null, null);

        boolean exist = false;
        if (serviceCursor.moveToFirst()) {
            exist = true;
        }
        serviceCursor.close();
        return exist;
    }

    /**
     * The order of this array sets the indices 0 to 12 that serviceFromCursor reads, so a column
     * must be added or moved in both places.
     */
    public static String[] allArguments() {
        return new String[]{Service.COLUMN_SERVICE_CODE, Service.COLUMN_SERVICE_GROUP, Service.COLUMN_HAS_METADATA, Service.COLUMN_SOCIAL, Service.COLUMN_KEYWORDS, Service.COLUMN_PUBLIC_REQUESTS, Service.COLUMN_RELOADED_AT, Service.COLUMN_SERVICE_DESCRIPTION, Service.COLUMN_SERVICE_ICON_URL, Service.COLUMN_SERVICE_NAME, Service.COLUMN_TYPE, Service.COLUMN_UPDATED_DATETIME, Service.COLUMN_JURISDICTION_ID};
    }

    /**
     * Builds a Service from the current row by position: INTEGER flags become booleans through a
     * nonzero test, and the two REAL timestamps are read as long milliseconds into Dates.
     */
    public static Service serviceFromCursor(Cursor serviceCursor) {
        Service service = new Service();
        service.service_code = serviceCursor.getString(0);
        service.service_group = serviceCursor.getString(1);
        service.has_metadata = (serviceCursor.getInt(2) != 0);
        service.social = (serviceCursor.getInt(3) != 0);
        service.keywords = serviceCursor.getString(4);
        service.public_requests = (serviceCursor.getInt(5) != 0);

        long reloadedAtTimestamp = serviceCursor.getLong(6);
        service.reloaded_at = new Date(reloadedAtTimestamp);
        service.service_description = serviceCursor.getString(7);
        service.service_icon_url = serviceCursor.getString(8);
        service.service_name = serviceCursor.getString(9);
        service.type = serviceCursor.getInt(10);
        long updatedDatetime = serviceCursor.getLong(11);
        service.updated_datetime = new Date(updatedDatetime);
        service.jurisdiction_id = serviceCursor.getString(12);

        return service;
    }
}
