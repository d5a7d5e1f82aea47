package com.zenvemex.iyc.activity.csv;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.adapter.CSVAdapter;
import com.zenvemex.iyc.model.csv.CSV;

public class CSVListFragment extends ListFragment{

	private CSV csv;
	private CSVAdapter adapter;

	/**
	 * The CSV is kept in a field, not in arguments. The list screen saves no page state, so each
	 * new screen builds new pages with the CSV it loaded.
	 */
	public static CSVListFragment newInstance(CSV csv) {
		CSVListFragment fragment 		= new CSVListFragment();

		fragment.csv 					= csv;

		fragment.setRetainInstance(true);

		return fragment;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		adapter						= new CSVAdapter(getActivity(), csv);

		setListAdapter(adapter);

		getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.drawable_grey));

        getListView().setDividerHeight(2);
        getListView().setSmoothScrollbarEnabled(true);
        getListView().setCacheColorHint(getResources().getColor(android.R.color.transparent));
        getListView().setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
        getListView().setScrollingCacheEnabled(false);
        
        // Clears any item listener, so rows react to no taps.
        getListView().setOnItemClickListener(null);

	}

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
	
}
