/*
 * Shows a list of requests in a GridView through DoubleRequestAdapter and lets the host replace
 * that list later. onViewCreated sets up the grid, and both it and updateGridView go through
 * reloadGridView, which builds the adapter on first use and refreshes it afterwards.
 */
package com.zenvemex.iyc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.adapter.DoubleRequestAdapter;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.RequestReloadDelegate;

import java.util.List;

public class RequestsGridFragment extends Fragment {
    private GridView mGridView;
    private List<Request> mRequests;
    private RequestReloadDelegate reloadDelegate;
    private DoubleRequestAdapter requestAdapter;

    public RequestsGridFragment() {
    }

    /**
     * Stores the given list itself, and keeps this instance across configuration changes.
     */
    public static RequestsGridFragment newInstance(List<Request> requests) {
        RequestsGridFragment fragment = new RequestsGridFragment();
        fragment.mRequests = requests;
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void setReloadDelegate(RequestReloadDelegate reloadDelegate) {
        this.reloadDelegate = reloadDelegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_gallery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView = (GridView) view.findViewById(R.id.gridViewRequestGallery);

        mGridView.setSmoothScrollbarEnabled(true);
        // Transparent cache hint and disabled scrolling cache for the grid drawing.
        mGridView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        mGridView.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
        mGridView.setScrollingCacheEnabled(false);

        reloadGridView();
    }

    /**
     * May run before the view exists; the list is kept and shown once onViewCreated reloads.
     */
    public void updateGridView(List<Request> requests) {
        this.mRequests = requests;
        reloadGridView();
    }

    private void reloadGridView() {
        if (mGridView != null && mRequests != null) {
            // A recreated GridView has no adapter, so a new one is built for it; otherwise the
            // existing adapter is refreshed with the current list.
            if (mGridView.getAdapter() == null) {
                requestAdapter = new DoubleRequestAdapter(getActivity(), mRequests);
                mGridView.setAdapter(requestAdapter);
            } else {
                requestAdapter.refresh(mRequests);
            }
        }
    }
}
