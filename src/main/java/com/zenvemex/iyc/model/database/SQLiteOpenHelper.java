/*
 * Keeps the app's SQLite database in the app's databases directory and defines its schema through
 * the entity classes' CREATE and DROP statements. On construction it either opens an existing file
 * or creates one and then overwrites it with a prebuilt copy from the assets. onCreate issues
 * eighteen CREATE statements, onUpgrade rebuilds changed tables step by step from the stored
 * version up to DB_VERSION, and onOpen turns on foreign key enforcement for each writable
 * connection. The constructor must run before copyDataBase, since it sets the static DB_PATH that
 * the copy writes to.
 */
package com.zenvemex.iyc.model.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.AlertLink;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.model.database.entity.Dependency;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.model.database.entity.RequestMedia;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.database.entity.ServiceMetadataValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {

    /**
     * Raising this number makes Android call onUpgrade on the next open, passing the stored
     * version as oldVersion; the switch there handles old versions 2 through 8, each falling
     * through to reach this version.
     */
    private static final int DB_VERSION = 9;
    /**
     * Serves both as the database file name and as the asset name that copyDataBase reads.
     */
    private static final String DB_NAME = "DBImproveYourCity";
    /**
     * Static, so each constructor call overwrites it; copyDataBase and its failure cleanup build
     * the target file path from it.
     */
    private static String DB_PATH;
    private SQLiteDatabase sqliteDatabase;
    private Context context;
    /**
     * Package-private; executed by onOpen on each writable connection.
     */
    static final String ENABLE_FOREIGN_KEYS = "PRAGMA foreign_keys=ON";

    @SuppressLint("SdCardPath")
    public SQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // API 17 and above take the data directory from ApplicationInfo; older releases use the
        // fixed /data/data/<package>/databases/ layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        else
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        // Exceptions from opening the database are rethrown as Error, which escapes ordinary catch
        // (Exception) handlers; copy failures are handled inside copyDataBase and do not reach
        // this catch.
        try {
            createDataBase();
        } catch (Exception e) {
            throw new Error("Unable to create database");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL(ENABLE_FOREIGN_KEYS);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // AlertCategory is created before Alert, whose composite foreign key refers to it; this
        // list must stay in step with the default branch of onUpgrade, which recreates the same
        // tables.
        sqLiteDatabase.execSQL(Jurisdiction.getCreateTable());
        sqLiteDatabase.execSQL(Request.getCreateTable());
        sqLiteDatabase.execSQL(Coordinate.getCreateTable(Coordinate.PERIMETER_TABLE_NAME));
        sqLiteDatabase.execSQL(Coordinate.getCreateTable(Coordinate.BOUND_TABLE_NAME));
        sqLiteDatabase.execSQL(CustomButton.getCreateTable());
        sqLiteDatabase.execSQL(Dependency.getCreateTable());
        sqLiteDatabase.execSQL(AlertCategory.getCreateTable());
        sqLiteDatabase.execSQL(AlertLink.getCreateTable());
        sqLiteDatabase.execSQL(NewsCategory.getCreateTable());
        sqLiteDatabase.execSQL(Alert.getCreateTable());
        sqLiteDatabase.execSQL(NewsSource.getCreateTable());
        sqLiteDatabase.execSQL(NewsEntry.getCreateTable());
        sqLiteDatabase.execSQL(RequestComment.getCreateTable());
        sqLiteDatabase.execSQL(RequestMedia.getCreateTable());
        sqLiteDatabase.execSQL(Service.getCreateTable());
        sqLiteDatabase.execSQL(ServiceMetadata.getCreateTable());
        sqLiteDatabase.execSQL(ServiceMetadataValue.getCreateTable());
        sqLiteDatabase.execSQL(Service.getCreateZoneTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Cases have no break, so an upgrade starts at the case for the stored version and runs
        // every later case down to the break after case 8; for example oldVersion 5 rebuilds
        // CustomButton and Dependency twice (cases 5 and 6), then Jurisdiction, then Request, then
        // adds the zone table.
        switch (oldVersion) {
            // AlertLink is created without a preceding drop, so a version 2 database is expected
            // not to have that table yet.
            case 2:
                sqLiteDatabase.execSQL(Alert.getDropTable());
                sqLiteDatabase.execSQL(AlertLink.getCreateTable());
                sqLiteDatabase.execSQL(Alert.getCreateTable());
            case 3:
                // NewsEntry is dropped before NewsSource and NewsCategory, and the three are
                // recreated in the reverse order.
                sqLiteDatabase.execSQL(NewsEntry.getDropTable());
                sqLiteDatabase.execSQL(NewsSource.getDropTable());
                sqLiteDatabase.execSQL(NewsCategory.getDropTable());

                sqLiteDatabase.execSQL(NewsCategory.getCreateTable());
                sqLiteDatabase.execSQL(NewsSource.getCreateTable());
                sqLiteDatabase.execSQL(NewsEntry.getCreateTable());
            case 4:
                sqLiteDatabase.execSQL(CustomButton.getDropTable());
                sqLiteDatabase.execSQL(CustomButton.getCreateTable());
                // Dependency is created here without a drop, unlike in cases 5 and 6.
                sqLiteDatabase.execSQL(Dependency.getCreateTable());
            case 5:
                sqLiteDatabase.execSQL(CustomButton.getDropTable());
                sqLiteDatabase.execSQL(Dependency.getDropTable());
                sqLiteDatabase.execSQL(CustomButton.getCreateTable());
                sqLiteDatabase.execSQL(Dependency.getCreateTable());
            case 6:
                sqLiteDatabase.execSQL(CustomButton.getDropTable());
                sqLiteDatabase.execSQL(Dependency.getDropTable());
                sqLiteDatabase.execSQL(CustomButton.getCreateTable());
                sqLiteDatabase.execSQL(Dependency.getCreateTable());
            case 7:
                sqLiteDatabase.execSQL(Jurisdiction.getDropTable());
                sqLiteDatabase.execSQL(Jurisdiction.getCreateTable());
            case 8:
                sqLiteDatabase.execSQL(Request.getDropTable());
                sqLiteDatabase.execSQL(Request.getCreateTable());
                // Passes true to ApplicationController once the Request table has been recreated
                // empty.
                ApplicationController.setRequestsUpdatedDate(true);
                // Upgrades from versions 2 to 8 all reach this zone table creation by falling
                // through.
                sqLiteDatabase.execSQL(Service.getCreateZoneTable());
                break;
            // Any stored version without its own case, such as 1, drops every table and recreates
            // the full schema, losing all stored rows; dependent tables such as
            // ServiceMetadataValue and Alert are dropped before the tables they refer to.
            default:
                sqLiteDatabase.execSQL(ServiceMetadataValue.getDropTable());
                sqLiteDatabase.execSQL(ServiceMetadata.getDropTable());
                sqLiteDatabase.execSQL(Service.getDropTable());
                sqLiteDatabase.execSQL(RequestMedia.getDropTable());
                sqLiteDatabase.execSQL(RequestComment.getDropTable());
                sqLiteDatabase.execSQL(NewsEntry.getDropTable());
                sqLiteDatabase.execSQL(NewsSource.getDropTable());
                sqLiteDatabase.execSQL(Alert.getDropTable());
                sqLiteDatabase.execSQL(NewsCategory.getDropTable());
                sqLiteDatabase.execSQL(Coordinate.getDropTable(Coordinate.PERIMETER_TABLE_NAME));
                sqLiteDatabase.execSQL(Coordinate.getDropTable(Coordinate.BOUND_TABLE_NAME));
                sqLiteDatabase.execSQL(Request.getDropTable());
                sqLiteDatabase.execSQL(AlertCategory.getDropTable());
                sqLiteDatabase.execSQL(AlertLink.getDropTable());
                sqLiteDatabase.execSQL(Dependency.getDropTable());
                sqLiteDatabase.execSQL(CustomButton.getDropTable());
                sqLiteDatabase.execSQL(Jurisdiction.getDropTable());

                sqLiteDatabase.execSQL(Jurisdiction.getCreateTable());
                sqLiteDatabase.execSQL(Request.getCreateTable());
                sqLiteDatabase.execSQL(Coordinate.getCreateTable(Coordinate.PERIMETER_TABLE_NAME));
                sqLiteDatabase.execSQL(Coordinate.getCreateTable(Coordinate.BOUND_TABLE_NAME));
                sqLiteDatabase.execSQL(CustomButton.getCreateTable());
                sqLiteDatabase.execSQL(Dependency.getCreateTable());
                sqLiteDatabase.execSQL(AlertCategory.getCreateTable());
                sqLiteDatabase.execSQL(NewsCategory.getCreateTable());
                sqLiteDatabase.execSQL(AlertLink.getCreateTable());
                sqLiteDatabase.execSQL(Alert.getCreateTable());
                sqLiteDatabase.execSQL(NewsSource.getCreateTable());
                sqLiteDatabase.execSQL(NewsEntry.getCreateTable());
                sqLiteDatabase.execSQL(RequestComment.getCreateTable());
                sqLiteDatabase.execSQL(RequestMedia.getCreateTable());
                sqLiteDatabase.execSQL(Service.getCreateTable());
                sqLiteDatabase.execSQL(ServiceMetadata.getCreateTable());
                sqLiteDatabase.execSQL(ServiceMetadataValue.getCreateTable());
                sqLiteDatabase.execSQL(Service.getCreateZoneTable());
        }
    }

    @Override
    public synchronized void close() {
        // Closes the instance held in this field if it is set and open, then lets the base class
        // close its own cached connection.
        if (sqliteDatabase != null && sqliteDatabase.isOpen())
            sqliteDatabase.close();
        super.close();
    }

    /**
     * Creates database from assets folder if database not already exist in
     * /data/data//databases/ and the folder has access to read and write
     */
    public void createDataBase() {
        // An existing file is opened writable, which lets the base class run onUpgrade and onOpen
        // as needed.
        if (databaseExists()) {
            this.getWritableDatabase();
        } else {
            // On first run the base class creates the file and its directory through onCreate, the
            // connection is closed so the file is not held open, and then the asset copy
            // overwrites that file.
            this.getReadableDatabase().close();
            copyDataBase();
        }
    }

    /**
     * Checks if the database is already exists to avoid re-copying the file
     * each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean databaseExists() {
        // Resolves the path through Context.getDatabasePath, not through DB_PATH.
        File sqliteDatabaseFile = context.getDatabasePath(DB_NAME);
        return sqliteDatabaseFile.exists();
    }

    /**
     * This is a pre created database stored in assets folder that copied to the
     * DB_PATH + DB_NAME (databases folder)
     */
    public void copyDataBase() {

        OutputStream databaseOutputFile = null;
        // Open a stream from assets
        try {
            // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buffer = new byte[1024];
            String databaseFileName = DB_PATH + DB_NAME;
            InputStream databaseInputFile = context.getAssets().open(DB_NAME);


            // FileOutputStream truncates the file that getReadableDatabase just created, so the
            // asset replaces it whole.
            databaseOutputFile = new FileOutputStream(databaseFileName);

            int length;
            while ((length = databaseInputFile.read(buffer)) > 0) {
                databaseOutputFile.write(buffer, 0, length);
                databaseOutputFile.flush();
            }

            databaseInputFile.close();
            databaseOutputFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A copy that failed midway leaves no truncated file: the next open creates the
            // tables afresh through onCreate.
            if (databaseOutputFile != null)
                new File(DB_PATH + DB_NAME).delete();
        }

    }

}
