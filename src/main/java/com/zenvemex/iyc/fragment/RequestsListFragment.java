package com.zenvemex.iyc.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.adapter.RequestAdapter;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.ConnectivityUtils;
import com.zenvemex.iyc.util.RequestReloadDelegate;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

/**
 * Fragment that shows the request in a list style layout.
 *
 */
public class RequestsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private List<Request> mRequests;
    private ListView requestsListView;
    private RequestAdapter requestAdapter;
    private boolean show_distance;
    private Location userLocation;

    private SwipeRefreshLayout pullToRefreshLayout;
    private RequestReloadDelegate reloadDelegate;

    /**
     * Same as the full overload with no distance and no user location.
     */
    public static RequestsListFragment newInstance(List<Request> requests) {
        return newInstance(requests, false, null);
    }

    public static RequestsListFragment newInstance(List<Request> requests, boolean show_distance, Location userLocation) {
        RequestsListFragment fragment = new RequestsListFragment();
        fragment.mRequests = requests;
        fragment.show_distance = show_distance;
        // Retaining the instance keeps these fields across configuration changes, because they are
        // set directly and not passed as arguments.
        fragment.setRetainInstance(true);
        fragment.userLocation = userLocation;

        return fragment;
    }

    public void setReloadDelegate(RequestReloadDelegate reloadDelegate) {
        this.reloadDelegate = reloadDelegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_requests_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requestsListView = (ListView) view.findViewById(R.id.requestsListListView);
        requestsListView.setDivider(getActivity().getResources().getDrawable(R.drawable.drawable_grey));
        requestsListView.setDividerHeight(2);

        requestsListView.setSmoothScrollbarEnabled(true);

        requestsListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        requestsListView.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);

        requestsListView.setScrollingCacheEnabled(false);

        requestsListView.setOnItemClickListener(null);

        reloadListView();

        pullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.requestsListFatherLayout);

        Utils.setUpSwipeRefreshLayout(pullToRefreshLayout, this);
    }

    @Override
    public void onRefresh() {
        refreshStarted();
    }


    @Override
    public void onResume() {
        super.onResume();

        reloadListView();
    }

    /**
     * Stops the pull-to-refresh spinner first. The null check covers calls made before the view is
     * created; the new list is then stored and shown by onViewCreated.
     */
    public void updateListView(List<Request> requests) {
        if (pullToRefreshLayout != null)
            pullToRefreshLayout.setRefreshing(false);

        mRequests = requests;

        reloadListView();
    }

    /**
     * Builds the adapter for each new ListView, with the current list, show_distance and
     * userLocation; a configuration change inflates a new ListView for this retained instance.
     * Later calls only hand the new list to refresh(). Nothing happens until both the ListView and
     * the list exist, so onViewCreated and onResume show data that arrived earlier.
     */
    private void reloadListView() {
        if (requestsListView != null && mRequests != null) {
            if (requestAdapter == null || requestsListView.getAdapter() == null) {
                requestAdapter = new RequestAdapter(getActivity(), mRequests, show_distance, userLocation);
                requestsListView.setAdapter(requestAdapter);
            } else {
                requestAdapter.refresh(mRequests);
            }
        }
    }

    /**
     * Called when a refresh is requested from the pull to refresh layout,
     * it displays appropriate messages according to the current state of the internet connection.
     */
    public void refreshStarted() {
        // When offline, shows a toast and stops the spinner here. When online, the spinner keeps
        // running and stopping it is left to updateListView.
        if (!ConnectivityUtils.haveNetworkConnection(getActivity().getApplicationContext())) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_loading_request), Toast.LENGTH_SHORT).show();
            pullToRefreshLayout.setRefreshing(false);
        } else {
            if (reloadDelegate != null)
                reloadDelegate.reloadRequests();
        }
    }
}
