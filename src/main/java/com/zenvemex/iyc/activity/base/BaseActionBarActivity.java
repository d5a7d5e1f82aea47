package com.zenvemex.iyc.activity.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenvemex.iyc.util.Utils;

/**
 * Base of the screens with an action bar or a toolbar. It sets no content, so that subclasses
 * can still request window features after onCreate.
 */
public class BaseActionBarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setPreferenceLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
