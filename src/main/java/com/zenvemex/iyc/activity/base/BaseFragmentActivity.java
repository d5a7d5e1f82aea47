package com.zenvemex.iyc.activity.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenvemex.iyc.util.Utils;

/**
 * Base of the full-screen screens that host support fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setPreferenceLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
