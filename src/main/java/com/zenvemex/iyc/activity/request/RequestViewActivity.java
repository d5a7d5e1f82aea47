/*
 * Shows one locally stored request, found by the id in the current intent, in a pager with an info
 * page and, when the request's service is social, a comments page. onPostCreate and onNewIntent
 * both run loadRequest, which reads the intent's extras, sets the title, builds a fresh adapter
 * through setupView, and may ask JurisdictionService for fresh details. That server callback
 * reaches the fragments cached in the pager's current adapter to reload comments and info. The
 * comments fragment reports its count back through updateCommentsCount, which rewrites the
 * comments tab label, and the tab text colours follow the selected page.
 */
package com.zenvemex.iyc.activity.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.fragment.RequestViewCommentsFragment;
import com.zenvemex.iyc.fragment.RequestViewInfoFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;
import com.viewpagerindicator.UnderlinePageIndicator;

public class RequestViewActivity extends BaseActionBarActivity implements RequestViewCommentsFragment.CommentsCountDelegate {

    /**
     * Intent extra keys: with SHOW_COMMENTS true the pager opens on the comments page, and
     * SERVICE_REQUEST_ID is the id looked up with Request.getRequestWithId.
     */
    public static final String SHOW_COMMENTS = "show_comment";
    public static final String SERVICE_REQUEST_ID = "service_request_id";
    public static final String REQUEST_TOKEN = "request_token";
    private ViewPager pager;
    /**
     * Set by each loadRequest, and null when no stored request matches the id; each adapter builds
     * its fragments from the value held when they are first asked for.
     */
    public Request request;
    private UnderlinePageIndicator indicator;
    /**
     * social sets the page count of each new adapter; showComments comes from the SHOW_COMMENTS
     * extra of the latest intent.
     */
    private boolean social = false,showComments;
    private ProgressDialog dialog;
    /**
     * Read from the notification extra: when true, loadRequest asks the server for details however
     * recent the last reload was, and back also starts MainActivity.
     */
    private boolean notification;
    private TextView commentsTabTV,infoTabTV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request_view);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_view));

        pager = (ViewPager) findViewById(R.id.content_pager_request_view);
        indicator = (UnderlinePageIndicator) findViewById(R.id.indicator_request_view);
        infoTabTV = (TextView) findViewById(R.id.infoTabTV);
        commentsTabTV = (TextView) findViewById(R.id.commentsTabTV);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.wait));
        dialog.setCancelable(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has bound the pager, indicator and tab views that setupView uses.
        loadRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The title item finishes straight away, while home goes through onBackPressed so the
            // notification case also starts MainActivity.
            case android.R.id.title:
                setResult(Activity.RESULT_OK);
                finish();
                result = true;
                break;
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen; when it was opened from a notification, MainActivity is
        // started after that.
        super.onBackPressed();
        if (notification) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent must replace the old one before loadRequest, which reads every extra
        // through getIntent().
        setIntent(intent);
        loadRequest();
    }

    /**
     * Saves nothing and skips the super call, so no view or fragment state is kept; a recreated
     * screen builds its pages again from the intent in onPostCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    private void loadRequest() {
        notification = getIntent().getBooleanExtra("notification", false);
        showComments = getIntent().getBooleanExtra(SHOW_COMMENTS, false);
        String service_request_id = getIntent().getStringExtra(SERVICE_REQUEST_ID);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.request_view_title, service_request_id));
        // A null result takes the else branch, which shows an error dialog and finishes.
        request = Request.getRequestWithId(service_request_id);
        if (request != null) {
            Service service = request.getService();
            // Set on every load, so a new intent's request that is not social shows one page.
            social = service != null && service.isSocial();
            setupView();
            // Server details are fetched when Utils.minutesSinceDate of the reloaded_at stamp is
            // above zero, or always for a notification; otherwise only the stored request is
            // shown.
            if (Utils.minutesSinceDate(request.getReloaded_at()) > 0 || notification) {
                JurisdictionService.loadRequestDetails(request, new ServiceUtils.CompletionHandlerWithError() {
                    @Override
                    public void call(boolean success, GsonOpen010Error error) {
                        // The adapter is read when the answer arrives, so after a new intent the
                        // callback reaches the newest adapter and its fragments.
                        RequestAdapter requestAdapter = (RequestAdapter) pager.getAdapter();
                        if (requestAdapter != null) {
                            // Comments reload only for a social request, the only case with a
                            // comments page; the getter builds the fragment if the pager has not
                            // yet asked for it.
                            if (social) requestAdapter.getRequestViewCommentsFragment().loadComments();

                            // The info page reloads only while its fragment is visible.
                            if (requestAdapter.getRequestViewInfoFragment().isVisible())
                                requestAdapter.getRequestViewInfoFragment().reloadRequestData();
                        }
                        // Only errors with code 501 or above go to the global handler; lower codes
                        // leave the screen as it is.
                        if (error != null && error.code >= 501)
                            ServicesErrorHandler.globalErrorHandler(error, RequestViewActivity.this);
                    }
                });
            }

        } else {
            // The dialog's button closes it and finishes the screen, as there is no request to
            // show.
            Utils.toast(this, getString(R.string.error_request_not_found), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();

                }
            }).show();
        }
    }

    private void setupView() {
        // A new adapter per load, so a new intent's request and social value replace the old
        // pages.
        RequestAdapter requestAdapter = new RequestAdapter(getSupportFragmentManager(), social);
        LinearLayout tabsLinearLayout = (LinearLayout) findViewById(R.id.tabsLinearLayout);
        // Without a comments page the tab row is hidden.
        tabsLinearLayout.setVisibility(social ? View.VISIBLE : View.GONE);

        pager.setAdapter(requestAdapter);
        infoTabTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indicator.setCurrentItem(0);
            }
        });
        commentsTabTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indicator.setCurrentItem(1);
            }
        });
        indicator.setSelectedColor(getResources().getColor(R.color.black));
        indicator.setBackgroundColor(getResources().getColor(R.color.grey));
        // A very long fade delay and fade length keep the underline from fading while the pager is
        // idle.
        indicator.setFadeDelay(1000000);
        indicator.setFadeLength(1000000);
        // The indicator takes over as the pager's page listener, so page changes reach the tab
        // colours through indicator.setOnPageChangeListener below.
        indicator.setViewPager(pager);


        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is info; any other position is the comments page, and the selected tab
                // turns black.
                if (position == 0) {
                    infoTabTV.setTextColor(getResources().getColor(R.color.black));
                    commentsTabTV.setTextColor(getResources().getColor(R.color.grey));
                } else {
                    infoTabTV.setTextColor(getResources().getColor(R.color.grey));
                    commentsTabTV.setTextColor(getResources().getColor(R.color.black));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With only one page the pager clamps this to page 0, so a non-social request still opens
        // on info.
        if (showComments) indicator.setCurrentItem(1);
    }

    @Override
    public void updateCommentsCount(int commentsCount) {
        // Called by the comments fragment through the delegate set when the adapter builds it; the
        // label is formatted with the count.
        commentsTabTV.setText(getString(R.string.request_view_tab_comments, commentsCount));
    }

    /**
     * Keeps one instance of each fragment per adapter, so what the pager shows and what
     * loadRequest's callback reloads are the same objects.
     */
    class RequestAdapter extends FragmentPagerAdapter {
        boolean social = false;
        private RequestViewInfoFragment requestViewInfoFragment;
        private RequestViewCommentsFragment requestViewCommentsFragment;

        public RequestAdapter(FragmentManager fm, boolean social) {
            super(fm);
            this.social = social;
        }

        public RequestViewInfoFragment getRequestViewInfoFragment() {
            // Built on the first call, from getItem or the server callback, then reused.
            if (requestViewInfoFragment == null)
                requestViewInfoFragment = RequestViewInfoFragment.newInstance(request, RequestViewActivity.this);
            return requestViewInfoFragment;
        }

        public RequestViewCommentsFragment getRequestViewCommentsFragment() {
            if (requestViewCommentsFragment == null) {
                requestViewCommentsFragment = RequestViewCommentsFragment.newInstance(request);
                requestViewCommentsFragment.setCommentsCountDelegate(RequestViewActivity.this);
            }
            return requestViewCommentsFragment;
        }

        @Override
        public int getCount() {
            // One page for a non-social request, two otherwise.
            return social ? 2 : 1;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return getRequestViewInfoFragment();
            else {
                return getRequestViewCommentsFragment();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // The page's fragment is removed rather than only detached, with state loss allowed;
            // an IllegalStateException is printed and the super call still runs. Because the
            // fragment is gone from the manager, the adapter calls getItem again when the page
            // returns, which hands back the cached instance.
            try {
                FragmentManager manager = ((Fragment) object).getFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment) object);
                trans.commitAllowingStateLoss();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            super.destroyItem(container, position, object);

        }
    }

}
