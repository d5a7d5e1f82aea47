/*
 * Base screen that shows a set of requests in three swipeable tabs (list, map, grid) over a
 * ViewPager with sliding tabs, plus counters for total, in-progress and solved requests. The
 * public requests field is the shared data source: subclasses fill it, call initView once, then
 * call updateData after each change, which pushes the list into each fragment and recounts. The
 * nested adapter creates each fragment lazily, caches it, and registers this activity as the
 * reload delegate of the list and grid fragments. The search item opens the filter editor, and the
 * filter is held in a static field.
 */
package com.zenvemex.iyc.activity.request;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.SlidingTabLayout;
import com.zenvemex.iyc.fragment.RequestsGridFragment;
import com.zenvemex.iyc.fragment.RequestsListFragment;
import com.zenvemex.iyc.fragment.RequestsMapFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.RequestReloadDelegate;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public abstract class RequestAbstractListActivity extends BaseActionBarActivity implements RequestReloadDelegate {
    /**
     * Static, so one filter is shared by every instance of this class and its subclasses; each
     * onCreate replaces it through initFilter, so the most recently created screen's filter is the
     * one in place.
     */
    public static FilterStatusAndServices filter;
    public ViewPager pager;
    /**
     * The adapter keeps the reference it was built with, so reassigning this field later does not
     * change the adapter's list; updateData therefore passes the current list to each fragment
     * explicitly.
     */
    public List<Request> requests = new ArrayList<>();
    public IssuesAdapter issuesAdapter;

    /**
     * Passed to the map fragment when it is created; subclasses override this to change the value.
     */
    public boolean showPerimeter(){
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so a subclass's initFilter override is in place before
        // anything reads the filter.
        initFilter();
        setContentView(R.layout.activity_requests_list);
        // Title starts empty; subclasses set the real title later.
        Utils.setToolbarTitleAndFontColor(this, "");
    }

    public void initFilter (){
        filter = new FilterStatusAndServices(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_find, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        Utils.colorFilter(searchItem, this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.title:
            case android.R.id.home:
                // Marks the result as OK before going back.
                setResult(RESULT_OK);
                onBackPressed();
                return true;
            case R.id.search: {
                // The search item opens the filter editor instead of a search field.
                Intent intent = new Intent(RequestAbstractListActivity.this, FilterEditorActivity.class);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lazily creates the adapter with whatever list requests points to at that moment.
     */
    public IssuesAdapter getIssuesAdapter() {
        if (issuesAdapter == null) {
            issuesAdapter = new IssuesAdapter(getSupportFragmentManager(), requests);
        }
        return issuesAdapter;
    }

    /**
     * Only the first call sets up the pager and tabs, and only if no adapter exists yet; it must
     * therefore run before updateData or getIssuesAdapter first creates the adapter.
     */
    public void initView() {
        if (issuesAdapter == null) {
            updateCountTextViews();
            pager = (ViewPager) findViewById(R.id.content_pager_issues);
            issuesAdapter = getIssuesAdapter();
            pager.setAdapter(issuesAdapter);
            pager.setAlwaysDrawnWithCacheEnabled(false);
            pager.setWillNotCacheDrawing(true);
            // With three pages, a limit of 3 keeps all of them retained while switching tabs.
            pager.setOffscreenPageLimit(3);

            SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            slidingTabLayout.setViewPager(pager);
        }
    }

    public void updateData() {
        // Each getter creates its fragment if needed, so updateData reaches all three fragments
        // even if a tab has never been shown.
        getIssuesAdapter().getListFragment().updateListView(requests);
        getIssuesAdapter().getGridFragment().updateGridView(requests);
        getIssuesAdapter().getMapFragment().updateMapView(requests);
        updateCountTextViews();
    }

    /**
     * Counts by status: for progress, pending, closed and open, total is 4, inProgress 2 and
     * solved 1; any status outside these four only adds to total.
     */
    public void updateCountTextViews() {
        int inProgress = 0;
        int solved = 0;
        int total = 0;

        // A null list leaves all three counters at 0.
        if(requests!=null){
            total = requests.size();
            for (Request request : requests) {
                if(request.getStatus().equals("progress") || request.getStatus().equals("pending")){
                    inProgress++;
                }
                if(request.getStatus().equals("closed") || request.getStatus().equals("reject")){
                    solved++;
                }
            }
        }

        Button totalCount = (Button) findViewById(R.id.totalCountTextView);
        Button inProgressCount = (Button) findViewById(R.id.inProgressCountTextView);
        Button solvedCount = (Button) findViewById(R.id.solvedCountTextView);
        totalCount.setText(String.valueOf(total));
        inProgressCount.setText(String.valueOf(inProgress));
        solvedCount.setText(String.valueOf(solved));
    }

    /**
     * Does nothing here; subclasses override it to fetch fresh requests.
     */
    @Override
    public void reloadRequests() {

    }

    public class IssuesAdapter extends FragmentPagerAdapter {

        /**
         * The list the fragments are created with; it is fixed for the life of the adapter.
         */
        public final List<Request> requests_in;
        final boolean near;
        Location userLocation;
        private RequestsListFragment listFragment;
        private RequestsMapFragment mapFragment;
        private RequestsGridFragment gridFragment;

        IssuesAdapter(FragmentManager fm, List<Request> requests) {
            super(fm);
            this.requests_in = requests;
            // This constructor leaves near false and userLocation null.
            this.near = false;
        }

        IssuesAdapter(FragmentManager fm, List<Request> requests, boolean near, Location userLocation) {
            super(fm);
            this.requests_in = requests;
            this.near = near;
            this.userLocation = userLocation;
        }

        public RequestsListFragment getListFragment() {
            if (listFragment == null) {
                // The list fragment gets the near flag and location, which are null and false when
                // the two-argument constructor was used.
                listFragment = RequestsListFragment.newInstance(requests_in, near, userLocation);
                listFragment.setReloadDelegate(RequestAbstractListActivity.this);
            }
            return listFragment;
        }

        public RequestsMapFragment getMapFragment() {
            if (mapFragment == null) {
                // The map fragment gets showPerimeter's value but no reload delegate.
                mapFragment = RequestsMapFragment.newInstance(requests_in, near, showPerimeter());
            }
            return mapFragment;
        }

        public RequestsGridFragment getGridFragment() {
            if (gridFragment == null) {
                gridFragment = RequestsGridFragment.newInstance(requests_in);
                gridFragment.setReloadDelegate( RequestAbstractListActivity.this);
            }
            return gridFragment;
        }

        /**
         * A recreated screen's pager gets its restored pages here without getItem, so they are
         * cached and tied to this screen as getItem's own would be.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof RequestsListFragment) {
                listFragment = (RequestsListFragment) fragment;
                listFragment.setReloadDelegate(RequestAbstractListActivity.this);
            } else if (fragment instanceof RequestsMapFragment) {
                mapFragment = (RequestsMapFragment) fragment;
            } else if (fragment instanceof RequestsGridFragment) {
                gridFragment = (RequestsGridFragment) fragment;
                gridFragment.setReloadDelegate(RequestAbstractListActivity.this);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Three fixed pages, matching the positions handled by getItem and getPageTitle.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return getListFragment();
                case 1:
                    return getMapFragment();
                case 2:
                    return getGridFragment();
                default:
                    // Positions outside 0 to 2 yield null.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return RequestAbstractListActivity.this.getString(R.string.requests_tab_1);
                case 1:
                    return RequestAbstractListActivity.this.getString(R.string.requests_tab2);
                case 2:
                    return RequestAbstractListActivity.this.getString(R.string.requests_tab_3);
            }
            return null;
        }
    }
}
