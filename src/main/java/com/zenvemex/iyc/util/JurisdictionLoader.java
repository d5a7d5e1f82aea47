/*
 * Runs a chain of asynchronous loads for a jurisdiction. The chain fetches details, then services
 * when the requests module is on, then news categories and an RSS refresh when the news module is
 * on, then alert categories when the alerts module is on. Each step starts from the callback of
 * the one before, so the order is fixed and the handler is called once, at the end or at the
 * failure that stops the chain. Only failures of details and services are reported. News and alert
 * failures end as success.
 */
package com.zenvemex.iyc.util;

import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;

import java.util.Date;

public class JurisdictionLoader {

    public static void loadJurisdiction(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // Details load only when minutesSinceDate of reloaded_at is above zero. Otherwise the
        // handler gets success at once and services and categories are skipped as well.
        if (Utils.minutesSinceDate(jurisdiction.getReloaded_at()) > 0) {
            JurisdictionService.loadJurisdictionDetails(jurisdiction, new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error gsonOpen010Error) {
                    if (success) {
                        loadJurisdictionServices(jurisdiction, completionHandler);
                    } else {
                        // Only server errors with code 501 or more reach the handler. A 404, for
                        // example, or a failure with no error object, is reported as false with a
                        // null error.
                        if (gsonOpen010Error != null && gsonOpen010Error.code >= 501) {
                            if (completionHandler != null) {
                                completionHandler.call(false, gsonOpen010Error);
                            }
                        } else {
                            if (completionHandler != null) {
                                completionHandler.call(false, null);
                            }
                        }
                    }
                }
            });
        } else {
            if (completionHandler != null) {
                completionHandler.call(true, null);
            }
        }
    }

    //Private methods

    private static void loadJurisdictionServices(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // With the requests module off, services are skipped, but the chain still goes on only
        // when a handler was given.
        if (jurisdiction.getModule_requests()) {
            JurisdictionService.loadServices(jurisdiction, new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error gsonOpen010Error) {
                    // If services fail to load, or no handler was given, the chain stops here. A
                    // failure takes back the reload mark that the details set, so that a retry
                    // loads again, and is reported.
                    if (success && completionHandler != null) {
                        loadJurisdictionNewsCategories(jurisdiction, completionHandler);
                    } else if (!success) {
                        jurisdiction.setReloaded_at(new Date(0));
                        if (completionHandler != null) {
                            completionHandler.call(false, gsonOpen010Error);
                        }
                    }
                }
            });
        } else {
            // No later step is started without a handler, because nothing would receive the
            // result.
            if (completionHandler != null) {
                loadJurisdictionNewsCategories(jurisdiction, completionHandler);
            }
        }
    }

    private static void loadJurisdictionNewsCategories(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        // As with services, a jurisdiction without the news module goes straight on to alert
        // categories.
        if (jurisdiction.getModule_news()) {
            JurisdictionService.loadNewsCategories(new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean succes, GsonOpen010Error gsonOpen010Error) {
                    // A failed news category load is not reported. The chain still goes on to
                    // alert categories, after the RSS refresh when the categories loaded.
                    if (succes) {
                        // The RSS update result is ignored. Alert categories load whether it
                        // succeeds or not.
                        NewsService.updateNewsCategoriesForCurrentJurisdiction(true, new ServiceUtils.CompletionHandlerWithError() {
                            @Override
                            public void call(boolean success, GsonOpen010Error error) {
                                loadJurisdictionAlertCategories(jurisdiction, completionHandler);
                            }
                        });
                    } else {
                        loadJurisdictionAlertCategories(jurisdiction, completionHandler);
                    }
                }
            });
        } else {
            loadJurisdictionAlertCategories(jurisdiction, completionHandler);
        }
    }

    /**
     * jurisdiction is not final here because the callback below does not read it.
     */
    private static void loadJurisdictionAlertCategories(Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
        if (jurisdiction.getModule_alerts()) {
            // The outcome of the alert category load is ignored, and the handler is told success
            // either way.
            JurisdictionService.loadAlertCategories(new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean succes, GsonOpen010Error gsonOpen010Error) {
                    if (completionHandler != null) {
                        completionHandler.call(true, null);
                    }
                }
            });
        } else {
            if (completionHandler != null) {
                completionHandler.call(true, null);
            }
        }
    }
}
