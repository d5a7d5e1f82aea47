/*
 * First screen, offering Google, Facebook or email sign-in, registration, or skipping straight to
 * MainActivity. Google sign-in runs through GoogleLoginService, which connects in onStart,
 * disconnects in onStop and also receives activity results and saved sign-in progress; the
 * Facebook UI helper gets the matching lifecycle calls. Either service reports back through
 * onLoginSuccessful, which shows a wait dialog and loads the user profile through
 * ConfigurationService before opening MainActivity. A failed load goes to the global error handler
 * for codes of 501 and above, or to a retry dialog otherwise.
 */
package com.zenvemex.iyc.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.LoginButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.help.TermsActivity;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.FacebookLoginService;
import com.zenvemex.iyc.service.GoogleLoginService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FirstLoginActivity extends Activity implements
		GoogleLoginService.ConnectionDelegate, FacebookLoginService.FacebookLoginDelegate {
	/**
	 * Google login service
	 */
	private GoogleLoginService mGoogleLoginService;
	/**
	 * Facebook login service
	 */
	private FacebookLoginService facebookLoginService;
	/**
	 * Lazily created loading dialog
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Reference to logo image view
	 */
	private ImageView logoImageView;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Options for the jurisdiction's login logo: cached on disk, scaled exactly to the view
        // and faded in over 200 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(200))
            .build();
		setContentView(R.layout.activity_first_login);
		RelativeLayout loginRelativeLayout = (RelativeLayout) findViewById(R.id.loginRelativeLayout);
		logoImageView = (ImageView) findViewById(R.id.logoImageView);
		Button googleButton = (Button) findViewById(R.id.googleButton);
		mGoogleLoginService = new GoogleLoginService(this);
		// Restores the sign-in progress saved by onSaveInstanceState, falling back to
		// STATE_DEFAULT when the key is absent.
		if (savedInstanceState != null)
			mGoogleLoginService.setSignInProgress(savedInstanceState.getInt(
					GoogleLoginService.SAVED_PROGRESS, GoogleLoginService.STATE_DEFAULT));

		googleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
                // Google login needs GET_ACCOUNTS. Without it the permission dialog is shown, and
                // a grant arriving under REQUEST_CODE_PERMISSIONS below starts the login.
                if(ContextCompat.checkSelfPermission(FirstLoginActivity.this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED){
                    mGoogleLoginService.loginWithGoogle();
                }else{
                    List<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.GET_ACCOUNTS);
                    Utils.showPermissionDialog(FirstLoginActivity.this, permissions);
                }
			}

		});

		Button skipLoginButton = (Button) findViewById(R.id.skipLoginButton);
		// Skipping opens MainActivity without show_login and closes this screen.
		skipLoginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goToHome();
			}
		});

		Button connectWithEmailButton = (Button) findViewById(R.id.connectWithEmailButton);
		// Email sign-in opens MainActivity with show_login set and closes this screen.
		connectWithEmailButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainActivityLogin = new Intent(FirstLoginActivity.this,
						MainActivity.class);
				mainActivityLogin.putExtra("show_login", true);
				startActivity(mainActivityLogin);
				FirstLoginActivity.this.finish();
			}
		});

		TextView termsAndConditionsTextView = (TextView) findViewById(R.id.termsAndConditionsTextView);
		termsAndConditionsTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent termsAndConditionsIntent = new Intent(
						FirstLoginActivity.this, TermsActivity.class);
				startActivity(termsAndConditionsIntent);
			}
		});

		Button registerButton = (Button) findViewById(R.id.registerButton);
		// Does the same as the email button: MainActivity with show_login set, then this screen is
		// finished.
		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainActivityLogin = new Intent(FirstLoginActivity.this,
						MainActivity.class);
				mainActivityLogin.putExtra("show_login", true);
				startActivity(mainActivityLogin);
				finish();
			}
		});

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_up);
		loginRelativeLayout.startAnimation(animation);

        // The logo is replaced only when a jurisdiction is set and its login image is a valid URL;
        // otherwise the layout's own image stays.
        if(ApplicationController.getCurrentJurisdiction() != null && ApplicationController.getCurrentJurisdiction().getLogin_image() != null && URLUtil.isValidUrl(ApplicationController.getCurrentJurisdiction().getLogin_image())){
            ImageLoader.getInstance().displayImage(
                    ApplicationController.getCurrentJurisdiction()
                            .getLogin_image(), logoImageView, options);
        }
		// The helper is created with savedInstanceState so its state carries over recreation; the
		// later lifecycle methods forward to this same helper.
		facebookLoginService = new FacebookLoginService(this);
		facebookLoginService.getUiHelper().onCreate(savedInstanceState);
		LoginButton authButton = (LoginButton) findViewById(R.id.authButtonFaceBook);
		// The login button asks for the read permissions listed by FacebookLoginService.
		authButton.setReadPermissions(FacebookLoginService.FACEBOOK_PERMISSIONS);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the code used by Utils.showPermissionDialog is handled; other request codes are
            // ignored.
            case Utils.REQUEST_CODE_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result is checked, since the dialog here asks for
                    // GET_ACCOUNTS alone.
                    mGoogleLoginService.loginWithGoogle();
                } else {
                    // permission denied
                    Utils.toast(this, getString(R.string.get_accounts_permission_denied)).show();
                }
                return;
            }
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore the Google sign-in progress after recreation.
		outState.putInt(GoogleLoginService.SAVED_PROGRESS,
				mGoogleLoginService.getSignInProgress());
		facebookLoginService.getUiHelper().onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		facebookLoginService.getUiHelper().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		facebookLoginService.getUiHelper().onPause();
	}

	private void goToHome() {
		Intent homeIntent = new Intent(this, MainActivity.class);
		startActivity(homeIntent);
		this.finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The Google connection is held only while the activity is visible, paired with disconnect
		// in onStop.
		mGoogleLoginService.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		mGoogleLoginService.disconnect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RC_SIGN_IN belongs to the Google service. Every result, including that one, is also
		// forwarded to the Facebook helper.
		switch (requestCode) {
		case GoogleLoginService.RC_SIGN_IN:
			mGoogleLoginService.processActivityResult(resultCode);
			break;
		// After the consent screen the token is fetched again.
		case GoogleLoginService.REQUEST_AUTHORIZATION:
			if (resultCode == RESULT_OK)
				mGoogleLoginService.loginWithGoogle();
			break;
		}
		facebookLoginService.getUiHelper().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Whether back was pressed once within the exit delay
	 */
	private boolean doubleBackToExitPressedOnce;

	@Override
	public void onBackPressed() {
		// Back exits only on a second press within two seconds; the first press shows a hint and
		// sets the flag.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			Toast.makeText(this, getString(R.string.exit_msg_2),
					Toast.LENGTH_SHORT).show();
			doubleBackToExitPressedOnce = true;
			// Clears the flag after 2000 ms, so a later single press again only shows the hint.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2 * 1000);
		}
	}

	@Override
	public void onLoginSuccessful() {
		showWaitDialog();
		reloadUserData();		
	}
	
	public void reloadUserData() {
        ConfigurationService.loadUserData(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
				// The wait dialog is dismissed before either outcome, so it does not cover the
				// error dialog or stay over the next screen.
				dismissDialog();
                if(success){
                    Toast.makeText(FirstLoginActivity.this, getString(R.string.loading_welcome), Toast.LENGTH_SHORT).show();
                    goToHome();
                }else{
                    // Errors with code 501 or higher go to the app-wide handler; any other
                    // failure, including a null error or code 500, offers retry or cancel.
                    if(error != null && error.code >= 501){
                        ServicesErrorHandler.globalErrorHandler(error, FirstLoginActivity.this);
                    }else{
                        getLoadingDialog().showErrorWithMessage(getString(R.string.error_user_profile_load), false, new LoadingDialog.OnActionListener() {
                            @Override
                            public void onRetry() {
                                // Retry reruns the same load; the wait dialog is not shown again
                                // on this path.
                                reloadUserData();
                            }

                            @Override
                            public void onCancel() {
                                getLoadingDialog().hide();
                            }
                        });
                    }
                }
            }
        });
		

	}

	/**
	 * Created on first use and then reused, so showWaitDialog, dismissDialog and the error dialog
	 * all act on one instance.
	 */
	public LoadingDialog getLoadingDialog() {
		if (loadingDialog == null)
			loadingDialog = new LoadingDialog(this);
		return loadingDialog;
	}

	@Override
	public void showWaitDialog() {
		getLoadingDialog().showWithMessage(
				getResources().getString(R.string.login_process));
	}

	@Override
	public void dismissDialog() {
		// Hides only a visible dialog; with nothing shown the call does nothing.
		if(getLoadingDialog().isShowing()){
			getLoadingDialog().hide();
		}

	}

	
}
