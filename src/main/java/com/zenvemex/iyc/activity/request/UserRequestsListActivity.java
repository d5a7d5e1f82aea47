/*
 * Shows the signed-in user's own requests. Rows are read from the local store through the filter's
 * predicate and refreshed from the server by JurisdictionService.loadMyRequests. onPostCreate
 * draws the local rows first and fetches only when ApplicationController says the list needs
 * updating. Each fetch callback re-reads the store and calls updateData. When the list ends up
 * empty, noUserRequest offers to start a new request, and activity_visible keeps that dialog from
 * showing after onStop.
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

public class UserRequestsListActivity extends RequestAbstractListActivity {


	/**
	 * Set true in onPostCreate and onResume and false in onStop; only noUserRequest reads it.
	 */
	private boolean activity_visible = false;
	
	@Override
	public void reloadRequests() {
		
		JurisdictionService.loadMyRequests(new ServiceUtils.CompletionHandlerWithError() {	

			public void call(boolean success, GsonOpen010Error error) {
				
				// The store is re-read whether or not the fetch succeeded, so a failed call still
				// shows the rows already saved.
				requests = Request.getMyRequests(filter.getPredicate());
				
				updateData();
				
				// Only error codes of 501 and above go to the global handler; lower codes produce
				// no message here.
				if(error!=null && error.code>=501){
					ServicesErrorHandler.globalErrorHandler(error, UserRequestsListActivity.this);
				}
			}

		});
	}
	
	public boolean showPerimeter(){
		return false;
	}
	
	public void initFilter() {
		filter = new FilterStatusAndServices(true);
	}
	
    protected void onPostCreate(Bundle savedInstanceState) {
    	
    	super.onPostCreate(savedInstanceState);
    	
    	activity_visible = true;
    	
    	requests = Request.getMyRequests(filter.getPredicate());
    	
    	Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_user_list));
    	
    	initView();
    	
    	if (ApplicationController.getShouldUpdateMyRequests()) {
    		JurisdictionService.loadMyRequests(new ServiceUtils.CompletionHandlerWithError() {	

				public void call(boolean success, GsonOpen010Error error) {
					
					requests = Request.getMyRequests(filter.getPredicate());
					
					updateData();
					
					// An empty list after the fetch prompts for a new request and returns before
					// the error check, so in that case a server error is not reported.
					if (requests == null || requests.size() == 0) {
						noUserRequest();
						return;
					}
					
					if(error!=null && error.code>=501){
						ServicesErrorHandler.globalErrorHandler(error, UserRequestsListActivity.this);
					}
				}
				
			});
    	}
    	//Si no tiene solicitudes, manda crear una
    	else if (requests == null || requests.size() == 0) {
    		noUserRequest();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	activity_visible = true;
    	
    	// The store is queried again only when the filter reports a change, not on every resume.
    	if(filter.didChange()){
			requests = Request.getMyRequests(filter.getPredicate());
			updateData();
		}
    }
    
    @Override
    public void onStop() {
    	activity_visible = false;
    	super.onStop();
    }
    
	private void noUserRequest() {
		
		// The first listener opens NewRequestActivity and closes this screen; the second listener
		// only closes it.
		AlertDialog dialog = Utils.noUserRequests(UserRequestsListActivity.this, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(UserRequestsListActivity.this, NewRequestActivity.class));
				finish();
			}
		}, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		if(activity_visible){
			// Any exception from show is swallowed, so the prompt is simply not shown.
			try{
				dialog.show();
			}catch(Exception e){}
		}
	}
}
