/*
 * Builds the endpoint URLs the app calls, provides a Retrofit client for uploading request media,
 * holds shared key-name constants, and makes a smaller JPEG copy of a request image. Most URL
 * builders start from ApplicationController.getBaseApiUrl(), add a resource path, and then call
 * addJurisdictionID. That helper adds a jurisdiction_id query taken from the argument or, when the
 * argument is null, from the default application data. Some builders then add more parameters with
 * "&". Server URL, base URI, API key and default jurisdiction are read from ApplicationController
 * on each call, so every URL reflects the data current at that moment. Media upload goes from
 * getSendRequestMediasService to getRestAdapterWithAuthorization, whose interceptor stamps each
 * request with the bearer token and device headers.
 */
package com.zenvemex.iyc.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonRequestMedia;
import com.zenvemex.iyc.util.RequestTemplateMedia;
import com.zenvemex.iyc.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;

public class Open010Service {

    /**
     * CLIENT_ID is sent as the client_id query parameter of the logout URL. DEVICE_TYPE is used
     * both as that URL's device_type value and as the User-Agent header.
     */
    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public final static String CLIENT_ID = "YOUR_CLIENT_ID";
    public final static String DEVICE_TYPE = "android";

    /**
     * The constants below are string key names shared with the rest of the app. Several groups
     * reuse the same value, such as "_id", "description" and "lat", so a value alone does not
     * identify its group.
     */
    public final static String COLUMN_NAME_ALERT_CODE = "alert_code";
    public final static String COLUMN_NAME_AREA_CODE = "area_id";

    public final static String COLUMN_ACCESS_TOKEN = "access_token";
    public final static String COLUMN_REFRESH_TOKEN = "refresh_token";
    public final static String COLUMN_ONLY_REGISTERED_USERS = "only_registered_users";

    /**
     * Private, because here it only names the app_key query parameter that carries the API key in
     * several URLs.
     */
    private final static String COLUMN_NAME_APP_KEY = "app_key";

	public final static String COLUMN_NAME_JURISDICTION_SERVER_URL = "server_url";
	public final static String COLUMN_NAME_JURISDICTION_LATITUDE = "lat";
	public final static String COLUMN_NAME_JURISDICTION_LONGITUDE = "long";
    public final static String COLUMN_NAME_JURISDICTION_ID = "jurisdiction_id";
	public final static String COLUMN_NAME_JURISDICTION_COLOR_FONT = "color_font";
	public final static String COLUMN_NAME_JURISDICTION_COLOR_BUTTON = "color_button";
	public final static String COLUMN_NAME_JURISDICTION_COLOR_ICONS = "color_icons";
	public final static String COLUMN_NAME_JURISDICTION_BACKGROUND = "background";
	public final static String COLUMN_NAME_JURISDICTION_MAIN_LOGO = "main_logo";
    public final static String COLUMN_NAME_JURISDICTION_GEO_PERIMETER = "geo_perimeter";
    public final static String COLUMN_NAME_JURISDICTION_GEO_BOUND = "geo_bound";
    public final static String COLUMN_NAME_JURISDICTION_BUTTONS = "buttons";
	public final static String COLUMN_NAME_JURISDICTION_UPDATED_DATETIME = "updated_datetime";

    /**
     * In this file the coordinate latitude and longitude keys are private and no method of the
     * class reads them.
     */
    public final static String COLUMN_NAME_COORDINATE_ID = "_id";
    private final static String COLUMN_NAME_COORDINATE_LATITUDE = "lat";
    private final static String COLUMN_NAME_COORDINATE_LONGITUDE = "lng";

    public final static String COLUMN_NAME_SERVICE_ID = "service_id";
    public final static String COLUMN_NAME_SERVICE_GROUP = "group";
    public final static String COLUMN_NAME_SERVICE_CODE = "service_code";
	public final static String COLUMN_NAME_SERVICE_TYPE = "type";
	public final static String COLUMN_NAME_SERVICE_DESCRIPTION = "description";
    public final static String COLUMN_NAME_SERVICE_METADATA = "metadata";
    public final static String COLUMN_NAME_SERVICE_SERVICE_ICON = "service_icon";
	public final static String COLUMN_NAME_SERVICE_RELOADED_AT = "reloaded_at";
    public final static String COLUMN_NAME_SERVICE_UPDATED_DATETIME = "uploded_datetime";

    public final static String COLUMN_NAME_SERVICE_PUBLIC = "public";


    /**
     * Service metadata keys. COLUMN_NAME_SERVICE_METADATA_PUBLIC maps to "open", not "public".
     */
    public final static String COLUMN_NAME_SERVICE_METADATAS = "metadatas";
    public final static String COLUMN_NAME_SERVICE_METADATA_ID = "service_metadata_id";
    public final static String COLUMN_NAME_SERVICE_METADATA_CODE = "code";
    public final static String COLUMN_NAME_SERVICE_METADATA_DESCRIPTION = "description";
    public final static String COLUMN_NAME_SERVICE_METADATA_PUBLIC = "open";
    public final static String COLUMN_NAME_SERVICE_METADATA_DATATYPE = "datatype";
    public final static String COLUMN_NAME_SERVICE_METADATA_DATATYPE_DESCRIPTION = "datatype_description";
    public final static String COLUMN_NAME_SERVICE_METADATA_REQUIRED = "required";
    public final static String COLUMN_NAME_SERVICE_METADATA_VARIABLE = "variable";
    public final static String COLUMN_NAME_SERVICE_METADATA_SEQUENCE = "sequence";
    public final static String COLUMN_NAME_SERVICE_METADATA_VALUES = "values";
    public final static String COLUMN_NAME_SERVICE_METADATA_VALUE_ID = "service_metadata_value_id";
    public final static String COLUMN_NAME_SERVICE_METADATA_VALUE_NAME = "name";
    public final static String COLUMN_NAME_SERVICE_METADATA_VALUE_KEY = "key";

	/**
	 * Request keys. COLUMN_NAME_REQUEST_LATITUDE also serves as the lat query parameter name in
	 * getRequestsURL(Double, Double, String).
	 */
	public final static String COLUMN_NAME_REQUEST_SERVICE_CODE = "service_code";
	public final static String COLUMN_NAME_REQUEST_SERVICE_REQUEST_ID = "service_request_id";
	public final static String COLUMN_NAME_REQUEST_REQUEST_ID = "request_id";
	public final static String COLUMN_NAME_REQUEST_TOKEN = "token";
	public final static String COLUMN_NAME_REQUEST_STATUS = "status";
    public final static String COLUMN_NAME_REQUEST_STATUS_NOTES = "status_notes";
    public final static String COLUMN_NAME_REQUEST_CLIENT_ID = "client_id";
    public final static String COLUMN_NAME_REQUEST_ACCOUNT_ID = "account_id";
	public final static String COLUMN_NAME_REQUEST_AGENCY_RESPONSIBLE = "agency_resposible";
	public final static String COLUMN_NAME_REQUEST_SERVICE_NOTICE = "service_notice";
	public final static String COLUMN_NAME_REQUEST_VOTES_COUNT = "votes_count";
	public final static String COLUMN_NAME_REQUEST_COMMENT_CODE = "request_comment_code";
    public final static String COLUMN_NAME_REQUEST_DESCRIPTION = "description";
	public final static String COLUMN_NAME_REQUEST_CREATED_DATETIME = "created_datetime";
    public final static String COLUMN_NAME_REQUEST_UPDATED_DATETIME = "updated_datetime";
	public final static String COLUMN_NAME_REQUEST_RELOADED_AT = "reloaded_at";
	public final static String COLUMN_NAME_REQUEST_LATITUDE = "lat";
	public final static String COLUMN_NAME_REQUEST_LONGITUDE = "lng";
	public final static String COLUMN_NAME_REQUEST_FOLLOWING = "following";
    public final static String COLUMN_NAME_REQUEST_FOLLOWING_COUNT = "following_count";
    public final static String COLUMN_NAME_REQUEST_VOTED = "voted";
    public final static String COLUMN_NAME_REQUEST_MEDIAS = "medias";
    public final static String COLUMN_NAME_REQUEST_MEDIA_URL = "media_url";
    public final static String COLUMN_NAME_REQUEST_COMMENTS = "comments";
    public final static String COLUMN_NAME_REQUEST_ADDRESS_ID = "address_id";
    public final static String COLUMN_NAME_REQUEST_ADDRESS_STRING = "address_string";
    public final static String COLUMN_NAME_REQUEST_ZIPCODE = "zipcode";
    public final static String COLUMN_NAME_REQUEST_DEVICE_ID = "device_id";
    public final static String COLUMN_NAME_REQUEST_DEVICE_TYPE = "device_type";
    public final static String COLUMN_NAME_REQUEST_METADATAS = "metadatas";

	public final static String COLUMN_NAME_REQUEST_COMMENT_ID = "_id";
	public final static String COLUMN_NAME_REQUEST_COMMENT_DESCRIPTION = "description";
	public final static String COLUMN_NAME_REQUEST_COMMENT_CREATED_DATETIME = "created_datetime";

	public final static String COLUMN_NAME_REQUEST_MEDIA_ID = "_id";
	public final static String COLUMN_NAME_REQUEST_MEDIA_REQUEST_MEDIA_CODE = "request_media_code";
	public final static String COLUMN_NAME_REQUEST_MEDIA_TYPE = "type";
	public final static String COLUMN_NAME_REQUEST_MEDIA_MEDIA_URL = "media_url";
	public final static String COLUMN_NAME_REQUEST_MEDIA_CREATED_DATETIME = "created_datetime";


    /**
     * User account keys.
     */
    public final static String COLUMN_NAME_USER_PASSWORD = "password";
    public final static String COLUMN_NAME_USER_EMAIL = "email";
	public final static String COLUMN_NAME_USER_USER_ID = "user_id";
	public final static String COLUMN_NAME_USER_FIRST_NAME = "first_name";
	public final static String COLUMN_NAME_USER_LAST_NAME = "last_name";
    public final static String COLUMN_NAME_USER_NICKNAME = "nickname";
	public final static String COLUMN_NAME_USER_ACCOUNT_ID = "account_id";
    public final static String COLUMN_NAME_USER_FACEBOOK_TOKEN = "facebook_token";
    public final static String COLUMN_NAME_USER_TWITTER_ACCOUNT = "twitter_account";
    public final static String COLUMN_NAME_USER_LOGGED = "logged";
    public final static String COLUMN_NAME_USER_AVATAR = "avatar";


    /**
     * Notification category keys.
     */
    public final static String COLUMN_NAME_NOTIFICATION_ALERTS = "alerts";
    public final static String COLUMN_NAME_NOTIFICATION_REQUESTS = "requests";
    public final static String COLUMN_NAME_NOTIFICATION_FOLLOWS = "follows";
    public final static String COLUMN_NAME_NOTIFICATION_COMMENTS = "comments";

    public final static String COLUMN_NAME_ALERT_MEDIA_ID = "_id";
    public final static String COLUMN_NAME_ALERT_MEDIA_MEDIA_CODE = "media_code";
    public final static String COLUMN_NAME_ALERT_MEDIA_TYPE = "type";
    public final static String COLUMN_NAME_ALERT_MEDIA_MEDIA_URL = "media_url";
    public final static String COLUMN_NAME_ALERT_MEDIA_CREATED_DATETIME = "created_datetime";

    public final static String COLUMN_NAME_METADATA_REQUEST_VALUE = "value";

    /**
     * Custom button keys, alongside the COLUMN_NAME_JURISDICTION_BUTTONS key for the
     * jurisdiction's button list.
     */
    public final static String COLUMN_NAME_CUSTOM_BUTTON_ID = "_id";
    public final static String COLUMN_NAME_CUSTOM_BUTTON_LABEL = "label";
    public final static String COLUMN_NAME_CUSTOM_BUTTON_URL = "url";
    public final static String COLUMN_NAME_CUSTOM_BUTTON_ICON = "icon";
    public final static String COLUMN_NAME_CUSTOM_BUTTON_SEQUENCE = "sequence";

    public final static String COLUMN_LANGUAGE_KEY = "language_key";
    public final static String COLUMN_LANGUAGE_VALUE = "language_value";




	/**
	 * Concatenates server_url, base_uri, "/applications/", the API key and ".json" with no
	 * separators added, so the stored parts must carry their own slashes. The server URL is also
	 * printed to standard output on each call.
	 */
	public static String getApplicationURL() {
        GsonApplication data = ApplicationController.getDefaultData();
        System.out.println("Server_url " + data.getServer_url());
		String url = data.getServer_url()+data.getBase_uri() + "/applications/"+data.getApi_key()+".json";
		return url;
	}

    public static String getJurisdictionURL() {
        GsonApplication data = ApplicationController.getDefaultData();
        // The URL is assembled before the check, but a null API key makes the method return null
        // instead. Callers must handle a null result.
        String url = data.getServer_url()+data.getBase_uri() + "/jurisdictions.json";
        if (data.getApi_key() == null) {
            return null;
        }
        // With key "k" this yields serverUrl + baseUri + "/jurisdictions.json?app_key=k".
        url += "?" + COLUMN_NAME_APP_KEY + "="+data.getApi_key();
        return url;
    }

    public static String getJurisdictionDetailsURL(String jurisdictionId) {

        GsonApplication data = ApplicationController.getDefaultData();

        String url = ApplicationController.getBaseApiUrl() + "/jurisdictions" + "/" + jurisdictionId;

        // app_key is added only when the key is non-null and non-empty, so an empty key gives the
        // bare ".../jurisdictions/{id}" URL.
        if (data.getApi_key() != null && data.getApi_key().length()>0)
            url = url + "?" + COLUMN_NAME_APP_KEY + "=" + data.getApi_key();

        return url;
    }

	public static String getServicesURL(String jurisdiction_id) {
		String url = ApplicationController.getBaseApiUrl()  + "/services.json";

        // Because addJurisdictionID may add nothing, the returned URL can have no query string at
        // all.
        url = addJurisdictionID(url, jurisdiction_id);

		return url;
	}

    public static String getServicesWithZoneURL(String jurisdiction_id, float longitude, float latitude) {
        String url = ApplicationController.getBaseApiUrl()  + "/services/location";

        url = addJurisdictionID(url, jurisdiction_id);

        // String.valueOf(float) formats the coordinates. With jurisdiction "7", longitude 2.17f
        // and latitude 41.38f this gives
        // ".../services/location?jurisdiction_id=7&lng=2.17&lat=41.38".
        url += "&lng="+String.valueOf(longitude)+ "&lat="+String.valueOf(latitude);

        return url;
    }

	/**
	 * service_code goes into the path as given, e.g. "/services/ABC.json?jurisdiction_id=7".
	 */
	public static String getServicesMetadataURL(String service_code, String jurisdiction_id) {
		String url = ApplicationController.getBaseApiUrl()  + "/services/"+service_code+".json";

        url = addJurisdictionID(url, jurisdiction_id);

		return url;
	}

    public static String getRequestsURL(Double lat, Double lng, String jurisdiction_id) {
        String url = ApplicationController.getBaseApiUrl()  + "/requests.json";
        url = addJurisdictionID(url, jurisdiction_id);
        // The parameter names come from two constant groups, so the query reads
        // "&lat=<lat>&long=<lng>". A null Double would be written as the text "null".
        url += "&"+COLUMN_NAME_REQUEST_LATITUDE+"="+lat
            +"&"+COLUMN_NAME_JURISDICTION_LONGITUDE+"="+lng;

        return url;
    }

    public static String getRequestsURL(String jurisdiction_id) {

        String url = ApplicationController.getBaseApiUrl() + "/requests.json";
        url = addJurisdictionID(url, jurisdiction_id);

        return url;
    }

    /**
     * Builds the same URL as getFollowURL, "/requests_follows.json" with the jurisdiction query.
     */
    public static String getFollowsRequestsURL(String jurisdiction_id) {

        String url = ApplicationController.getBaseApiUrl() + "/requests_follows.json";
        url = addJurisdictionID(url, jurisdiction_id);

        return url;
    }

    public static String getOwnRequestsURL() {

        String url = ApplicationController.getBaseApiUrl() + "/requests_owns.json";

        GsonApplication data = ApplicationController.getDefaultData();

        // Unlike the other request URLs, this one carries only app_key, added without a null or
        // empty check, and has no jurisdiction_id.
        url = url + "?" + COLUMN_NAME_APP_KEY + "=" + data.getApi_key();

        return url;
    }

    /**
     * The request token becomes a path segment, e.g. token "t1" with jurisdiction "7" gives
     * ".../requests/t1.json?jurisdiction_id=7".
     */
    public static String getRequestsURL(String request_token, String jurisdiction_id) {

        String url = ApplicationController.getBaseApiUrl() + "/requests" + "/" + request_token + ".json";

        url = addJurisdictionID(url, jurisdiction_id);

        return url;
    }

    public static String getAlertsURL(String jurisdiction_id) {

        String url = ApplicationController.getBaseApiUrl() + "/alerts.json";
        url = addJurisdictionID(url, jurisdiction_id);

        return url;
    }

    public static String getAlertCategoriesURL(String jurisdiction_id) {

        String url = ApplicationController.getBaseApiUrl() + "/categories.json";
        url = addJurisdictionID(url, jurisdiction_id);

        return url;
    }

    /**
     * Each category is passed through Uri.encode and added as a repeated category_id[] parameter.
     * {"a b", "c"} adds "&category_id[]=a%20b&category_id[]=c", and an empty array adds nothing. A
     * null array throws NullPointerException in the loop.
     */
    public static String getAlertsURL(String jurisdiction_id, String[] categoryId) {

        String url = ApplicationController.getBaseApiUrl() + "/alerts.json";
        url = addJurisdictionID(url, jurisdiction_id);
        for(String aCategory : categoryId)
        {
            url += "&category_id[]=" + Uri.encode(aCategory);
        }

        return url;
    }

    /**
     * Shares its name and arity with getAlertsURL(String, String[]), so a call passing a bare null
     * literal as the second argument does not compile until it is cast.
     */
    public static String getAlertsURL(String alert_id, String jurisdiction_id) {

        String url = ApplicationController.getBaseApiUrl() + "/alerts" + "/" + alert_id + ".json";
        url = addJurisdictionID(url, jurisdiction_id);

        return url;
    }

	public static String getNewsURL(String jurisdiction_id) {
		String url = ApplicationController.getBaseApiUrl()  + "/news.json";
        url = addJurisdictionID(url, jurisdiction_id);

        return url;
	}

    /**
     * The profile URL has no query string: no jurisdiction and no app key.
     */
    public static String getUserURL() {
        String url = ApplicationController.getBaseApiUrl() + "/profile";
        return url;
    }

   public static String getResetPasswordURL(String jurisdiction_id) {
        String url = ApplicationController.getBaseApiUrl() + "/recover_password";
       url = addJurisdictionID(url, jurisdiction_id);
        return url;
     }

	public static String getLogoutURL() {
		// Built in one expression from the current API key and the fixed DEVICE_TYPE and
		// CLIENT_ID, e.g. ".../logout?app_key=k&device_type=android&client_id=<CLIENT_ID>".
		String url = ApplicationController.getBaseApiUrl() + "/logout?"+COLUMN_NAME_APP_KEY+"="+ApplicationController.getDefaultData().getApi_key()+"&device_type="+DEVICE_TYPE+"&client_id=" + CLIENT_ID;
		return url;
	}

    public static String revalidateTokenURL() {
        // Starts from getServerUrl() rather than getBaseApiUrl(), so the token endpoint sits
        // directly under the server root and not under the API base path.
        String url = ApplicationController.getServerUrl() + "/oauth/v2/token";
        return url;
    }

	/**
	 * The three login URLs are plain paths under the API base with no query parameters.
	 */
	public static String getLoginURL(){
		String url = ApplicationController.getBaseApiUrl()+"/login_process";
		return url;
	}

	public static String getLoginFBURL(){
		String url = ApplicationController.getBaseApiUrl()+"/login_facebook";
		return url;
	}

    public static String getLoginGoogleURL(){
        String url = ApplicationController.getBaseApiUrl()+"/login_google_process";
        return url;
    }

	public static String getCommentURL(String jurisdiction_id) {
		String url = ApplicationController.getBaseApiUrl()  + "/requests_comments.json";
        url = addJurisdictionID(url, jurisdiction_id);
		return url;
	}

    /**
     * The request token is placed in the path before ".json", followed by the jurisdiction query.
     */
    public static String getCommentURL(String request_token, String jurisdiction_id) {
        String url = ApplicationController.getBaseApiUrl()  + "/requests_comments/"+ request_token+".json";
        url = addJurisdictionID(url, jurisdiction_id);
        return url;
    }

	public static String getMediaURL(String jurisdiction_id) {
		String url = ApplicationController.getBaseApiUrl()  + "/requests_medias.json";
        url = addJurisdictionID(url, jurisdiction_id);
		return url;
	}

    public static String getFollowURL(String jurisdiction_id) {
        String url = ApplicationController.getBaseApiUrl()  + "/requests_follows.json";
        url = addJurisdictionID(url, jurisdiction_id);
        return url;
    }

    /**
     * These two builders use the singular "/request" segment with the token and an action suffix,
     * and add no jurisdiction query.
     */
    public static String getReiterationUrl( String request_token) {
        String url = ApplicationController.getBaseApiUrl() + "/request"+ "/"+request_token+"/reiteration";
        return url;
    }

    public static String getComplaintURL(String request_token) {
        String url = ApplicationController.getBaseApiUrl() + "/request"+"/"+request_token+"/complaint";
        return url;
    }

    /**
     * An explicit jurisdiction_id argument takes precedence, even an empty string, which yields
     * "?jurisdiction_id=". Only a null argument falls back to the default data, and then only when
     * the default is non-empty. The parameter is always introduced with "?", so it assumes the URL
     * it receives has no query yet.
     */
    private static String addJurisdictionID(String url, String jurisdiction_id) {

        if (jurisdiction_id != null) {
            url = url + "?jurisdiction_id=" + jurisdiction_id;
        } else {
            GsonApplication data = ApplicationController.getDefaultData();
            if (data.getJurisdiction_id() != null && data.getJurisdiction_id().length() > 0)
                url = url + "?jurisdiction_id=" + data.getJurisdiction_id();
        }
        return url;
    }

    /**
     * Each call builds a new RestAdapter and OkHttpClient through getRestAdapterWithAuthorization,
     * so nothing is shared between the endpoints this returns.
     */
    public static SendRequestMediasService getSendRequestMediasService() {
        RestAdapter restAdapter = getRestAdapterWithAuthorization();
        SendRequestMediasService endPoint = restAdapter.create(SendRequestMediasService.class);
        return endPoint;
    }

    /**
     * Retrofit interface. The void return with a Callback parameter makes update run
     * asynchronously, delivering a GsonRequestMedia or an error to the callback. The POST path is
     * resolved against the base API URL set as the adapter endpoint, and jurisdiction_id is sent
     * as a query parameter next to the multipart body.
     */
    public interface SendRequestMediasService {
        @POST("/requests_medias.json")
        public void update(@Query("jurisdiction_id") String jurisdiction_id, @Body MultipartTypedOutput file, Callback<GsonRequestMedia> callback);
    }

    /**
     * Reads the base API URL when the adapter is built, so a later change to it only affects
     * adapters built afterwards.
     */
    private static RestAdapter getRestAdapterWithAuthorization(){

        String baseUrl = ApplicationController.getBaseApiUrl();

        // Response dates are parsed with this SimpleDateFormat pattern, a seconds-precision
        // timestamp with a numeric zone offset such as +0100. A different server format would make
        // Gson fail to parse those fields.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        return new RestAdapter.Builder()
                .setClient(new OkClient(getOkHttpClient()))
                .setEndpoint(baseUrl)
                .setRequestInterceptor(requestInterceptorWithAuthorization)
                .setConverter(new GsonConverter(gson))
                .build();
    }

    // Uses the platform's default certificate and hostname verification
    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient();
    }

    /**
     * One shared interceptor instance. Retrofit calls it for every request, so the access token is
     * read at send time and a newly refreshed token is picked up without rebuilding the adapter.
     */
    static RequestInterceptor requestInterceptorWithAuthorization = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            String access_token = ApplicationUser.getAccessToken();
            // With no token the Authorization header is omitted, not sent empty, and the request
            // still gets the basic headers.
            if (access_token != null) {
                request.addHeader("Authorization", "Bearer " + access_token);
            }
            addBasicHeaders(request);
        }
    };

    /**
     * Package-private, so other classes in this package can add the same header set. The device ID
     * and Accept-Language value are looked up on every call, using the application context and the
     * current language.
     */
    static void addBasicHeaders(RequestInterceptor.RequestFacade request) {
        request.addHeader("User-Agent", DEVICE_TYPE);
        request.addHeader("X-Device-ID", getDeviceID(ApplicationController.getApplication().getApplicationContext()));
        request.addHeader("X-API-VERSION","3");
        request.addHeader("X-APP-VERSION", "3.0.148");
        request.addHeader("Accept-Language", ApplicationController.getCurrentGsonLanguage().getValue());
    }

    private static String getDeviceID(Context context){
        // Returns the platform's Settings.Secure.ANDROID_ID for the device, used here as the
        // X-Device-ID header.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static File getCompressedFile(Context context, RequestTemplateMedia myCurrentRequestMedia) throws Exception{

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 decodes at half width and half height, e.g. a 4000x3000 file becomes a
        // 2000x1500 bitmap with a quarter of the pixels.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(myCurrentRequestMedia.getMedia_url_for_send(), options);

       // When the media path is a valid URL, the locally decoded bitmap is replaced with one
       // fetched from that URL. media_url is then set from Utils.getImageUri, which mutates the
       // passed RequestTemplateMedia.
       if(URLUtil.isValidUrl(myCurrentRequestMedia.getMedia_url_for_send())){

            bitmap = Utils.getBitmapFromURL(myCurrentRequestMedia.getMedia_url_for_send());
           myCurrentRequestMedia.setMedia_url(Utils.getImageUri(bitmap, myCurrentRequestMedia.getMedia_url()));
        }

        // If the bitmap reports a non-positive size, the local path is decoded again with the same
        // half-size options.
        if(bitmap.getWidth() <= 0 ||  bitmap.getHeight() <= 0){
            bitmap = BitmapFactory.decodeFile(myCurrentRequestMedia.getMedia_url_for_send(), options);
        }

        File originalFile = new File(myCurrentRequestMedia.getMedia_url_for_send());

        // The copy happens first so the temp file exists with the original bytes. The
        // FileOutputStream then truncates it and writes the JPEG in its place.
        File compressedFile = Utils.createImageTempFile(context);

        try{
            Utils.copyFile(originalFile, compressedFile);
            FileOutputStream out = new FileOutputStream(compressedFile.getAbsolutePath());
            // JPEG quality 50 on a scale of 0 to 100. recycle() frees the pixel memory, so the
            // bitmap cannot be used after this point.
            bitmap.compress(Bitmap.CompressFormat.JPEG,50, out);
            bitmap.recycle();
        }catch(IOException ioe){//If copy error.
            // On an IOException from copying or writing, the original uncompressed file is
            // returned in place of the temp file.
            compressedFile = originalFile;
        }

        return compressedFile;
    }

}
