/*
 * Runs the start-up as a chain of steps, each begun from the previous one's completion handler:
 * application settings, then the jurisdiction list, then the choice of a jurisdiction, then that
 * jurisdiction's data, then the home pages. A failed step shows the loading dialog's error state,
 * and Retry runs only that step again, so the earlier results stay in place. The current
 * jurisdiction and the default data live in ApplicationController's static state, which is read
 * and written throughout. The sidebar and the alerts badge are refreshed from that state on
 * resume, after each rebuild and on a local broadcast.
 */
package com.zenvemex.iyc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.alert.AlertsListActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.activity.help.FAQActivity;
import com.zenvemex.iyc.activity.help.HowActivity;
import com.zenvemex.iyc.activity.help.PrivacityActivity;
import com.zenvemex.iyc.activity.help.TermsActivity;
import com.zenvemex.iyc.activity.news.NewsCategoriesActivity;
import com.zenvemex.iyc.activity.news.NewsViewFrontActivity;
import com.zenvemex.iyc.activity.request.NewRequestActivity;
import com.zenvemex.iyc.activity.request.RequestListActivity;
import com.zenvemex.iyc.activity.request.RequestNearListActivity;
import com.zenvemex.iyc.activity.request.UserFollowsRequestsListActivity;
import com.zenvemex.iyc.activity.request.UserRequestsListActivity;
import com.zenvemex.iyc.fragment.StartButtonsFragment;
import com.zenvemex.iyc.fragment.StartMainFragment;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonJurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.model.helper.FirstTimeObject;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.Open010Service;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.notification.StorageGCM;
import com.zenvemex.iyc.util.JurisdictionLoader;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The home: a pager with the three big buttons first and grids of the remaining custom buttons
 * after, and a sidebar with what only this screen opens. On start it loads the application
 * settings, the jurisdictions and the current jurisdiction's data behind a loading dialog.
 */
public class MainActivity extends BaseActionBarActivity {

    /**
     * Grid capacity of every page after the first; rebuildHome uses it both to count pages and to
     * slice the button list.
     */
    private static final int BUTTONS_PER_PAGE = 9;
    /**
     * Request code that lets onActivityResult tell the news category screen's result apart from
     * other results.
     */
    private static final int REQUEST_NEWS_CATEGORIES = 7;

    private DrawerLayout drawerLayout;
    private ViewPager homePager;
    private TextView alertsBadgeTextView;
    private LoadingDialog loadingDialog;
    /**
     * True only on a launch that is not a language change and has no saved first launch; it is
     * cleared before the tutorial opens, so a later reload in this instance does not open the
     * tutorial again.
     */
    private boolean firstLaunch;

    /**
     * Any local broadcast with the action "ALERTS_BADGE_SHOULD_UPDATE" recounts the unread alerts.
     * It is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver alertsBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAlertsBadge();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Utils.setToolbarTitleAndFontColor(this, "");
        // The built-in title is hidden because setTitle writes to the toolbar's own text view
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.drawable.black_navigation_icon);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        homePager = (ViewPager) findViewById(R.id.home_pager);
        alertsBadgeTextView = (TextView) findViewById(R.id.sidebar_alerts_badge);
        loadingDialog = new LoadingDialog(this);

        // Registered before the loading starts, so a badge update sent during start-up already
        // reaches this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertsBadgeReceiver, new IntentFilter("ALERTS_BADGE_SHOULD_UPDATE"));
        StorageGCM.registerInBackground(this);

        boolean changedLanguage = getIntent().getBooleanExtra("changed_language", false);
        // For example, with "changed_language" true, firstLaunch is false whether or not a first
        // launch was saved, so a language switch never replays the tutorial.
        firstLaunch = !changedLanguage && !FirstTimeObject.isFirstLaunchSaved();
        if (changedLanguage && ApplicationController.getCurrentJurisdiction() != null) {
            // The jurisdiction's texts come in the language asked for, so they are loaded again.
            ApplicationController.getCurrentJurisdiction().setReloaded_at(new Date(0));
        }
        // The savedInstanceState check opens the login only on the first creation, not again when
        // the activity is recreated.
        if (savedInstanceState == null && getIntent().getBooleanExtra("show_login", false)) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        // Begins the start-up chain; everything after it runs from completion handlers.
        loadApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The jurisdiction is null until one has been chosen on the very first run, and
        // updateSidebar reads its module flags.
        if (ApplicationController.getCurrentJurisdiction() != null) {
            updateSidebar();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertsBadgeReceiver);
        // The dialog is dismissed here so that it does not outlive its activity.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The title is the toolbar's own text view.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.toolBarTitleTextView)).setText(title);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the open drawer, then, on the first page, takes the focus off the
        // requests panel; only when neither applies does it leave the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!StartMainFragment.button_1_expand && homePager.getCurrentItem() == 0) {
            // As the panel's own buttons close it: the requests icon loses the focus.
            StartMainFragment.focus.requestFocus();
        } else {
            super.onBackPressed();
        }
    }

    // Start-up

    /**
     * The application's settings from the server, merged into the default data. An inactive
     * application stops here.
     */
    private void loadApplication() {
        // The dialog stays up through the jurisdictions step. That step's retry shows it again
        // because the error state has replaced the wait message.
        loadingDialog.showWithMessage(getString(R.string.wait));
        ServiceUtils.performConnection(Open010Service.getApplicationURL(), null, ServiceUtils.GET_METHOD, new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object response, HttpURLConnection connection, Exception exception) {
                GsonApplication application = null;
                try {
                    // A non-200 status or a parse failure leaves application null and gives the
                    // generic loading error. A parsed but inactive application gives the inactive
                    // message; both can be retried.
                    if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        application = new Gson().fromJson((String) response, GsonApplication.class);
                    }
                } catch (Exception e) {
                    application = null;
                }
                if (application == null || application.isNotActive()) {
                    showLoadingError(application == null ? R.string.start_loading_error : R.string.start_application_inactive, new Runnable() {
                        @Override
                        public void run() {
                            loadApplication();
                        }
                    });
                } else {
                    // Server values overwrite the cached default data that was loaded from the
                    // bundled settings, so later getters such as the default jurisdiction id see
                    // them. Active is set true because only an active application reaches this
                    // branch.
                    ApplicationController.getDefaultData().setJurisdiction_id(application.getDefault_jurisdiction_id());
                    ApplicationController.getDefaultData().setLogo(application.getLogo());
                    ApplicationController.getDefaultData().setName(application.getName());
                    ApplicationController.getDefaultData().setActive(true);
                    ApplicationController.getDefaultData().setPromo_text(application.getPromo_text());
                    ApplicationController.getDefaultData().setPromo_web(application.getPromo_web());
                    ApplicationController.getDefaultData().setLanding_page(application.getLanding_page());
                    loadJurisdictions();
                }
            }
        });
    }

    private void loadJurisdictions() {
        ServiceUtils.performConnection(Open010Service.getJurisdictionURL(), null, ServiceUtils.GET_METHOD, new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object response, HttpURLConnection connection, Exception exception) {
                ArrayList<GsonJurisdiction> jurisdictions = null;
                try {
                    if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The jurisdictions' timestamps use this pattern, with a numeric time-zone
                        // offset; a mismatch throws, and the step is treated as failed.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                        jurisdictions = gson.fromJson((String) response, new TypeToken<ArrayList<GsonJurisdiction>>() {
                        }.getType());
                    }
                } catch (Exception e) {
                    jurisdictions = null;
                }
                if (jurisdictions == null) {
                    showLoadingError(R.string.start_loading_error, new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.showWithMessage(getString(R.string.wait));
                            loadJurisdictions();
                        }
                    });
                    return;
                }
                // Stored first because chooseJurisdiction reads the jurisdictions back through
                // Jurisdiction.getJurisdictionsList.
                Jurisdiction.loadBulkData(jurisdictions);
                chooseJurisdiction();
            }
        });
    }

    /**
     * The stored jurisdiction, else the settings' default, else the only one, else the user's
     * pick.
     */
    private void chooseJurisdiction() {
        // For example, with nothing stored and no default id, a list of one jurisdiction picks
        // that one; a list of three opens the picker instead.
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        if (jurisdiction == null && ApplicationController.getDefaultData().getJurisdiction_id() != null) {
            jurisdiction = Jurisdiction.getJurisdictionWithId(ApplicationController.getDefaultData().getJurisdiction_id());
        }
        List<Jurisdiction> jurisdictions = Jurisdiction.getJurisdictionsList();
        if (jurisdiction == null && jurisdictions.size() == 1) {
            jurisdiction = jurisdictions.get(0);
        }
        if (jurisdiction != null) {
            // Setting the jurisdiction also clears the three request-list dates, so those lists
            // reload for it.
            ApplicationController.setCurrentJurisdiction(jurisdiction);
            loadCurrentJurisdiction();
        } else {
            // The wait dialog goes before the picker. The picker is called with a null view
            // because no sidebar entry was tapped.
            loadingDialog.dismiss();
            showJurisdictionPicker(null);
        }
    }

    /**
     * The current jurisdiction's data, then the home; the alerts after, when it has them.
     */
    private void loadCurrentJurisdiction() {
        loadingDialog.showWithMessage(getString(R.string.wait));
        JurisdictionLoader.loadJurisdiction(ApplicationController.getCurrentJurisdiction(), new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                // Only this step is retried; the settings and jurisdictions already loaded are
                // kept.
                if (!success) {
                    showLoadingError(R.string.start_loading_error, new Runnable() {
                        @Override
                        public void run() {
                            loadCurrentJurisdiction();
                        }
                    });
                    return;
                }
                loadingDialog.dismiss();
                rebuildHome();
                // The home is built before the alerts finish loading. The badge is recounted when
                // they complete, whether they succeeded or not.
                if (ApplicationController.getCurrentJurisdiction().getModule_alerts()) {
                    JurisdictionService.loadAlerts(new ServiceUtils.CompletionHandlerWithError() {
                        @Override
                        public void call(boolean success, GsonOpen010Error error) {
                            updateAlertsBadge();
                        }
                    });
                }
                if (firstLaunch) {
                    // The tutorial leads to the first-login screen, which opens the home again.
                    firstLaunch = false;
                    FirstTimeObject.saveFirstLaunch();
                    // The extra passed to the tutorial is the one named in the comment above; this
                    // screen finishes so the home opens fresh afterwards.
                    startActivity(new Intent(MainActivity.this, HowActivity.class).putExtra("skipMustShowFirstLogin", true));
                    finish();
                }
            }
        });
    }

    /**
     * Retry runs the step again; Cancel, offered once a jurisdiction is set, shows what is stored of it.
     */
    private void showLoadingError(int message, final Runnable retry) {
        // A handler can complete after this screen has finished, for example after the tutorial
        // has replaced it, and then no dialog is shown.
        if (isFinishing()) {
            return;
        }
        loadingDialog.showErrorWithMessage(getString(message), false, new LoadingDialog.OnActionListener() {
            @Override
            public void onCancel() {
                loadingDialog.dismiss();
                // A jurisdiction never loaded lacks the colours that the home's icons take.
                if (ApplicationController.getCurrentJurisdiction().getColor_icons() != null) {
                    rebuildHome();
                }
            }

            @Override
            public void onRetry() {
                retry.run();
            }
        });
    }

    private void rebuildHome() {
        final List<CustomButton> buttons = ApplicationController.getCurrentJurisdiction().getButtons();
        // The first page takes as many buttons as StartMainFragment holds, or fewer when the list
        // is shorter.
        final int firstPage = Math.min(StartMainFragment.getNumberOfCustomButtons(), buttons.size());
        // 110 dp in pixels; for example, a density of 2 gives a row height of 220.
        final int rowHeight = (int) (110 * getResources().getDisplayMetrics().density);
        // Ceiling division over the buttons left after the first page. With a first-page capacity
        // of 3 and 14 buttons: firstPage = 3, 11 remain, (11 + 8) / 9 = 2, so there are 3 pages.
        // With 2 buttons: (0 + 8) / 9 = 0, so only the first page.
        final int pages = 1 + (buttons.size() - firstPage + BUTTONS_PER_PAGE - 1) / BUTTONS_PER_PAGE;
        homePager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    // subList is a view of the jurisdiction's list, so each fragment gets its own
                    // copied list.
                    return StartMainFragment.newInstance(new ArrayList<CustomButton>(buttons.subList(0, firstPage)));
                }
                // Page 1 starts right after the first page's buttons; in the 14-button example,
                // page 1 holds indexes 3 to 11 and page 2 holds 12 and 13.
                int from = firstPage + (position - 1) * BUTTONS_PER_PAGE;
                return StartButtonsFragment.newInstance(new ArrayList<CustomButton>(
                        buttons.subList(from, Math.min(from + BUTTONS_PER_PAGE, buttons.size()))), rowHeight);
            }

            @Override
            public int getCount() {
                return pages;
            }
        });
        updateSidebar();
    }

    private void updateSidebar() {
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        // Each sidebar entry follows the module it opens; near me depends on the requests module.
        setVisible(R.id.sidebar_alerts, jurisdiction.getModule_alerts());
        setVisible(R.id.sidebar_news, jurisdiction.getModule_news());
        setVisible(R.id.sidebar_near_me, jurisdiction.getModule_requests());
        ((TextView) findViewById(R.id.sidebar_profile)).setText(
                ApplicationUser.isUserLoggedIn() ? R.string.start_sidebar_profile : R.string.start_sidebar_login);
        updateAlertsBadge();
    }

    private void setVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateAlertsBadge() {
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        // The count is zero when no jurisdiction is set or the alerts module is off, which also
        // hides the badge.
        int count = jurisdiction != null && jurisdiction.getModule_alerts() ? Alert.getCountOfUnreadAlerts() : 0;
        alertsBadgeTextView.setText(String.valueOf(count));
        alertsBadgeTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    // Screens opened from the home

    public void showRequestNew(View view) {
        // Registration is required only when the jurisdiction asks for it; otherwise anyone can
        // file a request.
        if (ApplicationController.getCurrentJurisdiction().isNeed_user_registration_to_send_request() && !ApplicationUser.isUserLoggedIn()) {
            Utils.showNotRegisteredUserDialog(this, getString(R.string.start_login_needed));
        } else {
            startActivity(new Intent(this, NewRequestActivity.class));
        }
    }

    public void showRequestsList(View view) {
        startActivity(new Intent(this, RequestListActivity.class));
    }

    public void showMyRequestsList(View view) {
        showForUser(UserRequestsListActivity.class);
    }

    public void showMyFollowRequestsList(View view) {
        showForUser(UserFollowsRequestsListActivity.class);
    }

    /**
     * The user's own lists and followed lists need a signed-in user; otherwise the same
     * login-needed dialog is shown.
     */
    private void showForUser(Class<?> activity) {
        if (ApplicationUser.isUserLoggedIn()) {
            startActivity(new Intent(this, activity));
        } else {
            Utils.showNotRegisteredUserDialog(this, getString(R.string.start_login_needed));
        }
    }

    /**
     * The news of the subscribed categories, or the category list while none is subscribed.
     */
    public void showNoticeList() {
        // With no subscribed categories, the category list opens for a result instead of an empty
        // front page.
        if (ApplicationController.getCurrentJurisdiction().getSubscribedNewsCategory().isEmpty()) {
            startActivityForResult(new Intent(this, NewsCategoriesActivity.class), REQUEST_NEWS_CATEGORIES);
        } else {
            startActivity(new Intent(this, NewsViewFrontActivity.class).putExtra(NewsViewFrontActivity.CURRENT_ENTRY, 0));
        }
    }

    /**
     * Categories chosen on the category list (RESULT_OK only when some are subscribed) open the
     * front page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Calling showNoticeList again now finds subscribed categories and opens the front page.
        if (requestCode == REQUEST_NEWS_CATEGORIES && resultCode == RESULT_OK) {
            showNoticeList();
        }
    }

    // Sidebar

    public void showJurisdictionPicker(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // Captured so that, after the picker closes, a change is detected by identity; picking the
        // same jurisdiction again reloads nothing.
        final Jurisdiction before = ApplicationController.getCurrentJurisdiction();
        Utils.showJurisdictionPicker(view, this, loadingDialog);
        // The listener is attached only when the picker actually put up a dialog.
        if (Utils.dialog != null && Utils.dialog.isShowing()) {
            // The picker sets the new jurisdiction after it closes itself.
            Utils.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Jurisdiction after = ApplicationController.getCurrentJurisdiction();
                    // A null after the dialog closes means it was closed without any jurisdiction
                    // being chosen, so nothing loads.
                    if (after != null && after != before) {
                        // The old home goes: its icons take the colours of the current jurisdiction.
                        homePager.setAdapter(null);
                        loadCurrentJurisdiction();
                    }
                }
            });
        }
    }

    public void showLanguagePicker(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        Utils.showLanguagePicker(this);
    }

    public void showProfile(View view) {
        // The same sidebar entry leads to the profile when signed in and to the login otherwise.
        startActivity(new Intent(this, ApplicationUser.isUserLoggedIn() ? ProfileActivity.class : LoginActivity.class));
    }

    public void showAlertsList(View view) {
        startActivity(new Intent(this, AlertsListActivity.class));
    }

    public void showNews(View view) {
        showNoticeList();
    }

    /**
     * Requests near the user's position, once the location permission is granted.
     */
    public void showRequestsNear(View view) {
        if (Utils.isLocationPermissionEnabled(this)) {
            startActivity(new Intent(this, RequestNearListActivity.class));
        } else {
            // Both location permissions are requested together; the answer arrives in
            // onRequestPermissionsResult.
            Utils.showPermissionDialog(this, Arrays.asList("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a grant there opens the near-me list that the tap
        // asked for.
        if (requestCode == Utils.REQUEST_CODE_PERMISSIONS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, RequestNearListActivity.class));
        }
    }

    public void showTutorial(View view) {
        startActivity(new Intent(this, HowActivity.class));
    }

    public void showFAQ(View view) {
        startActivity(new Intent(this, FAQActivity.class));
    }

    public void showTerms(View view) {
        startActivity(new Intent(this, TermsActivity.class));
    }

    public void showPrivacy(View view) {
        startActivity(new Intent(this, PrivacityActivity.class));
    }
}
