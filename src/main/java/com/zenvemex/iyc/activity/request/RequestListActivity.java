/*
 * Concrete request list for the current jurisdiction. In onPostCreate it loads requests from the
 * local store using the shared filter's predicate and builds the tabs. If the app flags that
 * requests should be refreshed, it fetches from the server, queries the store again and refreshes.
 * An empty result leads to a dialog whose button opens the new-request screen and closes this one.
 * onResume queries again whenever the filter reports a change, and errors with code 501 or above
 * go to the global error handler.
 */
package com.zenvemex.iyc.activity.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.Utils;

public class RequestListActivity extends RequestAbstractListActivity {

    /**
     * True between onResume and onPause; the asynchronous load checks it before showing its
     * dialog.
     */
    private boolean activityRunning = false;

    @Override
    public void reloadRequests() {
        JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                // Only codes of 501 and above are reported; success and lower error codes both
                // reload from the local store, so a 404, for example, still shows the stored data.
                if (error!=null && error.code>=501) {
                    ServicesErrorHandler.globalErrorHandler(error, RequestListActivity.this);
                }
                else{
                    requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
                    RequestListActivity.this.updateData();
                }
            }
        });
    }

    @Override
    public void initFilter (){
        // Builds the filter with false, where the base class uses true.
        filter = new FilterStatusAndServices(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Queries the local store first so the tabs show stored data before any network result
        // arrives.
        requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_list));
        initView();
        if (ApplicationController.getShouldUpdateRequests()) {
            JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error error) {
                    // Reloads and refreshes before checking the error, so stored data is displayed
                    // even when the fetch failed.
                    requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
                    RequestListActivity.this.updateData();
                    if (error!=null && error.code>=501) {
                        ServicesErrorHandler.globalErrorHandler(error, RequestListActivity.this);
                    } else if (requests == null || requests.size() == 0) {
                        AlertDialog alertDialog = Utils.toast(RequestListActivity.this, getString(R.string.requests_full_list_requests_empty), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming opens the new-request screen and closes this list.
                                startActivity(new Intent(RequestListActivity.this, NewRequestActivity.class));
                                RequestListActivity.this.finish();
                            }
                        });
                        // Only show the dialog while the activity is in the foreground
                        if (activityRunning){
                            try{
                                alertDialog.show();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

        } else if (requests == null || requests.size() == 0) {
            // Without a fetch, this runs during creation, so the dialog is shown directly without
            // the foreground check.
            Utils.toast(this, getString(R.string.requests_full_list_requests_empty), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(RequestListActivity.this, NewRequestActivity.class));
                    RequestListActivity.this.finish();
                }
            }).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityRunning = true;
        // Runs on every return to the screen, including after the filter editor, and only queries
        // again when the filter reports a change.
        if (filter.didChange()) {
            requests = Request.getRequestsForCurrentJurisdictionWithPredicate(RequestAbstractListActivity.filter.getPredicate());
            updateData();
        }
    }
}
