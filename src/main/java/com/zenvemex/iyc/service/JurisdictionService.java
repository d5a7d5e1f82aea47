/*
 * Fetches and posts request data for a jurisdiction over HTTP, stores what comes back in the local
 * database entities, and turns incoming Bundle extras into Android notifications. Each network
 * method builds a URL with Open010Service, hands it to ServiceUtils.performConnection and, in the
 * callback, parses the JSON body with Gson. A 200 with a non-empty body is stored through the
 * matching entity's bulk loader. A code of 501 or more becomes a GsonOpen010Error whose numeric
 * code is taken from its error string. Results go back through a CompletionHandlerWithError as a
 * success flag plus an optional error. Many calls read the current jurisdiction from
 * ApplicationController, and the comment notification chains two request reloads before it decides
 * whether to notify.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.alert.AlertViewNotificationActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.gson.GsonAlert;
import com.zenvemex.iyc.model.gson.GsonAlertCategory;
import com.zenvemex.iyc.model.gson.GsonCategory;
import com.zenvemex.iyc.model.gson.GsonJurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.model.gson.GsonReiterationOrComplaintResponse;
import com.zenvemex.iyc.model.gson.GsonRequest;
import com.zenvemex.iyc.model.gson.GsonRequestComment;
import com.zenvemex.iyc.model.gson.GsonRequestMedia;
import com.zenvemex.iyc.model.gson.GsonService;
import com.zenvemex.iyc.model.gson.GsonServiceMetadataAux;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.RequestTemplateMedia;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Every network and notification operation here is a static method, so callers use the class
 * directly; the private constructor and getInstance still provide one shared instance.
 */
public class JurisdictionService {

    /**
     * Base offsets for notification ids. Each kind adds an id to its own base, so an alert and a
     * request notification built from the same id string do not replace each other. With id "42"
     * (hashCode 1662), the alert notification gets 801662 and the request one gets 101662.
     */
    private static final int NOTIFICATION_ALERT = 800000;
    /**
     * Notice notifications sit at their own base, so notice "42" becomes 301662.
     */
    private static final int NOTIFICATION_NOTICE = 300000;
    /**
     * removeUpdateRequestNotification adds its int argument to this base. To cancel a notification
     * posted by createRequestNotification, the caller must pass the id string's hashCode, for
     * example 1662 for "42", which reaches 101662.
     */
    private static final int NOTIFICATION_REQUEST = 100000;
    /**
     * Request comment notifications use a separate base, so a comment notification for request
     * "42" (201662) sits beside the update notification for the same request (101662) instead of
     * replacing it.
     */
    private static final int NOTIFICATION_REQUEST_COMMENT = 200000;
    /**
     * Created eagerly when the class is initialised, so getInstance never returns null and needs
     * no locking.
     */
    private static final JurisdictionService ourInstance = new JurisdictionService();
    private Jurisdiction jurisdiction;

    public static JurisdictionService getInstance() {
        return ourInstance;
    }

    /**
     * Private, so the only instance is the one held in ourInstance.
     */
    private JurisdictionService() {
    }

    // Get jurisdiction details

    public static void loadJurisdictionDetails(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // The jurisdiction argument is read immediately to build the URL, so the caller must pass
        // a non-null one.
        String url = Open010Service.getJurisdictionDetailsURL(jurisdiction.getJurisdiction_id());

        // GET with no parameters. The callback receives the body as an Object and the connection,
        // whose status code selects the branch below.
        ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object response, HttpURLConnection connection, Exception exception) {

                // Any exception raised inside is caught and reported as failure with no error
                // object. This covers a failed cast, a JSON syntax error or a non-numeric error
                // code.
                try {
                    // Dates in the payload are read with a fixed pattern: the date, a literal T,
                    // the time, and a numeric zone offset such as +0100.
                    GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Gson gson = gBuilder.create();
                    GsonJurisdiction gsonJurisdiction = null;
                    String strResponse = (String) response;

                    // Only status 200 with a non-empty body counts as data. A 204, an empty 200 or
                    // any other code below 501 falls through to the logging branch, and the
                    // handler then reports failure.
                    if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                        gsonJurisdiction = gson.fromJson(strResponse, GsonJurisdiction.class);
                        // The parsed values are written into the caller's own Jurisdiction object,
                        // so the caller sees the update through its existing reference once the
                        // handler fires.
                        jurisdiction.updateWithData(gsonJurisdiction);
                    } else if(connection.getResponseCode() >= 501) {
                        // Server errors carry a JSON object whose error field holds the code as
                        // text. parseInt copies it into the numeric code field, so an error of
                        // "503" yields code 503. A non-numeric value throws and ends in the catch.
                        GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                        }.getType());
                        gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);

                        // Returning here keeps the generic call below from invoking the handler a
                        // second time.
                        completionHandler.call(false, gsonOpen010Error);
                        return;

                    } else {
                        // Codes that are neither 200 with a body nor 501 and above are not parsed.
                        // They end here and then report failure with no error object.
                        Log.d("com.zenvemex.iyc", connection.getResponseCode() + strResponse.substring(strResponse.length() - 1000, strResponse.length()));
                    }

                    // Success means a jurisdiction was parsed. fromJson yields null for a body of
                    // just null, and that case reports false.
                    if (completionHandler != null)
                        completionHandler.call(gsonJurisdiction != null, null);

                } catch (Exception e) {
                    // Failures are printed and reported as a plain false, so callers cannot tell a
                    // parse failure from a network failure.
                    e.printStackTrace();

                    if (completionHandler != null)
                        completionHandler.call(false, null);

                }
            }
        });
    }

    // Services

    public static void loadServices(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // A missing jurisdiction is reported as failure at once, on the caller's thread, without
        // any request being made.
        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            String url = Open010Service.getServicesURL(jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    // All parsing and storing is shared with loadServicesWithZone; the false flag
                    // selects the ordinary bulk loader.
                    loadServicesInDatabase((String) response, connection, jurisdiction, completionHandler, false);
                }
            });
        }
    }

    /**
     * Fetches the same services URL as loadServices and passes true, so the result is stored
     * through the zone bulk loader instead.
     */
    public static void loadServicesWithZone(final Jurisdiction jurisdiction, final float longitude, final float latitude, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            String url = Open010Service.getServicesURL(jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    // Same shared parser as loadServices, differing only in the inZone flag.
                    loadServicesInDatabase((String) response, connection, jurisdiction, completionHandler, true);
                }
            });
        }
    }

    /**
     * Parses a services list and writes it to the database; inZone chooses between
     * Service.loadBulkDataForZone and Service.loadBulkData. It is the callback body for both
     * service loaders and reports its outcome through the handler.
     */
    private static void loadServicesInDatabase(String response, final HttpURLConnection connection, final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler, boolean inZone) {
        try {
            GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Gson gson = gBuilder.create();
            List<GsonService> services = null;

            if (connection.getResponseCode() == 200 && !(response.isEmpty())) {
                // The body is expected to be a JSON array of services; an object body makes
                // fromJson throw, which ends in the catch.
                services = gson.fromJson(response, new TypeToken<ArrayList<GsonService>>() {
                }.getType());

                for (final GsonService service : services) {

                    // Each service has its own try, so an error around one icon URL is swallowed
                    // and the remaining services are still stored.
                    try {
                        if (URLUtil.isValidUrl(service.getService_icon())) {
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    ImageLoader.getInstance().loadImageSync(service.getService_icon());
                                    return null;
                                }
                            };
                        }
                    } catch (Exception ex) {

                    }

                }
                // With inZone true, as passed from loadServicesWithZone, the list goes to the zone
                // loader; otherwise it goes to the plain loader. Both loaders receive the
                // jurisdiction along with the list.
                if (inZone) {
                    Service.loadBulkDataForZone(services, jurisdiction);
                } else {

                    Service.loadBulkData(services, jurisdiction);

                }

            } else if(connection.getResponseCode() >= 501) {
                // Same server-error handling as the other loaders: the text error code becomes the
                // numeric code and the handler gets that error object.
                GsonOpen010Error gsonOpen010Error = gson.fromJson(response, new TypeToken<GsonOpen010Error>() {
                }.getType());
                gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);

                completionHandler.call(false, gsonOpen010Error);
                return;

            }

            // An empty array still counts as success. A body of [] gives an empty, non-null list,
            // so the handler receives true after an empty bulk load.
            if (completionHandler != null)
                completionHandler.call(services != null, null);

        } catch (Exception e) {
            e.printStackTrace();

            if (completionHandler != null)
                completionHandler.call(false, null);
        }
    }

    // Services metadata

    public static void loadServiceMetadata(final Service service, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // The jurisdiction comes from ApplicationController rather than from the service, so a
        // current jurisdiction must be set; without one, failure is reported without a request.
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            // The URL combines the service's code with the current jurisdiction id.
            String url = Open010Service.getServicesMetadataURL(service.getService_code(), jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        GsonServiceMetadataAux gsonServiceMetadataAux = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            // Metadata arrives as one object holding the service code and its
                            // attribute list.
                            gsonServiceMetadataAux = gson.fromJson(strResponse, GsonServiceMetadataAux.class);

                            // The reply must name the same service_code as the service asked
                            // about. If it names another, for example ABC for a request about XYZ,
                            // the attributes are dropped and the handler reports false.
                            if (service.getService_code().equals(gsonServiceMetadataAux.service_code))
                                ServiceMetadata.loadBulkData(gsonServiceMetadataAux.attributes, service);
                            else
                                gsonServiceMetadataAux = null;
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonServiceMetadataAux != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Requests

    public static AsyncTask<Void, Void, HashMap<String, Object>> loadRequests(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        // Stays null when there is no jurisdiction, so callers must check the returned task for
        // null before using it.
        AsyncTask<Void, Void, HashMap<String, Object>> task = null;

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            String url = Open010Service.getRequestsURL(jurisdiction.getJurisdiction_id());

            // This overload of performConnection returns an AsyncTask, which is passed back to the
            // caller as this method's result.
            task = ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        ArrayList<GsonRequest> requests = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            // The body is read as an array of requests and stored for the current
                            // jurisdiction.
                            requests = gson.fromJson(strResponse, new TypeToken<ArrayList<GsonRequest>>() {
                            }.getType());
                            // Rows are stored before setRequestsUpdatedDate is called. The update
                            // mark therefore moves only after a successful parse and bulk load; a
                            // failure in either step leaves it unchanged.
                            Request.loadBulkData(requests, jurisdiction);
                            ApplicationController.setRequestsUpdatedDate(false);
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(requests != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
        return task;
    }

    public static void loadMyRequests(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // A jurisdiction is required even though the URL below does not contain its id, because it
        // is passed to the bulk loader that stores the results.
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            // The own-requests URL is built without any argument.
            String url = Open010Service.getOwnRequestsURL();

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        ArrayList<GsonRequest> requests = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            requests = gson.fromJson(strResponse, new TypeToken<ArrayList<GsonRequest>>() {
                            }.getType());
                            // Uses the own-requests loader and its own update mark, kept separate
                            // from the general request list and from the following list.
                            Request.loadBulkDataForMyRequests(requests, jurisdiction);
                            ApplicationController.setMyRequestsUpdatedDate(false);
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(requests != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    public static void loadFollowingRequests(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            // Unlike the own-requests URL, this one is built from the jurisdiction id.
            String url = Open010Service.getFollowsRequestsURL(jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        ArrayList<GsonRequest> requests = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            requests = gson.fromJson(strResponse, new TypeToken<ArrayList<GsonRequest>>() {
                            }.getType());
                            // Stored through the following-requests loader before the following
                            // update mark is set, so the mark moves only after a successful load.
                            Request.loadBulkDataForFollowingRequests(requests, jurisdiction);
                            ApplicationController.setFollowingRequestsUpdatedDate(false);
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(requests != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Requests comments

    public static void loadRequestComments(final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            // Comments are addressed by the request's token plus the jurisdiction id, not by the
            // service request id.
            String url = Open010Service.getCommentURL(request.getToken(), jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        ArrayList<GsonRequestComment> comments = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            comments = gson.fromJson(strResponse, new TypeToken<ArrayList<GsonRequestComment>>() {
                            }.getType());
                            // The comment array is stored against the Request passed in.
                            RequestComment.loadBulkData(comments, request);
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        // An empty comment array still reports success, because the parsed list is
                        // non-null.
                        if (completionHandler != null)
                            completionHandler.call(comments != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Request details

    public static void loadRequestDetails(final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            // Uses the two-argument getRequestsURL with the service request id, and the body is
            // read as a single request object rather than an array.
            String url = Open010Service.getRequestsURL(request.getService_request_id(), jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        GsonRequest gsonRequest = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            gsonRequest = gson.fromJson(strResponse, GsonRequest.class);
                            // Fields are copied onto the caller's Request object in place.
                            request.updateWithData(gsonRequest);
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequest != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Send Request

    public static void sendRequest(final RequestTemplate requestTemplate, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            String url = Open010Service.getRequestsURL(jurisdiction.getJurisdiction_id());

            // Form fields for the new request, all sent as strings. The request's own content
            // travels alongside the device_id, device_type and app_key fields.
            HashMap<String, String> params = new HashMap<>();
            params.put("jurisdiction_id", jurisdiction.getJurisdiction_id());
            params.put("service_code", requestTemplate.getService_code());
            params.put("description", requestTemplate.getRequest_description());
            // Coordinates become text through String.valueOf; a latitude of 40.4168 is sent as
            // "40.4168".
            params.put("lat", String.valueOf(requestTemplate.getLocation_lat()));
            params.put("long", String.valueOf(requestTemplate.getLocation_lng()));
            params.put("address_string", requestTemplate.getAddress_string());
            // The visibility flag is sent as the literal string true or false.
            params.put("public", (requestTemplate.isPublic() ? "true" :  "false"));
            // getDeviceID reads the Android ID of this device.
            params.put("device_id", getDeviceID());
            params.put("device_type", Open010Service.DEVICE_TYPE);
            // The API key comes from the application's default data, as in the other POST calls.
            params.put("app_key", ApplicationController.getDefaultData().getApi_key());

            // This overload also receives the whole requestTemplate along with the form
            // parameters, and posts to the same collection URL that loadRequests reads.
            ServiceUtils.performConnection(url, params, true, requestTemplate, "POST", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        GsonRequest request = null;
                        String strResponse = (String) response;
                        // A plain Gson without the date pattern used by the other handlers, so the
                        // reply's dates use Gson's default handling.
                        Gson gson = new Gson();

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            // The reply is an array of requests even though one request was sent.
                            ArrayList<GsonRequest> gsonRequests = gson.fromJson(strResponse, new TypeToken<ArrayList<GsonRequest>>() {
                            }.getType());

                            // Data fetching

                            if (gsonRequests != null && gsonRequests.size() != 0 && gsonRequests.get(0) != null) {
                                // Only the first element is kept as the created request. The whole
                                // list is still handed to Request.loadNewRequestData together with
                                // the template.
                                request = gsonRequests.get(0);
                                Request.loadNewRequestData(requestTemplate, gsonRequests, jurisdiction);

                                // The token and service request id from the reply are copied back
                                // onto the template so the caller can read them after the handler
                                // fires. The token, for example, is what sendRequestMediaArray
                                // needs to attach media.
                                requestTemplate.setToken(request.getToken());
                                requestTemplate.setService_request_id(request.getService_request_id());
                            }

                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        } else if(connection.getResponseCode() == 401) {
                            GsonOpen010Error gsonOpen010Error = new GsonOpen010Error ();
                            gsonOpen010Error.code = 401;
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        } else {
                            // Logs the connection, status and body for any other code; the handler
                            // then receives false with no error.
                            Log.d("com.zenvemex.iyc", connection.toString() + connection.getResponseCode() + strResponse);
                        }

                        // True only when the reply held at least one non-null request; an empty
                        // array yields false.
                        if (completionHandler != null)
                            completionHandler.call(request != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Follow a request

    public static void sendRequestFollow( final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            String url = Open010Service.getFollowURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> params = new HashMap<>();
            // The request is identified by its service request id in the form. Reiteration and
            // complaint differ, putting the token in the URL.
            params.put("service_request_id", request.getService_request_id());
            params.put("app_key", ApplicationController.getDefaultData().getApi_key());
            ServiceUtils.performConnection(url, params, true, "POST", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        GsonRequest gsonRequest = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            gsonRequest = gson.fromJson(strResponse, GsonRequest.class);
                            // The following state and count are copied from the reply onto the
                            // caller's Request object, so the reply decides the new state rather
                            // than local toggling.
                            request.setFollowing(gsonRequest.isFollowing());
                            request.setFollowing_count(gsonRequest.getFollowing_count());
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonRequest != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Support a request

    public static void sendRequestReiteration( final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // A request without a token is reported as failure immediately. No jurisdiction is needed,
        // because the URL is built from the token alone.
        if (request.getToken() == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            String url = Open010Service.getReiterationUrl(request.getToken());
            HashMap<String, String> params = new HashMap<>();
            // The only form field is the source marker android.
            params.put("source", "android");

            ServiceUtils.performConnection(url, params, true, "POST", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        GsonReiterationOrComplaintResponse gsonReiterationOrComplaintResponse = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            gsonReiterationOrComplaintResponse = gson.fromJson(strResponse, GsonReiterationOrComplaintResponse.class);
                            // On success the local request is marked as supported and its count is
                            // taken from the nested request in the reply; a reply count of 12 sets
                            // supporting_count to 12.
                            request.setSupporting(true);
                            request.setSupporting_count(gsonReiterationOrComplaintResponse.getRequest().getSupporting_count());
                        } else if(connection.getResponseCode() >= 400) {
                            List<GsonOpen010Error> gsonOpen010Errors = gson.fromJson(strResponse, new TypeToken<ArrayList<GsonOpen010Error>>() {
                            }.getType());
                            if(gsonOpen010Errors!=null && gsonOpen010Errors.size() > 0 )
                                completionHandler.call(false, gsonOpen010Errors.get(0));
                            else
                                completionHandler.call(false, null);
                            return;

                        }

                        // Codes between 201 and 399, or an empty 200, leave the response null and
                        // report false.
                        if (completionHandler != null)
                            completionHandler.call(gsonReiterationOrComplaintResponse != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Complaint a request

    public static void sendRequestComplaint( final Request request, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // Same token requirement and structure as sendRequestReiteration, aimed at the complaint
        // URL instead.
        if (request.getToken() == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            String url = Open010Service.getComplaintURL(request.getToken());
            HashMap<String, String> params = new HashMap<>();
            params.put("source", "android");

            ServiceUtils.performConnection(url, params, true, "POST", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        GsonReiterationOrComplaintResponse gsonReiterationOrComplaintResponse = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            gsonReiterationOrComplaintResponse = gson.fromJson(strResponse, GsonReiterationOrComplaintResponse.class);
                            // Marks the local request as complained and takes the complaint count
                            // from the nested request in the reply.
                            request.setComplaining(true);
                            request.setComplaining_count(gsonReiterationOrComplaintResponse.getRequest().getComplaining_count());
                        } else if(connection.getResponseCode() >= 400) {
                            List<GsonOpen010Error> gsonOpen010Errors = gson.fromJson(strResponse, new TypeToken<ArrayList<GsonOpen010Error>>() {
                            }.getType());
                            if(gsonOpen010Errors!=null && gsonOpen010Errors.size() > 0 )
                                completionHandler.call(false, gsonOpen010Errors.get(0));
                            else
                                completionHandler.call(false, null);
                            return;

                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonReiterationOrComplaintResponse != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Send request media

    public static void sendRequestMediaArray(final Activity activity, final List<RequestTemplateMedia> requestMedias, final int index, final String token, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // Uploads the list one item at a time by recursion. Each call sends the item at index and,
        // only when that upload succeeds, calls itself with index plus one. With three items
        // starting at 0, uploads 0, 1 and 2 run in order and the call with index 3 reports true;
        // an empty list reports true at once.
        if (index < requestMedias.size()) {
            sendRequestMedia(activity, requestMedias.get(index), token, new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error error) {
                    if (success) {
                        // The next upload starts from inside the previous upload's success
                        // callback, which keeps the uploads strictly sequential.
                        sendRequestMediaArray(activity, requestMedias, index + 1, token, completionHandler);

                    } else {
                        // The first failure ends the chain: later items are not sent, and the
                        // error, if any, is passed straight through.
                        if(error != null) {
                            completionHandler.call(false, error);

                        } else if (completionHandler != null) {
                            completionHandler.call(false, null);

                        }
                    }
                }
            });
        } else if (completionHandler != null) {
            completionHandler.call(true, null);

        }
    }

    /**
     * Sends one media item as a multipart form through the Retrofit service from Open010Service,
     * not through ServiceUtils.
     */
    public static void sendRequestMedia(Activity activity, RequestTemplateMedia requestMedia, String token, final ServiceUtils.CompletionHandlerWithError completionHandler) {

        try {
            // Every file is labelled image/jpg, whatever the item's type field says.
            String mimetype  = "image/jpg";

            MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
            // The app key and the request's token tie the upload to its request; type is copied
            // from the media item.
            multipartTypedOutput.addPart("app_key", new TypedString(ApplicationController.getDefaultData().getApi_key()));
            multipartTypedOutput.addPart("token", new TypedString(token));
            multipartTypedOutput.addPart("type", new TypedString(requestMedia.getType()));

            // The file sent is the compressed copy that Open010Service.getCompressedFile produces
            // from the activity and media item.
            TypedFile fileToSend = new TypedFile(mimetype,Open010Service.getCompressedFile(activity , requestMedia));
            multipartTypedOutput.addPart("media", fileToSend);

            Open010Service.SendRequestMediasService sendRequestMediasService = Open010Service.getSendRequestMediasService();

            // The jurisdiction id is read from ApplicationController at call time, so a current
            // jurisdiction must be set.
            sendRequestMediasService.update(ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), multipartTypedOutput, new Callback<GsonRequestMedia>() {
                @Override
                public void success(GsonRequestMedia gsonRequestMedia, Response response) {
                    // Any success callback counts as success; the GsonRequestMedia body is not
                    // examined.
                    if (completionHandler != null)
                        completionHandler.call(true, null);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Retrofit failures are reported with no error object, so
                    // sendRequestMediaArray sees a null error and reports plain failure.
                    if (completionHandler != null)
                        completionHandler.call(false, null);
                }
            });
        } catch(Exception ex) {
            // Errors while building the upload, such as an exception from the compression step,
            // are reported as failure.
            ex.printStackTrace();
            completionHandler.call(false, null);
        }

    }

    // Send a new comment

    public static void sendRequestComment( final Request request, String comment, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            // The one-argument getCommentURL takes only the jurisdiction id; the request is named
            // by its token in the form fields.
            String url = Open010Service.getCommentURL(jurisdiction.getJurisdiction_id());

            HashMap<String, String> params = new HashMap<>();
            // Token, comment text and app key make up the whole form.
            params.put("token", request.getToken());
            params.put("description", comment);
            params.put("app_key", ApplicationController.getDefaultData().getApi_key());
            ServiceUtils.performConnection(url, params, true, "POST", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        GsonRequestComment requestComment = null;

                        if (connection.getResponseCode() == 200 && !(strResponse.isEmpty())) {
                            requestComment = gson.fromJson(strResponse, GsonRequestComment.class);
                            // The single comment object in the reply is saved with
                            // RequestComment.saveNewComment against the given request.
                            RequestComment.saveNewComment(requestComment, request);
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(requestComment != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Load news categories

    public static void loadNewsCategories(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            // News categories come from the news URL of the current jurisdiction.
            String url = Open010Service.getNewsURL(jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();
                        ArrayList<GsonCategory> gsonNewsCategories = null;

                        if (connection.getResponseCode() == 200 && !strResponse.isEmpty()) {
                            gsonNewsCategories = gson.fromJson(strResponse, new TypeToken<ArrayList<GsonCategory>>() {
                            }.getType());
                            // Categories are stored for the jurisdiction; success is whether the
                            // body parsed to a non-null list.
                            NewsCategory.loadBulkData(gsonNewsCategories, jurisdiction);
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonNewsCategories != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    public static void loadAlerts(final ServiceUtils.CompletionHandlerWithError completionHandler) {

        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        // Alerts load only when there is a jurisdiction and its alerts module flag is on. In any
        // other case failure is reported without a request, and that is also the result
        // createAlertNotification receives.
        if (jurisdiction != null && jurisdiction.getModule_alerts()) {

            String url = Open010Service.getAlertsURL(jurisdiction.getJurisdiction_id());

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {

                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {

                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();

                        ArrayList<GsonAlert> gsonAlerts = null;

                        if (connection.getResponseCode() == 200 && !strResponse.isEmpty()) {


                            // The body is an array of alerts, stored for the current jurisdiction.
                            gsonAlerts = gson.fromJson(strResponse, new TypeToken<ArrayList<GsonAlert>>() {
                            }.getType());

                            // The alerts are stored first, then the update mark is set, then the
                            // broadcast is sent, so receivers of the broadcast find the new alerts
                            // already stored.
                            Alert.loadBulkData(gsonAlerts, jurisdiction);

                            ApplicationController.setAlertsUpdatedDate();

                            // Receivers must register for exactly this action string. It is sent
                            // through LocalBroadcastManager, so it stays inside this app's
                            // process.
                            Intent intentAlertsDidUpdate = new Intent("ALERTS_DID_UPDATE_NOTIFICATION");

                            LocalBroadcastManager.getInstance(ApplicationController.getApplication()).sendBroadcast(intentAlertsDidUpdate);
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                            completionHandler.call(false, gsonOpen010Error);
                            return;
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonAlerts != null, null);


                    } catch (Exception e) {

                        e.printStackTrace();


                        if (completionHandler != null)

                            completionHandler.call(false, null);

                    }

                }

            });

        } else {

            if (completionHandler != null)

                completionHandler.call(false, null);

        }

    }

    public static void loadAlertCategories(final ServiceUtils.CompletionHandlerWithError completionHandler) {
        final Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();

        if (jurisdiction == null) {
            if (completionHandler != null)
                completionHandler.call(false, null);
        } else {
            String url = Open010Service.getAlertCategoriesURL(jurisdiction.getJurisdiction_id());
            // The format option is appended with an ampersand, which relies on the URL from
            // getAlertCategoriesURL already having a query string.
            url += "&format=hierarchy";

            ServiceUtils.performConnection(url, null, true, "GET", new ServiceUtils.ConnectionCompletionHandler() {
                @Override
                public void call(Object response, HttpURLConnection connection, Exception exception) {
                    try {
                        String strResponse = (String) response;
                        GsonBuilder gBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Gson gson = gBuilder.create();

                        GsonAlertCategory gsonAlertCategories = null;

                        if (connection.getResponseCode() == 200 && !strResponse.isEmpty()) {
                            // With the hierarchy format the body is a single GsonAlertCategory
                            // object rather than an array, and it is stored for the jurisdiction.
                            gsonAlertCategories = gson.fromJson(strResponse, GsonAlertCategory.class);
                            AlertCategory.loadBulkData(gsonAlertCategories, jurisdiction);
                        } else if(connection.getResponseCode() >= 501) {
                            GsonOpen010Error gsonOpen010Error = gson.fromJson(strResponse, new TypeToken<GsonOpen010Error>() {
                            }.getType());
                            gsonOpen010Error.code = Integer.parseInt(gsonOpen010Error.error);
                        }

                        if (completionHandler != null)
                            completionHandler.call(gsonAlertCategories != null, null);

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (completionHandler != null)
                            completionHandler.call(false, null);
                    }
                }
            });
        }
    }

    // Notifications

    public static void removeUpdateRequestNotification(final Context ctx, int id) {
        // Cancels with the same base-plus-id scheme used when posting; pass the hashCode of the id
        // string that created the notification.
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_REQUEST + id);
    }

    public static void removeNoticeNotification(final Context ctx, int id) {
        // Notice notifications are cancelled at the notice base, so an id of 1662 cancels 301662.
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_NOTICE + id);
    }

    public static void removeAlertNotification(final Context ctx, int id) {

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Alert notifications are cancelled at the alert base plus the given id; the hashCode of
        // "7", which is 55, cancels 800055.
        mNotificationManager.cancel(NOTIFICATION_ALERT + id);

    }

    /**
     * Builds a notification for a request update from the extras, where msg is the text and id is
     * the service request id. Nothing is posted when id is missing.
     */
    public static void createRequestNotification(Context ctx, Bundle extras) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        String msg = extras.getString("msg");

        // A missing msg falls back to a default string resource.
        if (msg == null)
            msg = ctx.getString(R.string.default_notification_request_msg);

        String service_request_id = extras.getString("id");

        if (service_request_id != null) {
            // RequestViewActivity receives the request id and a notification flag set to true.
            Bundle bundle = new Bundle();
            bundle.putString("service_request_id", service_request_id);
            bundle.putBoolean("notification", true);

            Intent notification_intent = new Intent(ctx, RequestViewActivity.class);
            notification_intent.putExtras(bundle);

            // The notification's id is the request code, so each request's notification keeps its
            // own extras.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_REQUEST + service_request_id.hashCode(), notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Auto-cancel removes the notification when it is tapped, the big-text style shows the
            // whole message when expanded, and the default notification sound plays.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.notification).setAutoCancel(true).setContentTitle(ctx.getString(R.string.notification_requests)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setSound(soundUri);

            mBuilder.setContentIntent(contentIntent);

            // For id "42" this is 100000 + 1662 = 101662. A later update for the same request
            // replaces the earlier notification, because the id matches.
            int id = NOTIFICATION_REQUEST + service_request_id.hashCode();
            mNotificationManager.notify(id, mBuilder.build());
        }
    }

    /**
     * Posts a news notice that opens MainActivity; nothing is posted when id is missing.
     */
    public static void createNoticeNotification(Context ctx, Bundle extras) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        String msg = extras.getString("msg");

        // A missing msg falls back to the default news text.
        if (msg == null)
            msg = ctx.getString(R.string.default_notification_news_msg);

        String notice_id = extras.getString("id");

        Intent notification_intent = new Intent(ctx, MainActivity.class);

        if (notice_id != null) {

            // The request code 0 is shared and the intent carries no extras, so every notice
            // notification opens MainActivity the same way; only the notification ids differ.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.notification).setAutoCancel(true).setContentTitle(ctx.getString(R.string.notification_news)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setSound(soundUri);

            mBuilder.setContentIntent(contentIntent);

            // For id "42" the notification id is 300000 + 1662 = 301662, so a repeat notice with
            // the same id replaces the earlier one.
            int id = NOTIFICATION_NOTICE + notice_id.hashCode();

            mNotificationManager.notify(id, mBuilder.build());

        }

    }

    /**
     * Reports whether the top task belongs to another package. It reads only the single most
     * recent running task and returns true when that task's top activity is outside this app. It
     * returns false when the top activity is in this app or the list is empty.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the alert list before posting, so the notification appears only after a successful
     * reload. If loading fails or alerts are off, nothing is posted.
     */
    public static void createAlertNotification(final Context ctx, final Bundle extras) {

        loadAlerts(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error gsonOpen010Error) {

                if (success) {

                    NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent notification_intent = new Intent(ctx, AlertViewNotificationActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that may not
                    // be an activity.
                    notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    String msg = extras.getString("msg");
                    String alert_code = extras.getString("id");

                    if (msg == null)
                        msg = ctx.getString(R.string.default_notification_alert_msg);

                    // The extras end up holding the alert code under both the namespaced key and
                    // the plain alert_code key, plus go_to_alerts set to true. The second
                    // putExtras merges the later keys into the intent.
                    Bundle bundle = new Bundle();
                    bundle.putString("com.zenvemex.iyc.alert_code", alert_code);
                    notification_intent.putExtras(bundle);

                    bundle.putString("alert_code", alert_code);
                    bundle.putBoolean("go_to_alerts", true);
                    notification_intent.putExtras(bundle);

                    // Without an alert code no notification is posted, even though the alerts were
                    // reloaded.
                    if (alert_code != null) {

                        // The current time, cut to an int, serves as the request code, so postings
                        // made at different times use different request codes and later alerts do
                        // not overwrite the extras of earlier ones.
                        PendingIntent contentIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.notification).setAutoCancel(true).setContentTitle(ctx.getString(R.string.notification_alert)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setSound(soundUri);

                        mBuilder.setContentIntent(contentIntent);

                        // For alert code "7" the id is 800000 + 55 = 800055.
                        int id = NOTIFICATION_ALERT + alert_code.hashCode();

                        mNotificationManager.notify(id, mBuilder.build());

                    }

                }

            }
        });

    }

    /**
     * Posts a comment notification only for a request found after a reload. It first reloads the
     * own-requests list and looks the id up; when that lookup finds nothing, it reloads the
     * following list and looks again. A failed reload at either stage, or an id found in neither,
     * posts nothing.
     */
    public static void createRequestCommentNotification(final Context context, final Bundle extras) {
        final String msg = extras.getString("msg");
        final String serviceRequestId = extras.getString("id");

        loadMyRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error gsonOpen010Error) {
                if (success) {
                    // Looked up by id only after the reload has finished storing its list.
                    Request request = Request.getRequestWithId(serviceRequestId);

                    if (request != null) {
                        createRequestCommentNotificationWithId(serviceRequestId, msg, context);
                    } else {
                        // Reached only when the own-requests reload succeeded but the id was not
                        // found.
                        loadFollowingRequests(new ServiceUtils.CompletionHandlerWithError() {
                            @Override
                            public void call(boolean success, GsonOpen010Error gsonOpen010Error) {
                                if (success) {
                                    Request request = Request.getRequestWithId(serviceRequestId);

                                    if (request != null)
                                        createRequestCommentNotificationWithId(serviceRequestId, msg, context);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds and posts the comment notification. The bundle passes the request id together with
     * show_comment and notification flags set to true.
     */
    private static void createRequestCommentNotificationWithId(String serviceRequestId, String msg, Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle bundle = new Bundle();
        bundle.putString("service_request_id", serviceRequestId);
        bundle.putBoolean("show_comment", true);
        bundle.putBoolean("notification", true);

        // A missing id posts nothing.
        if (serviceRequestId != null) {
            if (msg == null) {
                // The default text is a format string filled in with the service request id.
                msg = context.getString(R.string.default_notification_request_comment_msg, serviceRequestId);
            }

            Intent notification_intent = new Intent(context, RequestViewActivity.class);
            notification_intent.putExtras(bundle);

            // As for request notifications, the notification's id is the request code.
            PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_COMMENT + serviceRequestId.hashCode(), notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification).setAutoCancel(true).setContentTitle(context.getString(R.string.notification_comment)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setSound(soundUri);

            mBuilder.setContentIntent(contentIntent);

            // For request "42" this is 200000 + 1662 = 201662.
            int id = NOTIFICATION_REQUEST_COMMENT + serviceRequestId.hashCode();

            mNotificationManager.notify(id, mBuilder.build());
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, read through the application's content resolver.
     */
    private static String getDeviceID() {
        return Settings.Secure.getString(ApplicationController.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
