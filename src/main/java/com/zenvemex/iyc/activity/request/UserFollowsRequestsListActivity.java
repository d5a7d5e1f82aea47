/*
 * Lists the requests the user follows, filtered through a FilterStatusAndServices predicate.
 * onPostCreate reads the local list, sets the title and view, then either asks the server for the
 * following requests, when ApplicationController says they should update, or shows the
 * no-following dialog if the local list is empty. The server callback reads the local list again,
 * refreshes the view, shows that dialog when nothing is left, and passes errors from code 501 up
 * to the global handler. onResume reloads from the local store only when the filter reports a
 * change.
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

public class UserFollowsRequestsListActivity extends RequestAbstractListActivity {

    /**
     * True from onPostCreate, which comes just before onResume, until onPause, and again from each
     * onResume, so a late server callback does not open the dialog while the screen is paused.
     */
    private boolean activityRunning = false;

    @Override
    public void initFilter() {
        filter = new FilterStatusAndServices(true);
    }

    @Override
    public void reloadRequests() {
        // A reload always goes to the server, and the list is read again in its callback.
        loadFollowingRequestsService();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        activityRunning = true;
        requests = Request.getFollowingRequests(filter.getPredicate());
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_follow_list));
        initView();
        // When the server is asked, the empty-list dialog waits for its callback instead of
        // showing now.
        if (ApplicationController.getShouldUpdateFollowingRequests())
            loadFollowingRequestsService();
        else if (requests == null || requests.size() == 0)
            nofollowRequestMessage();

    }

    private void loadFollowingRequestsService() {
        JurisdictionService.loadFollowingRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                // Read again after success and failure alike, so the list shows what the local
                // store holds after the call.
                requests = Request.getFollowingRequests(filter.getPredicate());
                updateData();

                if (requests == null || requests.size() == 0) {
                    nofollowRequestMessage();
                }

                if (error != null && error.code >= 501)
                    ServicesErrorHandler.globalErrorHandler(error, UserFollowsRequestsListActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityRunning = true;
        // Without a filter change, the list kept since the last read stays shown.
        if (filter.didChange()) {
            requests = Request.getFollowingRequests(filter.getPredicate());
            updateData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityRunning = false;
    }

    @Override
    public boolean showPerimeter() {
        return false;
    }

    private void nofollowRequestMessage() {

        // The dialog is built on every call but shown only while the screen runs.
        AlertDialog dialog = Utils.noFollowingRequests(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first button finishes this screen and starts RequestListActivity from it;
                // the second button only finishes.
                Intent requestListActivityIntent = new Intent(UserFollowsRequestsListActivity.this, RequestListActivity.class);
                finish();
                startActivityForResult(requestListActivityIntent, 2057);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        if (activityRunning)
            dialog.show();
    }

}
