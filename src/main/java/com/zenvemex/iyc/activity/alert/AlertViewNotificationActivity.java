package com.zenvemex.iyc.activity.alert;

import android.content.Intent;
import android.os.Bundle;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.activity.MainActivity;

/**
 * Opened from an alert notification, maybe on a cold start: the pager opens at the alert whose
 * code is in PARAM_ALERT_CODE, and going back leads to MainActivity.
 */
public class AlertViewNotificationActivity extends AlertsViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list screen, which sets this flag, may not have run in this process.
        AlertsListActivity.alertsPremium = ApplicationController.getCurrentJurisdiction().getModule_alerts_premium();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
    }
}
