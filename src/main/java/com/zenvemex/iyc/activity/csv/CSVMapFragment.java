/*
 * Draws the rows of a CSV as markers on a map, over a filled polygon of the current jurisdiction's
 * perimeter, and shows a detail panel for a tapped marker. onCreateView inflates the layout, turns
 * the perimeter into polygonLatLngs, finds the map fragment and registers its listeners. Nothing
 * is drawn until the map's loaded callback sets mapLoaded and calls updateViews. Marker taps and
 * map taps both go through showMarker, which fades the panel out or fills it through
 * Utils.renderCSV, finding the row by the marker title. The polygon field links updateViews, which
 * adds it, to the camera listener, which hides it when zoomed in.
 */
package com.zenvemex.iyc.activity.csv;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.csv.CSV;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CSVMapFragment extends Fragment {

    private Animation fadeOutAnimation;
    
    private RelativeLayout 	background;
    private ViewGroup	view;
    private GoogleMap 	map;
    private List<LatLng>	polygonLatLngs;

    private TextView 	txtTitle;
    private TextView 	txtAddress;
    private CSV 		csv;
    /**
     * Set only in the map loaded callback; updateViews does nothing until then.
     */
    private boolean 	mapLoaded;
    
    private Polygon 	polygon;
    
	/**
	 * setRetainInstance keeps this instance, and with it the csv field and the built view, when
	 * the activity is recreated.
	 */
	public static CSVMapFragment newInstance(CSV csv){

		CSVMapFragment fragment 	= new CSVMapFragment();
		
		fragment.setRetainInstance(true);
		
		fragment.csv 		= csv;
		
		return fragment;
	}
	
    private void updateViews(CSV csv, boolean animateCamera) {

    	// Returns early until the map has been found and has loaded, so earlier calls draw
    	// nothing.
    	if(csv == null || !mapLoaded || map == null){
    		return;
    	}
    	
        // clear removes every marker and the polygon, so both are added again below on each call.
        map.clear();

	    try {
	        // If building or adding the polygon throws, the exception is dropped and polygon keeps
	        // its earlier value; markers are still drawn.
	        PolygonOptions polygonOptions   = new PolygonOptions().addAll(polygonLatLngs).strokeColor(Color.TRANSPARENT).fillColor(ApplicationController.getApplication().getMapOverlayColor());

	        polygon = map.addPolygon(polygonOptions);
	    } catch (Exception e) {
	    }

        
        if (csv.csvs.size()!=0){
        	
        	LatLngBounds.Builder builder = new LatLngBounds.Builder();
        	boolean hasPoint = false;
        	
		    for (CSVRow  site : csv.csvs) {
		        // Rows with no latitude get no marker and do not widen the bounds.
		        if(site == null || site.getLatitude() == null){
		        	continue;
		        }
		        
		        // builder collects every marker position so that the camera can frame them all.
		        builder.include(new LatLng(site.getLatitude(), site.getLongitude()));
		        hasPoint = true;
		        map.addMarker(new MarkerOptions().position(new LatLng(site.getLatitude(), site.getLongitude())).title(site.getName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.google_marker)));
		    }
		    
		    // Bounds need at least one point: rows that all lack one leave the camera where it is.
		    if(animateCamera && hasPoint){
		    	// 80 is the padding in pixels kept between the bounds and the map edges.
		    	map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80));
		    }
        }else{
        	// With no rows the camera centres on the current jurisdiction instead, keeping its
        	// zoom.
        	if(animateCamera){
        		map.moveCamera(CameraUpdateFactory.newLatLng(ApplicationController.getCurrentJurisdiction().getCenterLatLng()));
        	}
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Loaded once and reused by every showMarker call, which replaces its listener each time.
        fadeOutAnimation 		= AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
        // detach a previously created view from its old parent
        if (view != null) {
            // The retained fragment may still hold the view from an earlier creation, so that view
            // is taken off its old parent before a new one is inflated.
            ViewGroup parent = (ViewGroup)view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        // Inflate the layout for this fragment
        	try {
        		// If inflation throws InflateException, view keeps its earlier value and the
        		// lookups below use it.
        		view 		= (ViewGroup) inflater.inflate(R.layout.fragment_csv_map, container, false);
        	} catch (InflateException e) {}
				
		background	= (RelativeLayout) view.findViewById(R.id.included);
		txtTitle	= (TextView) background.findViewById(R.id.textView_title);
		txtAddress	= (TextView) background.findViewById(R.id.textView_address);

		// The detail panel stays hidden until showMarker hands it to Utils.renderCSV.
		background.setVisibility(View.GONE);
		
		background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(getActivity().getResources()));
		 
        try {
        	LatLngBounds.Builder builder = new LatLngBounds.Builder();

        	List<Coordinate> coords = ApplicationController.getCurrentJurisdiction().getGeo_perimeter();
        	// The perimeter is copied into a new list before it is walked.
        	coords = new ArrayList<Coordinate>(coords);
        	
        	polygonLatLngs = new ArrayList<LatLng>();
        	for (Coordinate coordinate : coords) {
        		// Each coordinate has its own try, so one that throws is skipped and the rest
        		// still form the polygon; the outer try covers failures in reading the perimeter
        		// itself.
        		try {
        			builder.include(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
            		
					polygonLatLngs.add(coordinate.getLatLng());
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
        // From Honeycomb on, the map fragment is looked up in the activity's platform fragment
        // manager, and below that in the support one, both by the same id. If neither finds it,
        // map stays null and no listeners are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	
            MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.mapCVSFragment);
            if(mapFragment != null) {
                map = mapFragment.getMap();
            }
        } else {

            SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapCVSFragment);
            if(mapFragment != null) {
                map = mapFragment.getMap();
            }
        }
        
        if(map != null){
        	
        	final UiSettings settings = map.getUiSettings();
        	
            // The my-location layer is turned on only when the permission check passes; the button
            // setting below is applied either way.
            if (Utils.isLocationPermissionEnabled(getActivity())) {
                map.setMyLocationEnabled(true);
            }
        	
    		settings.setAllGesturesEnabled(true);
    		settings.setMyLocationButtonEnabled(true);

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					mapLoaded = true;
	    	    	// Passing true lets updateViews move the camera to the markers on this first
	    	    	// draw.
	    	    	updateViews(csv, true);
				}
			});
	    	    
	    	    
	    		    	
	    	    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					
					@Override
					public boolean onMarkerClick(Marker marker) {
						
						// The panel is filled for the row whose name equals the marker title.
						showMarker(marker.getTitle());
						
					       map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

						// Returning true consumes the tap, so the map's default marker handling is
						// skipped and the camera move above centres the marker instead.
						return true;
					}
				});
	    	    
	    	    
	    	    //Esconde poligono quando o zoom for proximo
	    	    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
	    	        @Override
	    	        public void onCameraChange(CameraPosition cp) {
	    	        	
	    	        	if(polygon == null){
	    	        		return;
	    	        	}
	    	        	
	    	        	// Example: at zoom 15 the polygon shows and at zoom 16 it is hidden, so
	    	        	// the shading drops away when viewed close in.
	    	        	if(cp.zoom <= 15){
	    	                polygon.setVisible(true);
	    	            }else{
	    	                polygon.setVisible(false);
	    	            }
	    	        }
	    	    });
	    	    
	    	    //Quando clicar no mapa
	    	    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

					@Override
					public void onMapClick(LatLng point) {

						// A null title only hides a visible panel.
						showMarker(null);
					}
				});

        }
   
        return view;
	}

	/**
	 * The first match wins, and null gives null.
	 */
	private CSVRow getCSVRowByName(String name){

		if(name == null){
			return null;
		}
		
		for (CSVRow row : csv.csvs) {
			if(row.getName().equals(name)){
				
				return row;
			}
		}
		
		return null;
	}

	
	private void showMarker(final String title) {
		
    	// A showing panel fades out and is hidden; for a new title, the row is rendered only when
    	// the fade ends.
    	if(background.getVisibility() != View.GONE){
    		if(title != null){
    			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
        			
        			@Override
        			public void onAnimationStart(Animation animation) {
        				
        			}
        			
        			@Override
        			public void onAnimationRepeat(Animation animation) {
        				
        			}
        			
        			@Override
        			public void onAnimationEnd(Animation animation) {
        				
        				Utils.renderCSV(getCSVRowByName(title), background, getActivity(), txtTitle, txtAddress);
        			}
        		});
    		}else{
    			// Clears a listener left by an earlier marker tap, so that a map tap does not
    			// render that row again when this fade ends.
    			fadeOutAnimation.setAnimationListener(null);
    		}
    		
	    	background.startAnimation(fadeOutAnimation);
	    	background.setVisibility(View.GONE);
    	}else if(title != null){
    		// With the panel hidden, a marker tap renders the row at once.
    		Utils.renderCSV(getCSVRowByName(title), background, getActivity(), txtTitle, txtAddress);
    	}		
	}
}
