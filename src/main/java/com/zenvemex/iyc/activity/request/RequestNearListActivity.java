/*
 * Lists the requests of the current jurisdiction near the device's location, filtered by the
 * shared filter, and falls back to all of the jurisdiction's requests when there is no fix or
 * nothing is near. onPostCreate checks GPS, shows the nearby list from the local database, and may
 * refresh it from JurisdictionService before reading the database again. Fields from
 * RequestAbstractListActivity (requests, filter, pager, issuesAdapter) hold the data, and
 * updateData pushes it to the view. The loadAll flag records the fallback so that onResume
 * recomputes the same kind of list when the filter changes. After a detour to the location
 * settings, onResume runs the whole setup again.
 */
package com.zenvemex.iyc.activity.request;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.Utils;
import com.zenvemex.iyc.util.location.GPSTracker;

public class RequestNearListActivity extends RequestAbstractListActivity {

    /**
     * The last fix in use. While it is null, getIssuesAdapter falls back to the base adapter.
     */
    private Location location;
    private GPSTracker tracker;
    /**
     * Set when the user is sent to the location settings, so that onResume reruns onPostCreate on
     * return.
     */
    private boolean need_recreate_view;

    /**
     * Once true, filter changes reload the full jurisdiction list instead of the nearby one; this
     * class never sets it back to false.
     */
    private boolean loadAll;

    @Override
    public void initFilter() {
        filter = new FilterStatusAndServices(false);
    }

    @Override
    public void reloadRequests() {
        // A reload always fetches all requests, not the nearby list, and does not set loadAll.
        loadAllRequestsService();
    }

    private void loadAllRequestsService() {
        // Load requests in background also
        JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
                updateData();

                // Example: an error with code 501 goes to the global handler. Code 500 with an
                // empty list instead shows the empty-list message, whose button opens
                // NewRequestActivity and closes this screen.
                if (error != null && error.code >= 501) {
                    ServicesErrorHandler.globalErrorHandler(error, RequestNearListActivity.this);
                } else if (requests == null || requests.size() == 0) {
                    Utils.toast(RequestNearListActivity.this,
                            getString(R.string.requests_full_list_requests_empty),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(RequestNearListActivity.this, NewRequestActivity.class));
                            finish();
                        }
                    }).show();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A new tracker is created each time, including when onResume reruns this method.
        tracker = new GPSTracker(this);

        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_near_list));

        // With no location source, the positive choice opens the settings and flags a rerun; the
        // negative choice closes the screen.
        if (!tracker.canGetLocation()) {
            Utils.selectableToast(this, getString(R.string.error_location_disabled), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(viewIntent);
                    need_recreate_view = true;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        } else {
            if (!isFinishing()) {
                location = tracker.getLocation();

                if (location != null) {
                    // The nearby list from local data is shown at once, before any service
                    // refresh.
                    requests = Request.getRequestsForCurrentJurisdictionNearLocation(location, filter.getPredicate());
                    initView();
                    pager.setCurrentItem(1);

                    // Only when the application marks requests as stale is the service called; the
                    // nearby list is then recomputed from the refreshed data.
                    if (ApplicationController.getShouldUpdateRequests()) {
                        JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError() {
                            @Override
                            public void call(boolean success, GsonOpen010Error error) {
                                if (location != null) {
                                    requests = Request.getRequestsForCurrentJurisdictionNearLocation(location, filter.getPredicate());
                                }

                                updateData();

                                // An empty nearby result after the refresh switches to the full
                                // list and tells the user nothing is near.
                                if (requests == null || requests.size() == 0) {
                                    loadAllRequests();
                                    showNoNearRequestToast();
                                }

                                if (error != null && error.code >= 501) {
                                    ServicesErrorHandler.globalErrorHandler(error, RequestNearListActivity.this);
                                }
                            }
                        });
                    } else if (requests == null || requests.size() == 0) {
                        loadAllRequests();
                        showNoNearRequestToast();
                    }
                } else {
                    // With no fix, the view is built and filled with the full list.
                    initView();
                    loadAllRequests();
                    showNoNearRequestToast();
                }
            }
        }
    }

    @Override
    public IssuesAdapter getIssuesAdapter() {
        if (location == null) {
            return super.getIssuesAdapter();
        } else {
            // The adapter is built once and cached, so a later change of location does not rebuild
            // it.
            if (issuesAdapter == null) {
                issuesAdapter = new IssuesAdapter(getSupportFragmentManager(), requests, true, location);
            }

            return issuesAdapter;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (need_recreate_view) {
            need_recreate_view = false;
            // The saved state is null here, so the whole setup runs again as if the screen were
            // new.
            onPostCreate(null);
        } else {
            if (filter.didChange()) {
                if (!loadAll) {
                    // A fresh fix is used when the tracker has one; otherwise the previous
                    // location is kept.
                    if (tracker.getLocation() != null){
                        location = tracker.getLocation();
                    }
                    if (location != null) {
                        requests = Request.getRequestsForCurrentJurisdictionNearLocation(location, filter.getPredicate());
                    }
                } else {
                    requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
                }
                updateData();
            }
        }
    }

    public void showNoNearRequestToast(){
        Toast.makeText(this, getResources().getString(R.string.no_near_requests), Toast.LENGTH_SHORT).show();
    }

    /**
     * The full local list is shown first. The service refresh then replaces it when its callback
     * runs.
     */
    private void loadAllRequests(){
        loadAll = true;
        requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
        updateData();
        loadAllRequestsService();
    }
}
