package com.zenvemex.iyc;

import android.app.Application;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenvemex.iyc.model.csv.CSV;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.model.csv.CSVRowMetadata;
import com.zenvemex.iyc.model.database.SQLiteOpenHelper;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonLanguage;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.Open010Service;
import com.zenvemex.iyc.util.UpdateTimes;
import com.zenvemex.iyc.util.Utils;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The application: holds the database, the settings that ship with the app (the default data),
 * the current jurisdiction and language, the user and the dates of the last request loads.
 */
public class ApplicationController extends Application {

    private static final String PREFS_JURISDICTION_ID = "jurisdiction_id";

    private static ApplicationController application;
    private static SQLiteDatabase database;
    private static GsonApplication defaultData;
    private static Jurisdiction currentJurisdiction;
    private static GsonLanguage currentGsonLanguage;
    private static ApplicationUser user;
    private static Date requestsUpdatedDate;
    private static Date myRequestsUpdatedDate;
    private static Date followingRequestsUpdatedDate;
    private static Date alertsUpdatedDate;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the database opens: its upgrade calls back into this class.
        application = this;
        database = null;
        defaultData = null;
        currentJurisdiction = null;
        currentGsonLanguage = null;
        // A session stored by an earlier run stays signed in.
        user = ApplicationUser.getCurrentUser();
        requestsUpdatedDate = myRequestsUpdatedDate = followingRequestsUpdatedDate = alertsUpdatedDate = null;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static ApplicationController getApplication() {
        return application;
    }

    public static synchronized SQLiteDatabase getDatabaseInstance() {
        if (database == null || !database.isOpen()) {
            database = new SQLiteOpenHelper(application).getWritableDatabase();
        }
        return database;
    }

    public static GsonApplication getDefaultData() {
        if (defaultData == null) {
            defaultData = ConfigurationService.loadServerPreferencesFromJson(application);
        }
        return defaultData;
    }

    public static String getServerUrl() {
        return getDefaultData().getServer_url();
    }

    public static String getBaseApiUrl() {
        return getDefaultData().getServer_url() + getDefaultData().getBase_uri();
    }

    /**
     * The jurisdiction last chosen, or null before the first choice.
     */
    public static Jurisdiction getCurrentJurisdiction() {
        if (currentJurisdiction == null) {
            String id = application.getSharedPreferences(Utils.PREFS_LAST_JURISDICTION, MODE_PRIVATE).getString(PREFS_JURISDICTION_ID, null);
            if (id != null) {
                currentJurisdiction = Jurisdiction.getJurisdictionWithId(id);
            }
        }
        return currentJurisdiction;
    }

    public static void setCurrentJurisdiction(Jurisdiction jurisdiction) {
        currentJurisdiction = jurisdiction;
        application.getSharedPreferences(Utils.PREFS_LAST_JURISDICTION, MODE_PRIVATE).edit()
                .putString(PREFS_JURISDICTION_ID, jurisdiction.getJurisdiction_id()).apply();
        // The request lists belong to a jurisdiction.
        setRequestsUpdatedDate(true);
        setMyRequestsUpdatedDate(true);
        setFollowingRequestsUpdatedDate(true);
    }

    /**
     * The stored language, else the one of the device's locale, else the first of the settings.
     */
    public static GsonLanguage getCurrentGsonLanguage() {
        if (currentGsonLanguage == null) {
            List<GsonLanguage> languages = getDefaultData().getLanguages();
            String stored = PreferenceManager.getDefaultSharedPreferences(application).getString(Open010Service.COLUMN_LANGUAGE_VALUE, null);
            String device = Locale.getDefault().getLanguage();
            for (GsonLanguage language : languages) {
                if (language.getValue().equals(stored)) {
                    currentGsonLanguage = language;
                    break;
                }
                if (stored == null && currentGsonLanguage == null && language.getValue().equals(device)) {
                    currentGsonLanguage = language;
                }
            }
            if (currentGsonLanguage == null) {
                currentGsonLanguage = languages.get(0);
            }
        }
        return currentGsonLanguage;
    }

    public static void setCurrentGsonLanguage(GsonLanguage language) {
        currentGsonLanguage = language;
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(Open010Service.COLUMN_LANGUAGE_KEY, language.getKey())
                .putString(Open010Service.COLUMN_LANGUAGE_VALUE, language.getValue()).apply();
    }

    /**
     * The signed-in user: the stored one at start, then the one whose profile was loaded or saved;
     * null when signed out.
     */
    public static ApplicationUser getUser() {
        return user;
    }

    public static void setUser(ApplicationUser applicationUser) {
        user = applicationUser;
    }

    /**
     * The user held in memory, else the one stored in the preferences.
     */
    public static ApplicationUser getUserOrStored() {
        return user != null ? user : ApplicationUser.getCurrentUser();
    }

    public static void setRequestsUpdatedDate(boolean reset) {
        requestsUpdatedDate = reset ? null : new Date();
    }

    public static void setMyRequestsUpdatedDate(boolean reset) {
        myRequestsUpdatedDate = reset ? null : new Date();
    }

    public static void setFollowingRequestsUpdatedDate(boolean reset) {
        followingRequestsUpdatedDate = reset ? null : new Date();
    }

    public static void setAlertsUpdatedDate() {
        alertsUpdatedDate = new Date();
    }

    public static boolean getShouldUpdateRequests() {
        return Utils.minutesSinceDate(requestsUpdatedDate) > UpdateTimes.REQUESTS;
    }

    public static boolean getShouldUpdateMyRequests() {
        return Utils.minutesSinceDate(myRequestsUpdatedDate) > UpdateTimes.REQUESTS;
    }

    public static boolean getShouldUpdateFollowingRequests() {
        return Utils.minutesSinceDate(followingRequestsUpdatedDate) > UpdateTimes.REQUESTS;
    }

    /**
     * The colour with each channel moved the given fraction towards black.
     */
    public static int darken(int color, double fraction) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * (1 - fraction)),
                (int) (Color.green(color) * (1 - fraction)),
                (int) (Color.blue(color) * (1 - fraction)));
    }

    public int getButtonColor() {
        return parseColor(getCurrentJurisdiction().getColor_button(), R.color.blue);
    }

    public int getFontColor() {
        return parseColor(getCurrentJurisdiction().getColor_font(), R.color.white);
    }

    public int getIconColor() {
        return parseColor(getCurrentJurisdiction().getColor_icons(), R.color.grey_dark);
    }

    /**
     * A jurisdiction has its colours once its details have loaded; until then, the app's own.
     */
    private int parseColor(String color, int defaultColor) {
        return TextUtils.isEmpty(color) ? getResources().getColor(defaultColor) : Color.parseColor(color);
    }

    /**
     * The button colour, translucent, to fill the jurisdiction's area on a map.
     */
    public int getMapOverlayColor() {
        return (getButtonColor() & 0x00FFFFFF) | 0x40000000;
    }

    /**
     * A row background: the button colour while pressed or focused, transparent otherwise.
     */
    public Drawable getStateListSelector(Resources resources) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getButtonColor()));
        selector.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(getButtonColor()));
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }

    /**
     * Downloads the CSV's file (comma-separated, cells may be quoted, a header row naming the
     * columns) and makes a row of each line: name, latitude and longitude from the columns the
     * CSV's url names, and one field per optional, read from the column the optional names. Runs
     * on the caller's thread; null when the download or the header fails.
     */
    public ArrayList<CSVRow> loadCSVs(CSV csv) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(csv.getRightUrl()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            CSVParser reader = CSVFormat.DEFAULT.parse(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            Iterator<CSVRecord> records = reader.iterator();
            List<String> header = records.next().toList();
            ArrayList<CSVRowMetadata> optionals = csv.getOptionals();
            ArrayList<CSVRow> rows = new ArrayList<CSVRow>();
            while (records.hasNext()) {
                String[] cells = records.next().values();
                if (cells.length == 1 && cells[0].trim().length() == 0) {
                    continue;
                }
                ArrayList<CSVRowMetadata> fields = new ArrayList<CSVRowMetadata>();
                if (optionals != null) {
                    for (CSVRowMetadata optional : optionals) {
                        // The detail screen tells fields apart by type: none given is plain text.
                        fields.add(new CSVRowMetadata(optional.getKey(), cell(header, cells, optional.getValue()),
                                optional.getIcon(), optional.getType() == null ? "string" : optional.getType()));
                    }
                }
                rows.add(new CSVRow(cell(header, cells, csv.getColName()), coordinate(cell(header, cells, csv.getColLatitude())),
                        coordinate(cell(header, cells, csv.getColLongitude())), fields));
            }
            reader.close();
            return rows;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The line's cell in the named column; empty when the column or the cell is missing.
     */
    private static String cell(List<String> header, String[] cells, String column) {
        int index = header.indexOf(column);
        return index >= 0 && index < cells.length ? cells[index].trim() : "";
    }

    private static Double coordinate(String value) {
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
