/*
 * Shows the confirmation screen after a service request has been sent. It reads the request id,
 * description and public flag from the launching intent, displays the id, and chooses the info
 * text and the main button's target from the login state and that flag. When both the description
 * and the app's promo web address are present, the Facebook and Twitter buttons get listeners that
 * share a text built from the description. The share row is then shown or hidden from the app's
 * default data, and back, home and title all just finish the screen.
 */
package com.zenvemex.iyc.activity.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.widget.FacebookDialog;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.zenvemex.iyc.model.gson.GsonRequest;
import com.zenvemex.iyc.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NewRequestSentActivity extends BaseActionBarActivity {

    /**
     * Intent extra keys: launchers put the request id and description as strings and the public
     * flag as a boolean under these names.
     */
    public static final String ID = "service_request_id";
    public static final String SERVICE_PUBLIC = "public";
    public static final String DESCRIPTION = "description";
    GsonRequest request;

    @Override
    public void onBackPressed() {
        // Back only finishes, so it behaves the same as the toolbar's home and title items handled
        // below.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu counts as handled but the toolbar
        // shows no action items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Title and home fall through to the same branch; any other id is left to the base
            // class.
            case android.R.id.title:
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_send);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_send));
        String requestId = getIntent().getStringExtra(ID);
        final String request_description = getIntent().getStringExtra(DESCRIPTION);
        // Defaults to true when the extra is absent, so a logged-in user sees the public message
        // unless the launcher passes false.
        boolean service_public = getIntent().getBooleanExtra(SERVICE_PUBLIC, true);
        TextView idTextView = (TextView) findViewById(R.id.id_textView);
        TextView infoTextView = (TextView) findViewById(R.id.textViewTextRight);
        Button button = (Button) findViewById(R.id.calendarButton);
        ImageButton share_fb = (ImageButton) findViewById(R.id.imageButton3);
        ImageButton share_tw = (ImageButton) findViewById(R.id.imageButton4);

        final String promo_web = ApplicationController.getDefaultData().getPromo_web();

        // Listeners are attached only when both values are non-null; otherwise the share buttons
        // have no click handler, though the row may still be visible depending on forbid_share
        // below.
        if (request_description!=null && promo_web!=null){

            // The string resource is formatted with the description as its argument, and the
            // result is final so both listeners can capture it.
            final String shareText = getString(R.string.request_sent_share_content, request_description);

            share_fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // First tries the native share dialog, linking to this app's store page,
                        // built from the package name (package x gives ...details?id=x).
                        FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(NewRequestSentActivity.this);
                        builder.setLink("https://play.google.com/store/apps/details?id=" + getPackageName());
                        builder.setName(ApplicationController.getDefaultData().getName());
                        builder.setDescription(shareText);
                        // If building or presenting throws, the catch below opens a feed dialog
                        // URL in a browser instead.
                        builder.build().present();
                    } catch (Exception e) {
                        // Fall back to the web feed dialog when the native share dialog is unavailable
                        String shareLink = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&";
                        GsonApplication application = ApplicationController.getDefaultData();
                        try {
                            // The landing page is URL-encoded for both link and redirect_uri,
                            // while name and description are appended without encoding.
                            shareLink += "link=" + URLEncoder.encode(application.getLanding_page(), "utf-8") + "&";
                            shareLink += "redirect_uri=" + URLEncoder.encode(application.getLanding_page(), "utf-8") + "&";
                            shareLink += "name=" + application.getName() + "&";
                            shareLink += "description=" +shareText;
                        } catch (UnsupportedEncodingException e1) {
                            // If encoding fails, shareLink keeps only the parameters appended
                            // before the failure and is still opened below.
                            e1.printStackTrace();
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(shareLink));
                        // Opened through ACTION_VIEW with request code 1905, the same code the
                        // Twitter button uses.
                        startActivityForResult(intent, 1905);
                    }
                }
            });

            share_tw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Builds a tweet URL with promo_web as the url parameter and the share text as
                    // the text parameter.
                    intent.setData(Uri.parse("https://twitter.com/intent/tweet?url=" + promo_web + "&text=" + shareText));
                    startActivityForResult(intent, 1905);
                }
            });
        }

        idTextView.setText(requestId);

        // Guests get the unregistered message and a relabelled button that opens login; finishing
        // here means back from login does not return to this screen.
        if (!ApplicationUser.isUserLoggedIn()) {
            infoTextView.setText(R.string.request_sent_info_unregistered);
            button.setText(R.string.request_sent_button_guest);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewRequestSentActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            // For logged-in users, the message depends on the public flag, and the button keeps
            // its layout label and opens the user's request list.
            if (service_public) {
                infoTextView.setText(R.string.request_sent_info_registered_public);
            } else {
                infoTextView.setText(R.string.request_sent_info_registered_private);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(NewRequestSentActivity.this, UserRequestsListActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }

        // The share row's visibility is set from the default data on every create, whether or not
        // share listeners were attached above.
        if (ApplicationController.getDefaultData().isForbid_share()) {
            findViewById(R.id.LinearLayout2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.LinearLayout2).setVisibility(View.VISIBLE);
        }
    }
}
