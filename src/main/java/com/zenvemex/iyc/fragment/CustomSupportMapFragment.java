/*
 * Map fragment that survives configuration changes and hands its GoogleMap to a registered
 * callback once the hosting activity is created.
 */
package com.zenvemex.iyc.fragment;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

public class CustomSupportMapFragment extends SupportMapFragment {

	private MapCallback callback;

	public static CustomSupportMapFragment newInstance() {
		CustomSupportMapFragment fragment = new CustomSupportMapFragment();
		fragment.setRetainInstance(true);
		return fragment;
	}

	public void setMapCallback(MapCallback callback) {
		this.callback = callback;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A callback set after this point gets the map only if onActivityCreated runs again.
		if (callback != null)
			callback.onMapReady(getMap());
	}

	public interface MapCallback {
		void onMapReady(GoogleMap map);
	}

}
