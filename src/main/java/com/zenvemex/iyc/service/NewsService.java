/*
 * Refreshes RSS news feeds on background AsyncTasks and stores the parsed entries. The two batch
 * methods walk the news sources of either the current jurisdiction's subscribed categories or a
 * single category. Each source goes to awaitNewsSource, which starts updateNewsSource and blocks
 * until it finishes, so sources are fetched one after another. updateNewsSource sends an HTTP GET
 * to the source URL and hands the response stream to parseNewsSource. The parser builds NewsEntry
 * objects from item elements, bulk-loads them under the source id and marks the source reloaded.
 * Completion handlers run on the main thread through onPostExecute or onCancelled.
 */
package com.zenvemex.iyc.service;

import android.os.AsyncTask;
import android.util.Xml;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsService {



    //todo - this should be done in a single thread pool as this makes a ton of async tasks
    static public void updateNewsCategoriesForCurrentJurisdiction(final boolean checkLastUpdate, final ServiceUtils.CompletionHandlerWithError completionHandler){
        // This outer task runs on the shared thread pool because each fetch it waits on is started
        // with execute() on the serial executor. If this task sat on that same serial queue,
        // blocking on get() would wait forever.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // A current jurisdiction must be set before this is called, because its result is
                // used without a null check.
                Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
                List<NewsCategory> newsCategories = currentJurisdiction.getSubscribedNewsCategory();
                for(NewsCategory newsCategory:newsCategories){
                    for(NewsSource newsSource : newsCategory.getNewsSources()){
                        // With checkLastUpdate set, a source is refetched only when more than 30
                        // minutes have passed since its last reload; without it every subscribed
                        // source is refetched.
                        // Each fetch is awaited, so the handler runs once the entries are stored.
                        if(!checkLastUpdate || Utils.minutesSinceDate(newsSource.getReloaded_at())>30)
                            if(!awaitNewsSource(newsSource))
                                return null;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                if(!isCancelled() && completionHandler !=null){
                    // This fires once every fetch has finished, but a fetch that failed still
                    // counts, so true says nothing about whether any source loaded.
                    completionHandler.call(true, null);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // When the task is cancelled, AsyncTask calls this instead of onPostExecute, so
                // the handler is called exactly once either way.
                if(completionHandler !=null){
                    completionHandler.call(false, null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //todo - this should be done in a single thread pool as this makes a ton of async tasks
    static public AsyncTask<Void, Void, Void> updateNewsCategory(final NewsCategory newsCategory, final ServiceUtils.CompletionHandler completionHandler){
        // The running task is returned so a caller can cancel it or wait on it. It uses the thread
        // pool for the same reason as the jurisdiction-wide update.
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // A fetch or parse error still ends its task normally. Only a wait that throws
                // ends this loop early and skips the remaining sources.
                for(NewsSource newsSource : newsCategory.getNewsSources()){
                    // Each fetch is awaited, so the handler runs once the entries are stored.
                    if(!awaitNewsSource(newsSource))
                        return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                if(!isCancelled() && completionHandler !=null){
                    completionHandler.call(true);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if(completionHandler !=null){
                    completionHandler.call(false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches one source and waits until its entries are stored. False when the wait broke off.
     */
    private static boolean awaitNewsSource(NewsSource newsSource) {
        try {
            // The handler does nothing and exists only because updateNewsSource requires one. The
            // result is observed by blocking on get().
            NewsService.updateNewsSource(newsSource, new ServiceUtils.CompletionHandler() {
                @Override
                public void call(boolean success) {

                }
            }).get();
            return true;
        } catch (Exception e) {
            // Reached on interruption of the waiting thread or cancellation of the fetch task.
            // Network and parse errors are caught inside the task and never arrive here.
            return false;
        }
    }

    /**
     * execute() queues the task on AsyncTask's serial executor, so fetches started from here run
     * one at a time, behind any other task started that way.
     */
    static public AsyncTask<Void, Void, Void> updateNewsSource(final NewsSource newsSource,  final ServiceUtils.CompletionHandler completionHandler) {
        // starts a new thread that makes a network call

        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                InputStream stream = null;
                try {
                    final URL url = new URL(newsSource.getUrl());

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The read times out after 10 seconds without data and the connect after 15
                    // seconds. Either timeout throws into the catch below.
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
                    conn.setDoInput(true);
                    conn.connect();
                    int response = conn.getResponseCode();

                    // Any 4xx code aborts before the body is read. Other codes go on to
                    // getInputStream.
                    if(response >= 400 && response <= 499) {
                        throw new Exception("Bad authentication status: " + response);
                    }

                    stream = conn.getInputStream();
                    parseNewsSource(stream, newsSource);
                    return null;
                } catch (Exception e) {

                    // The error is only printed and the task ends normally. onPostExecute
                    // therefore reports true for a failed fetch, and the source's reload time
                    // stays unchanged.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                if(!isCancelled() && completionHandler !=null){
                  completionHandler.call(true);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if(completionHandler !=null){
                    completionHandler.call(false);
                }
            }
        }.execute();
    }

    /**
     * Walks the pull-parser events once. It keeps a single current entry: an item start tag
     * replaces it, and an item end tag appends it to the list.
     */
    private static void parseNewsSource(InputStream in, NewsSource newsSource){
        try {
            List<NewsEntry> newsEntryList = null;
            NewsEntry newsEntry = null;
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names keep their prefix, which is what lets
            // the dc:creator case below match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(in,  "UTF-8");

            int eventType = parser.getEventType();


            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        newsEntryList = new ArrayList<NewsEntry>();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("item")){
                            newsEntry = new NewsEntry();
                            break;
                        }
                        // Tags seen before the first item, such as the channel's own title and
                        // link, are skipped here so they never become entry fields.
                        if (newsEntry == null) break;

                        switch(name){
                            case "title":
                                newsEntry.setTitle(parser.nextText());
                                break;
                            case "description":
                                newsEntry.setDescription(parser.nextText());
                                // An enclosure image takes priority. The description is searched
                                // only when no image is set yet, while enclosure always
                                // overwrites. With description first and enclosure second, the
                                // enclosure URL is stored. With the order reversed, it is kept as
                                // well.
                                if(newsEntry.getImage() == null){
                                    String imageUrl = NewsEntry.getImageUrlFromContent(newsEntry.getDescription());
                                    if(imageUrl != null){
                                        newsEntry.setImage(imageUrl);
                                    }
                                }
                                break;
                            case "link":
                                newsEntry.setUrl(parser.nextText());
                                break;
                            case "dc:creator":
                            case "author":
                                newsEntry.setAuthor(parser.nextText());
                                break;
                            case "enclosure":
                                newsEntry.setImage(parser.getAttributeValue(null, "url"));
                                break;
                            case "pubDate":
                                String dateString = parser.nextText();
                                // The pattern expects day name, day, month name, year, time and
                                // zone. The English locale keeps those names parsing on devices
                                // set to other languages.
                                DateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                                try {
                                    Date date = sdf.parse(dateString);
                                    newsEntry.setDate(date);
                                } catch (ParseException e) {
                                    // An unparseable date leaves the entry's date unset, but the
                                    // entry is still kept.
                                    e.printStackTrace();
                                }
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        //If the tag event have ended add the temp newsEntry to the newsEntries list.
                        if (parser.getName().equals("item") && newsEntry != null && newsEntryList != null) {
                            newsEntryList.add(newsEntry);
                        }
                        break;
                }
                //Advance to next parsing event.
                eventType = parser.next();
            }

            //After the eventTypes we can make a cleanup and update our lists.
            if (newsEntryList != null && newsEntryList.size() > 0) {
                // A feed with no items loads nothing and does not set the reload time. With
                // checkLastUpdate, such a source is fetched again on every update.
                NewsEntry.loadBulkData(newsEntryList, newsSource.getSource_id());
                if(newsEntryList.size()>0)
                    newsSource.setReloaded_at();
            }
            in.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // Malformed XML stops parsing, and the entries read so far are dropped because the
            // bulk load is never reached.
            System.out.println("Exception parser newsSource " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("IOException parser newsSource " + e.getMessage());
        }
    }
}
