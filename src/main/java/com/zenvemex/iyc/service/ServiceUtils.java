/*
 * Sends HTTP requests to the app's server on a background AsyncTask and hands the result to a
 * ConnectionCompletionHandler on the main thread. Every performConnection overload fills in
 * defaults and ends in the list-of-media version. That version builds headers from the stored
 * access token and device settings, writes either a URL-encoded form body or a multipart body of
 * recompressed images, and reads the response text. The background step packs response, connection
 * and exception into a map that onPostExecute unpacks. A 401 starts user revalidation, and if that
 * succeeds the same request is sent again with the same arguments and handler.
 */
package com.zenvemex.iyc.service;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.webkit.URLUtil;

import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.RequestTemplateMedia;
import com.zenvemex.iyc.util.RequestTemplateMetadata;
import com.zenvemex.iyc.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class ServiceUtils {

    /**
     * Only POST and PUT write a request body; GET and any other method send headers only.
     */
    public static final String POST_METHOD = "POST";
    public static final String PUT_METHOD = "PUT";
    public static final String GET_METHOD = "GET";
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Plain request: no session header, no media and no template.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString,
                                                                                   final HashMap<String, String> parameters,
                                                                                   final String method,
                                                                                   final ConnectionCompletionHandler completionHandler) {

        return performConnection(urlString, parameters, false, method, completionHandler);
    }

    /**
     * Adds the session choice and passes an empty media list, so the body is URL-encoded form
     * data.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString,
                                                                                   final HashMap<String, String> parameters,
                                                                                   final boolean session,
                                                                                   final String method,
                                                                                   final ConnectionCompletionHandler completionHandler) {

        return performConnection(urlString, parameters, session, new ArrayList<RequestTemplateMedia>(), null, method, completionHandler);
    }

    /**
     * Form request whose body also carries the template's metadata after the parameters.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString,
                                                                                   final HashMap<String, String> parameters,
                                                                                   final boolean session,
                                                                                   final RequestTemplate requestTemplate,
                                                                                   final String method,
                                                                                   final ConnectionCompletionHandler completionHandler) {

        return performConnection(urlString, parameters, session, new ArrayList<RequestTemplateMedia>(), requestTemplate, method, completionHandler);
    }

    /**
     * Single media file with no template, routed through the wrapping overload below.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString,
                                                                                   final HashMap<String, String> parameters,
                                                                                   final boolean session,
                                                                                   final RequestTemplateMedia requestMedia,
                                                                                   final String method,
                                                                                   final ConnectionCompletionHandler completionHandler) {

        return performConnection(urlString, parameters, session, requestMedia, null, method, completionHandler);
    }

    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString,
                                                                                   final HashMap<String, String> parameters,
                                                                                   final boolean session,
                                                                                   final RequestTemplateMedia requestMedia,
                                                                                   final RequestTemplate requestTemplate,
                                                                                   final String method,
                                                                                   final ConnectionCompletionHandler completionHandler) {

        // Wrapping the one item in a one-element list makes the request multipart.
        List<RequestTemplateMedia> medias = new ArrayList<RequestTemplateMedia>();
        medias.add(requestMedia);
        return performConnection(urlString, parameters, session, medias, requestTemplate, method, completionHandler);
    }

    /**
     * Builds and starts the task and returns it so the caller can cancel it. An empty media list
     * means a form body and a non-empty one means a multipart body.
     */
    public static AsyncTask<Void, Void, HashMap<String, Object>> performConnection(final String urlString,
                                                                                   final HashMap<String, String> parameters,
                                                                                   final boolean session,
                                                                                   final List<RequestTemplateMedia> requestMedia,
                                                                                   final RequestTemplate requestTemplate,
                                                                                   final String method,
                                                                                   final ConnectionCompletionHandler completionHandler) {

        AsyncTask<Void, Void, HashMap<String, Object>> task = new AsyncTask<Void, Void, HashMap<String, Object>>() {

            @Override
            protected HashMap<String, Object> doInBackground(Void... params) {

                // These stay null unless set, and all three go into the result map even on
                // failure, so onPostExecute can tell how far the request got.
                String response = null;
                HttpURLConnection urlCon = null;
                Exception exception = null;

                try {

                    URL url = new URL(urlString);

                    if (url.getProtocol().toLowerCase().equals("https")) {
                        urlCon = (HttpsURLConnection) url.openConnection();
                    } else {
                        urlCon = (HttpURLConnection) url.openConnection();
                    }

                    // 30 * 1000 ms, so connecting and each read wait at most 30 seconds.
                    urlCon.setConnectTimeout(30 * 1000);
                    urlCon.setReadTimeout(30 * 1000);

                    try {
                        urlCon.setRequestMethod(method);

                        GsonApplication gsonApplication = ConfigurationService.loadServerPreferencesFromJson(ApplicationController.getApplication());

                        // Development servers get a debugger session cookie
                        if (gsonApplication.getName().equals("Debug Server One") || gsonApplication.getName().equals("Debug Server Two") || gsonApplication.getName().equals("Debug Server Three")) {
                            urlCon.setRequestProperty("Cookie", "XDEBUG_SESSION=XDEBUG_PHPSTORM");
                        }

                        // The common headers are set first, so the Content-Type lines below
                        // replace their JSON value.
                        for (Map.Entry<String, String> entry : getHeadersWithSession(session).entrySet()) {
                            urlCon.setRequestProperty(entry.getKey(), entry.getValue());
                        }

                        // setRequestProperty replaces the earlier application/json value; with
                        // media, the multipart type is set further down instead.
                        if (requestMedia.size() == 0) {
                            urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        }

                        // params is the varargs array from execute() with no arguments, an empty
                        // array rather than null, so this check passes for every call made here.
                        if (params != null) {
                            if (method.equals(POST_METHOD) || method.equals(PUT_METHOD)) {
                                urlCon.setDoOutput(true);
                                // A chunk length of 0 asks for the default chunk size, so the body
                                // streams without a length known up front.
                                urlCon.setChunkedStreamingMode(0);
                                if (requestMedia.size() == 0) {
                                    OutputStream out = new BufferedOutputStream(urlCon.getOutputStream());

                                    writeStream(out, parameters, requestTemplate);

                                    out.close();
                                } else {
                                    MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                                    for (int i = 0; i < requestMedia.size(); i++) {
                                        FileBody fileBody;

                                        // Comment uploads name each file part by its index, as in
                                        // medias_data[0] and medias_data[1]; every other endpoint
                                        // puts all files under the one name media.
                                        if (urlString.contains("comments")) {
                                            RequestTemplateMedia media = requestMedia.get(i);
                                            // getCompressedFile rewrites the media's path and
                                            // type, so it has to run before the FileBody reads
                                            // media.getType().
                                            File bfile = getCompressedFile(media);
                                            fileBody = new FileBody(bfile, media.getType());
                                            multipartContent.addPart("medias_data[" + i + "]", fileBody);
                                        } else {
                                            RequestTemplateMedia media = requestMedia.get(i);
                                            File bfile = getCompressedFile(media);
                                            fileBody = new FileBody(bfile, media.getType());
                                            multipartContent.addPart("media", fileBody);
                                        }

                                    }

                                    // Plain parameters follow the files as UTF-8 text parts, keys
                                    // unchanged.
                                    for (Map.Entry<String, String> entry : parameters.entrySet()) {
                                        multipartContent.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
                                    }

                                    if (requestTemplate != null) {
                                        List<RequestTemplateMetadata> metadata = requestTemplate.getMetadata();
                                        for (RequestTemplateMetadata requestTemplateMetadata : metadata) {
                                            // A multivalue entry repeats its encoded key once per
                                            // value, so two values give two parts with the same
                                            // name.
                                            if (requestTemplateMetadata.isMultivalue()) {
                                                String key = requestTemplateMetadata.getEncodedKey();
                                                for (String value : requestTemplateMetadata.getValues()) {
                                                    multipartContent.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
                                                }
                                            } else {
                                                multipartContent.addPart(requestTemplateMetadata.getEncodedKey(), new StringBody(requestTemplateMetadata.getValue(), Charset.forName("UTF-8")));
                                            }
                                        }
                                    }

                                    // The length comes from the assembled entity, so every part
                                    // must be added before this line.
                                    urlCon.addRequestProperty("Content-length", multipartContent.getContentLength() + "");
                                    // This header comes from the entity, so it carries the
                                    // multipart boundary that the body written below uses. It
                                    // replaces the JSON content type of the common headers.
                                    urlCon.setRequestProperty(multipartContent.getContentType().getName(), multipartContent.getContentType().getValue());

                                    // Headers cannot change once the output stream is opened, so
                                    // the body is written only after all of them are set.
                                    OutputStream os = new BufferedOutputStream(urlCon.getOutputStream());
                                    multipartContent.writeTo(os);
                                    os.close();
                                }
                            }
                        }

                        // Codes of 400 and above carry their body in the error stream, which keeps
                        // the server's error text available to the handler.
                        InputStream in = new BufferedInputStream((urlCon.getResponseCode() < 400) ? urlCon.getInputStream() : urlCon.getErrorStream());
                        response = readStream(in);
                    } catch (Exception e) {
                        exception = e;
                        e.printStackTrace();
                    } finally {
                        // disconnect runs on success and on failure; by then the response text has
                        // already been read into a string.
                        urlCon.disconnect();
                    }
                } catch (Exception e) {
                    exception = e;
                    e.printStackTrace();
                }

                // The keys response, connection and exception are the ones onPostExecute reads
                // back.
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("response", response);
                result.put("connection", urlCon);
                result.put("exception", exception);

                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> result) {
                super.onPostExecute(result);
                final Object response = result.get("response");
                final HttpURLConnection urlConnection = (HttpURLConnection) result.get("connection");
                final Exception exception = (Exception) result.get("exception");

                try {
                    if (urlConnection == null) {
                        // Without a connection (a URL that could not be parsed or opened) there is
                        // no code to read, so the failure goes straight to the handler.
                        if (completionHandler != null) {
                            completionHandler.call(null, null, exception);
                        }
                    } else if (urlConnection.getResponseCode() == 401) {
                        ConfigurationService.revalidateUser(new CompletionHandler() {

                            @Override
                            public void call(boolean success) {
                                if (success) {
                                    ServiceUtils.performConnection(urlString, parameters, session, requestMedia, requestTemplate, method, completionHandler);
                                } else {
                                    ApplicationUser.deleteData();
                                    if (!isCancelled()) {
                                        if (completionHandler != null) {
                                            completionHandler.call(response, urlConnection, exception);
                                        }
                                    }
                                }
                            }
                        });
                    } else if (urlConnection.getResponseCode() >= 400) {
                        // Error codes still reach the handler with their response text; the log
                        // only records the body.
                        Log.e("responce", String.valueOf(response));
                        try {
                            if (completionHandler != null) {
                                completionHandler.call(response, urlConnection, exception);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            completionHandler.call(null, null, null);

                        }
                    } else {

                        // Codes below 400 reach the handler unless the task was cancelled.
                        if (!isCancelled()) {
                            if (completionHandler != null) {
                                completionHandler.call(response, urlConnection, exception);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    completionHandler.call(null, null, null);
                }

            }

            // Cancelling the returned task reports (null, null, null) to the handler instead of a
            // response.
            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (completionHandler != null) {
                    completionHandler.call(null, null, null);
                }
            }
        };
        // execute() starts the task on AsyncTask's default executor, and the callbacks above then
        // run on the main thread.
        task.execute();
        return task;
    }

    /**
     * Lines are joined with no separator, so a body of a, newline, b comes back as ab. It uses the
     * platform default charset and closes the stream when done.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }
        rd.close();

        return sb.toString();
    }

    /**
     * Writes the form body as UTF-8: the encoded parameters and, if the template gives encoded
     * metadata, that string after an ampersand, so a=1 plus metadata b=2 gives a=1&b=2. Closing
     * the writer also closes out.
     */
    private static void writeStream(OutputStream out, HashMap<String, String> parameters, RequestTemplate requestTemplate) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

        String parametersString = getParametersString(parameters);

        if (requestTemplate != null) {
            String requestMetadata = requestTemplate.getRequestMetadataEncoded();
            if (requestMetadata != null) {
                parametersString += "&";
                parametersString += requestMetadata;
            }
        }
        writer.write(parametersString);
        writer.flush();

        writer.close();
    }

    /**
     * Decodes the image, re-encodes it as JPEG and returns the file to upload, updating the
     * media's path and type on the way.
     */
    private static File getCompressedFile(RequestTemplateMedia media) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 halves width and height, so a 4000x3000 image decodes to 2000x1500, a
        // quarter of the pixels.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(media.getMedia_url_for_send(), options);
        // For a web address the file decode above is replaced by a download, and the media's url
        // is reset from the downloaded bitmap.
        if (URLUtil.isValidUrl(media.getMedia_url_for_send())) {

            bitmap = Utils.getBitmapFromURL(media.getMedia_url_for_send());
            media.setMedia_url(Utils.getImageUri(bitmap, media.getMedia_url()));

        }
        // A bitmap without positive width and height is decoded from the file once more.
        if (!(bitmap.getWidth() > 0 && bitmap.getHeight() > 0)) {
            bitmap = BitmapFactory.decodeFile(media.getMedia_url_for_send(), options);
        }
        // The JPEG is written to whatever path getMedia_url_for_send returns after this suffix is
        // added.
        media.setMedia_url(media.getMedia_url() + "temp.jpg");
        FileOutputStream out = new FileOutputStream(media.getMedia_url_for_send());
        // Quality 50 out of 100; recycle frees the pixels, so the bitmap cannot be used after it.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        bitmap.recycle();
        ContentResolver cR = ApplicationController.getApplication().getContentResolver();
        // The type comes from the written path and is stored on media, where the caller reads it
        // for the FileBody.
        String type = cR.getType(Uri.parse(media.getMedia_url_for_send()));
        media.setType(type);
        return new File(media.getMedia_url_for_send());

    }

    /**
     * Joins entries with ampersands in HashMap iteration order, not insertion order, and
     * URL-encodes keys and values as UTF-8, so x y becomes x+y. The key REQUEST_METADATA_KEY is
     * treated apart: its value is appended as is, with no key and no encoding, so it must already
     * be an encoded fragment. An empty map gives an empty string.
     */
    private static String getParametersString(HashMap<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {

            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            if (parameter.getKey().equals("REQUEST_METADATA_KEY")) {
                result.append(parameter.getValue());
            } else {
                result.append(URLEncoder.encode(parameter.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }

        }
        return result.toString();
    }

    /**
     * ANDROID_ID from secure settings, sent as X-Device-ID.
     */
    private static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Authorization is added only when session is true and a token is stored; otherwise the
     * request goes out without it. Content-Type here is a default that performConnection replaces
     * for form and multipart bodies.
     */
    private static Map<String, String> getHeadersWithSession(boolean session) {
        Map<String, String> headers = new HashMap<String, String>();
        if (session) {
            String access_token = ApplicationUser.getAccessToken();
            if (access_token != null) {
                headers.put("Authorization", "Bearer " + access_token);
            }
        }

        headers.put("User-Agent", "android");
        headers.put("Content-Type", "application/json");
        headers.put("X-Device-ID", getDeviceID(ApplicationController.getApplication().getApplicationContext()));
        headers.put("X-API-VERSION", "3");
        headers.put("X-APP-VERSION", "3.0.148");
        headers.put("Accept-Language", ApplicationController.getCurrentGsonLanguage().getValue());
        return headers;
    }

    /**
     * Receives the response text as an Object, the connection for reading its code, and any
     * exception; all three are null after cancellation or when the code cannot be read.
     */
    public interface ConnectionCompletionHandler {
        public void call(Object rootObject, HttpURLConnection connection, Exception exception);
    }

    /**
     * ConfigurationService.revalidateUser reports through this whether the 401 retry may go ahead.
     */
    public interface CompletionHandler {
        public void call(boolean success);
    }

    public interface CompletionHandlerWithError {
        public void call(boolean success, GsonOpen010Error error);
    }
}
