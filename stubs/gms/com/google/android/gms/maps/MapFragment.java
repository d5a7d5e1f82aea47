/*
 * Stand-in for Google Play services' MapFragment (not served for this old API), written for
 * this app. Its view is an empty FrameLayout; the map it holds draws nothing.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private GoogleMap map;

    public GoogleMap getMap() {
        if (map == null)
            map = new GoogleMap();
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        getMap().attach(view);
        return view;
    }
}
