/*
 * Shows one location on a map, centred at zoom 17 with a marker titled by the passed address, and
 * returns to the caller when closed.
 */
package com.zenvemex.iyc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.util.Utils;

public class CustomMapActivity extends BaseFragmentActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_map);
		SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map_sr));
		GoogleMap googleMap = mapFragment.getMap();
		// The my-location dot is turned on only with location permission granted; the button that
		// recenters on it stays hidden either way.
		if(Utils.isLocationPermissionEnabled(this)){
			googleMap.setMyLocationEnabled(true);
		}
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		LatLng point = this.getIntent().getParcelableExtra("LatLng");
		
		String address = this.getIntent().getStringExtra("address");
		// A missing point, or one with latitude exactly 0, counts as no location, so the activity
		// finishes at once; onCreate still runs to the end and wires the close button.
		if(point != null &&  point.latitude != 0){
			CameraPosition camPosition = new CameraPosition.Builder()
			.target(point).zoom(17).build();

			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPosition));
			googleMap.addMarker(new MarkerOptions().position(point).title(address));
		}else{
			finishWithResult();
		}
		//on back press
		Button close = (Button)findViewById(R.id.calendarButton);
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Closing through this button reports RESULT_OK with a fade-out, while the back
				// key reports RESULT_CANCELED.
				finishWithResult();
				overridePendingTransition(0, android.R.anim.fade_out);
			}
		});
	}
	
	
	@Override
	public void onBackPressed(){
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, android.R.anim.fade_out);	
	}
	
	private void finishWithResult() {
		// The returned intent carries no extras, so callers can only tell an OK result from a
		// cancelled one.
		Intent returnIntent = new Intent();

		setResult(RESULT_OK, returnIntent);
		finish();
	}
	

	
}
