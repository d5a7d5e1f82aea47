/*
 * Shows the details of one CSVRow passed as a Parcelable extra under ROW: a fixed map preview with
 * its marker, then one inflated row per field. The name comes first as a plain string field,
 * followed by each optional metadata entry. addOptionals picks how each field is shown from its
 * type string.
 */
package com.zenvemex.iyc.activity.csv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.WebActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.model.csv.CSVRowMetadata;
import com.zenvemex.iyc.util.Utils;

public class CSVViewActivity extends BaseActionBarActivity
{
	public static final String 		ROW = "row";
	
	private GoogleMap map;
	
	private CSVRow 	csvRow;
	private LinearLayout layout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_csv_view);
		
		// Without a row the screen closes before any map or list work.
		csvRow	= getIntent().getParcelableExtra(ROW);
		
		if(csvRow == null){
			finish();
			return;
		}
		
		getSupportActionBar().setTitle(csvRow.getName());
		
		map 	= ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.small_map)).getMap();
		
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setCompassEnabled(true);
		// Gestures are off so the map stays a still preview, while the zoom controls remain
		// usable.
		map.getUiSettings().setAllGesturesEnabled(false);
		
		// A row without coordinates shows its fields and no map point.
		if (csvRow.getLatitude() != null && csvRow.getLongitude() != null) {
			map.addMarker(new MarkerOptions().position(new LatLng(csvRow.getLatitude(), csvRow.getLongitude()))
	        		.icon(BitmapDescriptorFactory.fromResource(R.drawable.google_marker)));
			
			// The camera goes straight to the row at zoom 17 with a 60 degree tilt.
			CameraPosition cameraPosition = new CameraPosition.Builder()
		     .target(new LatLng(csvRow.getLatitude(), csvRow.getLongitude())) 
		     .zoom(17)                   // Sets the zoom
		     .tilt(60)                   // Sets the tilt of the camera
		     .build();                   // Creates a CameraPosition from the builder

			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
		
		layout 	= (LinearLayout)findViewById(R.id.linearLayout_how);
		
		LayoutInflater inflater = getLayoutInflater();
		
		// The name is passed with type "string", which falls to the plain-text branch in
		// addOptionals.
		addOptionals(layout, inflater, getString(R.string.name), csvRow.name, null, "string");
		
		if(csvRow.optionals != null && csvRow.optionals.size() > 0){
			
			for (CSVRowMetadata row : csvRow.optionals) {
				addOptionals(layout, inflater, row.getKey(), row.getValue(), row.getIcon(), row.getType());
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean superCall 	= true;

		switch (item.getItemId()){

		case android.R.id.title:
			// Both the title and the home item set RESULT_OK before closing, for a caller that
			// started this screen for a result.
			setResult(RESULT_OK);
			finish();

			break;

		case android.R.id.home:
			setResult(RESULT_OK);
			finish();

			break;

		default:

			superCall 	= super.onOptionsItemSelected(item);

			break;
		}

		return superCall;
	}
	
	private void addOptionals(LinearLayout layout, LayoutInflater inflater, String title, String description, String icon, String type){
		View row = inflater.inflate(R.layout.row_css_row, layout, false);
		
		((TextView)row.findViewById(R.id.title)).setText(title);
		
		// type is compared without case. For boolean, "0", "false", "no" in any case and the empty
		// string show the No text; anything else, such as "1" or "yes", shows Yes.
		if(type.equalsIgnoreCase("boolean")){
			if(description.equals("0") || description.equalsIgnoreCase("false") || description.equals("") || description.equalsIgnoreCase("no")){
				((TextView)row.findViewById(R.id.description)).setText(getString(R.string.no));
			}else{
				((TextView)row.findViewById(R.id.description)).setText(R.string.yes);
			}
		}else if(type.equalsIgnoreCase("link")){
			
			// A link shows only its title, coloured and clickable, and its description serves as
			// the URL.
			row.findViewById(R.id.description).setVisibility(View.GONE);
			
			TextView textView = (TextView)row.findViewById(R.id.title);
			textView.setTextColor(getResources().getColor(R.color.blue));
			
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		            try{
		            	// WebActivity gets the description as url and the title as title. If
		            	// starting it throws, a short message is shown instead.
		            	Intent i = new Intent(CSVViewActivity.this, WebActivity.class);
		            	i.putExtra("url", description);
		            	i.putExtra("title", title);
		                
		            	startActivityForResult(i, 113);
		            }catch(Exception e){
		                Utils.toast(CSVViewActivity.this, getString(R.string.not_possible)).show();
		            }
			    }
			});
		}else{
			((TextView)row.findViewById(R.id.description)).setText(description);
		}
		
		// Rows are added in call order, so the name row is always first.
		layout.addView(row);
	}

}
