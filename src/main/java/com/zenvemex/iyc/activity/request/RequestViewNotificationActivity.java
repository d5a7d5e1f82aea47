/*
 * Opens a request from a notification: onCreate takes the service request and jurisdiction ids
 * from the intent, or from saved state after recreation, shows a wait dialog and runs a background
 * task. The task fetches the application status from Open010Service.getApplicationURL(). If that
 * status parses and is not inactive, the task writes the default jurisdiction, logo, name and
 * active flag into ApplicationController's default data, then sets the jurisdiction to the
 * notification's one and looks the request up locally. onPostExecute finishes the screen when no
 * request came back; otherwise it sets the layout and builds a pager with an info page and, for a
 * social service, a comments page. Back always leads to MainActivity.
 */
package com.zenvemex.iyc.activity.request;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.fragment.RequestViewCommentsFragment;
import com.zenvemex.iyc.fragment.RequestViewInfoFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.service.Open010Service;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.Utils;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;

public class RequestViewNotificationActivity extends BaseActionBarActivity {

    /**
     * ID and COMMENTS hold the same strings as RequestViewActivity's SERVICE_REQUEST_ID and
     * SHOW_COMMENTS.
     */
    private static final String ID = "service_request_id";
    private static final String JURISDICTION_ID = "jurisdiction_id";
    private static final String COMMENTS = "show_comment";
    private ViewPager pager;
    private UnderlinePageIndicator indicator;
    private String service_request_id, jurisdiction_id;
    /**
     * Written by the background task and again in onPostExecute; the adapter builds its fragments
     * from it.
     */
    private Request request;
    /**
     * social is only ever set to true, by the background task, and is read in onPostExecute and
     * setupView.
     */
    private boolean social = false, comment;
    private ProgressDialog dialog;
    private TextView commentsTabTV, infoTabTV;

    @Override
    protected void onDestroy() {
        // The wait dialog goes with the screen, so its window does not leak and a load that ends
        // later finds it closed.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated screen takes the ids it saved, since the intent's extras were cleared.
        if (savedInstanceState != null) getIntent().replaceExtras(savedInstanceState);
        service_request_id = getIntent().getStringExtra(ID);
        jurisdiction_id = getIntent().getStringExtra(JURISDICTION_ID);
        // Presence alone counts: an extra holding false still opens the comments page.
        comment = getIntent().hasExtra(COMMENTS);

        // Both ids are required; without either, the screen finishes at once and never sets a
        // layout.
        if (service_request_id != null && jurisdiction_id != null) {
            // The extras are cleared once read. A later onCreate with this same intent and no
            // saved state reads null ids and finishes.
            getIntent().replaceExtras(new Bundle());
            Utils.setToolbarTitleAndFontColor(this, getString(R.string.request_view_title, service_request_id));
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.wait));
            dialog.setCancelable(true);
            // The dialog can be cancelled, which only hides it; the task keeps running and still
            // opens or finishes the screen.
            dialog.show();
            new AsyncTask<Void, Void, Request>() {

                @Override
                protected Request doInBackground(Void... voids) {
                    Request dbRequest = null;

                    Object applicationStatus = null;
                    try {
                        // Any failure to connect, read or parse is printed and leaves
                        // applicationStatus null, so the task returns null and the screen
                        // finishes.
                        HttpURLConnection connection = (HttpURLConnection) new URL(Open010Service.getApplicationURL()).openConnection();
                        applicationStatus = new Gson().fromJson(ServiceUtils.readStream(connection.getInputStream()), GsonApplication.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // instanceof is false for null, so this test also covers a failed fetch.
                    if (applicationStatus != null && applicationStatus instanceof GsonApplication) {
                        try {
                            // An inactive application ends the task with null, which closes the
                            // screen.
                            if (((GsonApplication) applicationStatus).isNotActive()) {
                                return null;
                            }

                            // These writes change ApplicationController's shared default data from
                            // the background thread, before the request is looked up.
                            ApplicationController.getDefaultData().setJurisdiction_id(((GsonApplication) applicationStatus).getDefault_jurisdiction_id());
                            ApplicationController.getDefaultData().setLogo(((GsonApplication) applicationStatus).getLogo());
                            ApplicationController.getDefaultData().setName(((GsonApplication) applicationStatus).getName());
                            ApplicationController.getDefaultData().setActive(true);
                        } catch (NullPointerException nullPointerException) {
                            return dbRequest;
                        }
                        // The notification's jurisdiction replaces the server default just stored,
                        // before the lookup.
                        ApplicationController.getDefaultData().setJurisdiction_id(jurisdiction_id);
                        request = Request.getRequestWithId(service_request_id);
                        // A request missing from the local store leaves dbRequest null, and the
                        // screen finishes.
                        if (request != null) {
                            Service service = request.getService();
                            if (service != null && service.isSocial())
                                social = true;
                            dbRequest = request;
                        }
                    }

                    return dbRequest;
                }

                @Override
                protected void onPostExecute(Request request) {
                    super.onPostExecute(request);
                    // Skipped when the user has already cancelled the dialog.
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (request == null) finish();
                    else {
                        RequestViewNotificationActivity.this.request = request;
                        // The layout is set only here, so the pager and tab fields stay null until
                        // a request loads; onNewIntent checks the pager for that reason.
                        setContentView(R.layout.activity_request_view);
                        Utils.setToolbarTitleAndFontColor(RequestViewNotificationActivity.this, getString(R.string.title_request_view));

                        pager = (ViewPager) findViewById(R.id.content_pager_request_view);
                        indicator = (UnderlinePageIndicator) findViewById(R.id.indicator_request_view);
                        infoTabTV = (TextView) findViewById(R.id.infoTabTV);
                        commentsTabTV = (TextView) findViewById(R.id.commentsTabTV);
                        // Only the comments tab text is hidden for a non-social request; the info
                        // tab stays.
                        commentsTabTV.setVisibility(social ? View.VISIBLE : View.GONE);
                        if (dialog.isShowing())
                            dialog.dismiss();
                        setupView();

                    }
                }
            }.execute();
        }
        else{
            finish();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.title:
            case android.R.id.home:
                // Title and home both act as back, which also starts MainActivity; finish then
                // closes this screen.
                onBackPressed();
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void setupView() {
        // A new adapter on each call, so onNewIntent replaces the pages; its fragments use the
        // request and social values already held.
        RequestAdapter requestAdapter = new RequestAdapter(getSupportFragmentManager(), social);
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
        // A very long fade delay and fade length keep the underline shown while the pager is idle.
        indicator.setFadeDelay(1000000);
        indicator.setFadeLength(1000000);
        // From here on the indicator relays page changes, so the listener below is set on it
        // rather than on the pager.
        indicator.setViewPager(pager);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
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
        // With one page the pager clamps this to page 0.
        if (comment) indicator.setCurrentItem(1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Unlike RequestViewActivity, MainActivity is started after every back, not only for
        // notifications.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

    }

    /**
     * Keeps only the ids, as RequestViewActivity keeps nothing: a recreated screen loads its
     * request and pages again, since no page could be restored before its layout is set.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(ID, service_request_id);
        outState.putString(JURISDICTION_ID, jurisdiction_id);
        // Written only when true, since onCreate tests the key's presence with hasExtra.
        if (comment) outState.putBoolean(COMMENTS, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only the pager is rebuilt here, once the load has bound it. The request, social and
        // comment values still come from onCreate, because the new intent's extras are not read.
        if (pager != null) setupView();
    }

    /**
     * Builds fresh fragments on every getItem call and caches none, so nothing here can reach them
     * later to reload them.
     */
    class RequestAdapter extends FragmentPagerAdapter {
        boolean social = false;

        RequestAdapter(FragmentManager fm, boolean social) {
            super(fm);
            this.social = social;
        }

        @Override
        public int getCount() {
            return social ? 2 : 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is info; any other position gets the comments page, which exists only
            // when social gives a count of two.
            if (position == 0)
                return RequestViewInfoFragment.newInstance(RequestViewNotificationActivity.this.request, RequestViewNotificationActivity.this);
            else
                return RequestViewCommentsFragment.newInstance(RequestViewNotificationActivity.this.request);

        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removes the fragment rather than detaching it, allowing state loss; an
            // IllegalStateException is printed and super still runs. With the fragment gone, the
            // adapter calls getItem again when the page returns, which builds a new instance.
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
