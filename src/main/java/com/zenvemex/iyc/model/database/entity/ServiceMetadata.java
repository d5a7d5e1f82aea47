/*
 * Stores and reads the per-service form fields of a service in a local SQLite table keyed by
 * service_code and jurisdiction_id. getCreateTable and getDropTable supply the schema.
 * loadBulkData replaces the rows for one service inside a transaction and passes each field's
 * value list to ServiceMetadataValue.loadBulkData. getServiceMetadatas reads the rows back ordered
 * by sequence. Instances are filled only from cursor rows, since there are no setters, and
 * getServiceMetadataValues queries the child table on every call.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonServiceMetadata;

import java.util.ArrayList;
import java.util.List;

public class ServiceMetadata {

    /**
     * The table is named after the simple class name, so renaming the class changes the table name
     * used by create, drop, query and delete.
     */
    public static final String TABLE_NAME = ServiceMetadata.class.getSimpleName();

    public static final String COLUMN_SERVICE_METADATA_CODE = "service_metadata_code";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DATATYPE = "datatype";
    public static final String COLUMN_DATATYPE_DESCRIPTION = "datatype_description";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_REQUIRED = "required";
    public static final String COLUMN_SEQUENCE = "sequence";
    public static final String COLUMN_VARIABLE = "variable";
    public static final String COLUMN_SERVICE_CODE = "service_code";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

    public static final String DATATYPE_STRING = "string";
    public static final String DATATYPE_NUMBER = "number";
    public static final String DATATYPE_DATETIME = "datetime";
    public static final String DATATYPE_TEXT = "text";
    public static final String DATATYPE_SINGLEVALUELIST = "singlevaluelist";
    public static final String DATATYPE_MULTIVALUELIST = "multivaluelist";

    /* @formatter:off */
     public static String getCreateTable() {
        // service_metadata_code is the sole primary key, so a code can appear in only one row
        // across all services. The composite foreign key refers to the Service table's columns of
        // the same two names. It declares ON DELETE CASCADE, which removes a service's fields with
        // it when SQLite foreign-key enforcement is on. required and variable are stored as
        // INTEGER 0 or 1.
        return "CREATE TABLE "
                + TABLE_NAME
                + "("
                + COLUMN_SERVICE_METADATA_CODE +" TEXT NOT NULL PRIMARY KEY, "
                + COLUMN_CODE +" TEXT, "
                + COLUMN_DATATYPE +" TEXT, "
                + COLUMN_DATATYPE_DESCRIPTION +" TEXT, "
                + COLUMN_DESCRIPTION +" TEXT, "
                + COLUMN_REQUIRED +" INTEGER, "
                + COLUMN_SEQUENCE +" INTEGER, "
                + COLUMN_VARIABLE + " INTEGER, "
                + COLUMN_SERVICE_CODE +" TEXT NOT NULL, "
                + COLUMN_JURISDICTION_ID+" TEXT NOT NULL, "
                + "FOREIGN KEY ("+ COLUMN_SERVICE_CODE +", "+ COLUMN_JURISDICTION_ID+") REFERENCES "+ Service.TABLE_NAME+ "("+ COLUMN_SERVICE_CODE +", "+ COLUMN_JURISDICTION_ID+") ON DELETE CASCADE" +
                ");";
    }

     /**
      * IF EXISTS lets this run on a database where the table was never created.
      */
     public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
     /* @formatter:on */

    private String service_metadata_code;
    private String code;
    private String datatype;
    private String datatype_description;
    private String description;
    private boolean required;
    private int sequence;
    private boolean variable;

    public String getService_metadata_code() {
        return service_metadata_code;
    }

    public String getCode() {
        return code;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getDatatype_description() {
        return datatype_description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isVariable() {
        return variable;
    }

    /**
     * Runs a new query against the value table on each call, keyed by this field's
     * service_metadata_code; nothing is cached, so repeated calls read the database again.
     */
    public List<ServiceMetadataValue> getServiceMetadataValues() {
        return ServiceMetadataValue.getServiceMetadataValuesWithServiceMetadataCode(service_metadata_code);
    }

    /**
     * Returns the fields stored for one service, matched on both its service code and its
     * jurisdiction id and sorted by sequence ascending; with no matching rows the list is empty,
     * not null.
     */
    public static List<ServiceMetadata> getServiceMetadatas(Service service) {
        List<ServiceMetadata> serviceMetadataList = new ArrayList<ServiceMetadata>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceMetadataCursor = db.query(ServiceMetadata.TABLE_NAME,
                new String[]{
                        COLUMN_SERVICE_METADATA_CODE,
                        COLUMN_CODE,
                        COLUMN_DATATYPE,
                        COLUMN_DATATYPE_DESCRIPTION,
                        COLUMN_DESCRIPTION,
                        COLUMN_REQUIRED,
                        COLUMN_SEQUENCE,
                        COLUMN_VARIABLE
                },
                COLUMN_SERVICE_CODE +" = ? AND "+ COLUMN_JURISDICTION_ID+" = ?", new String[]{service.getService_code(), service.getJurisdiction_id()}, null, null, COLUMN_SEQUENCE
        );
        // The cursor reads below use positions 0 to 7, which follow the projection order above, so
        // adding or reordering columns there means updating these indices too.
        if (serviceMetadataCursor.moveToFirst()) {
            do {
                ServiceMetadata serviceMetadata = new ServiceMetadata();
                serviceMetadata.service_metadata_code = (serviceMetadataCursor.getString(0));
                serviceMetadata.code = (serviceMetadataCursor.getString(1));
                serviceMetadata.datatype = (serviceMetadataCursor.getString(2));
                serviceMetadata.datatype_description = (serviceMetadataCursor.getString(3));
                serviceMetadata.description = (serviceMetadataCursor.getString(4));
                // The INTEGER column holds the flag as a number, and any nonzero value counts as
                // true: 1 gives true and 0 gives false.
                serviceMetadata.required = (serviceMetadataCursor.getInt(5) != 0);
                serviceMetadata.sequence = (serviceMetadataCursor.getInt(6));
                serviceMetadata.variable = (serviceMetadataCursor.getInt(7) != 0);
                serviceMetadataList.add(serviceMetadata);
            } while (serviceMetadataCursor.moveToNext());
        }
        serviceMetadataCursor.close();
        return serviceMetadataList;
    }

    /**
     * Replaces all stored fields of one service with the given list. The old rows for that service
     * and jurisdiction are deleted, then each entry is inserted with the service's two keys
     * attached. The whole step runs in one transaction, so a thrown exception leaves the previous
     * rows in place.
     */
    public static void loadBulkData(List<GsonServiceMetadata> serviceMetadataList, Service service) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            db.delete(ServiceMetadata.TABLE_NAME, COLUMN_SERVICE_CODE + " = ? AND "+ COLUMN_JURISDICTION_ID + " = ?", new String[]{service.getService_code(), service.getJurisdiction_id()});
            for (GsonServiceMetadata serviceMetadata : serviceMetadataList) {
                ContentValues initialValues = new ContentValues();
                initialValues.put(COLUMN_SERVICE_METADATA_CODE, serviceMetadata.getService_metadata_code());
                initialValues.put(COLUMN_CODE, serviceMetadata.getCode());
                initialValues.put(COLUMN_DATATYPE,serviceMetadata.getDatatype());
                initialValues.put(COLUMN_DATATYPE_DESCRIPTION,serviceMetadata.getDatatype_description());
                initialValues.put(COLUMN_DESCRIPTION, serviceMetadata.getDescription());
                initialValues.put(COLUMN_REQUIRED, serviceMetadata.getRequired() ? 1 : 0);
                initialValues.put(COLUMN_SEQUENCE, serviceMetadata.getSequence());
                initialValues.put(COLUMN_VARIABLE, serviceMetadata.getVariable() ? 1 : 0);
                initialValues.put(COLUMN_SERVICE_CODE, service.getService_code());
                initialValues.put(COLUMN_JURISDICTION_ID, service.getJurisdiction_id());
                db.insert(ServiceMetadata.TABLE_NAME, null, initialValues);
                // A null or empty value list skips the call. ServiceMetadataValue.loadBulkData
                // opens its own transaction nested inside this one, and on Android a nested
                // transaction that ends without being marked successful makes the outer one roll
                // back as well.
                if(serviceMetadata.getValues() != null && serviceMetadata.getValues().size()>0) {
                    ServiceMetadataValue.loadBulkData(serviceMetadata.getValues(), serviceMetadata.getService_metadata_code());
                }
            }
            // Success is marked only after every insert, so endTransaction commits. If an
            // exception reaches the catch first, endTransaction rolls back the delete and the
            // inserts together.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
