/*
 * Signs the user in with email and password, or through Google and Facebook services that call
 * back into this activity. Submitting the form validates the input, stores the credentials in
 * fields and calls login. The server reply then leads to an error toast, a register offer that
 * calls login again with register=true, a recover-password offer, or a saved token. A saved token
 * is followed by reloadUserData, and when that succeeds finishWithResult sets RESULT_OK and closes
 * the activity. A single lazily created LoadingDialog is shared by all these flows and gets new
 * button texts on each use. Lifecycle events are forwarded to the Google and Facebook helpers.
 */
package com.zenvemex.iyc.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.LoginButton;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.activity.help.TermsActivity;
import com.zenvemex.iyc.custom.AutoHintEditText;
import com.zenvemex.iyc.custom.HintEditText;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.FacebookLoginService;
import com.zenvemex.iyc.service.GoogleLoginService;
import com.zenvemex.iyc.service.LoginService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Google and Facebook services receive this activity in their constructors. They report back
 * through the overridden delegate methods below, such as onLoginSuccessful, showWaitDialog and
 * dismissDialog.
 */
public class LoginActivity extends BaseActionBarActivity implements LoginService.LoginDelegate, GoogleLoginService.ConnectionDelegate, FacebookLoginService.FacebookLoginDelegate {
    /**
     * Intent extra key. When it is true, finishWithResult hands the launching intent back as the
     * result instead of a new empty one.
     */
    public static final String ACTIVITY_FOR_RESULT = "activity_for_result";
    private final static String EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
    private LoadingDialog loadingDialog;
    private Pattern email_pattern;
    // Controller del boton de google+
    private GoogleLoginService mGoogleLoginService;
    /**
     * Set from the ACTIVITY_FOR_RESULT extra in onCreate, and false when the extra is absent.
     */
    private boolean comeBackToPreviousActivity;
    /**
     * True only between onResume and onPause. showWaitDialog uses it to avoid showing a dialog
     * while the screen is not visible.
     */
    private boolean activityVisible = false;
    private FacebookLoginService facebookLoginService;
    /**
     * EditText of the user
     */
    private AutoHintEditText username;
    /**
     * EditText of the psw
     */
    private HintEditText password;
    //Dialog to recover the password
    private Dialog recoverPasswordDialog;
    private View recoverPasswordView;
    /**
     * Credentials from the last form submit. The login callback passes them to showRegisterDialog
     * when the server reports an unknown user.
     */
    private String current_passw, current_email;
    private void reloadUserData()
    {
        // The shared dialog is dismissed before either branch runs. On success a welcome toast
        // appears and the activity finishes. On failure, retry calls this method again, with no
        // limit on how many times.
        ConfigurationService.loadUserData(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                dismissDialog();
                if (success)
                {
                    Toast.makeText(LoginActivity.this, getString(R.string.loading_welcome), Toast.LENGTH_SHORT).show();

                    finishWithResult();

                } else {


                    // error can be null, and a null error takes the retry branch. Only codes of
                    // 501 and above go to the global handler, so a code of 500 shows the retry
                    // dialog.
                    if(error != null && error.code >= 501)
                    {
                        ServicesErrorHandler.globalErrorHandler(error,LoginActivity.this);
                    }else {

                        getLoadingDialog().showErrorWithMessage(getString(R.string.error_user_profile_load), false, new LoadingDialog.OnActionListener() {
                            @Override
                            public void onRetry() {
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
     * Asks the server to send a reset email. Retry calls this method again with the same address,
     * and success only hides the dialog and shows a toast.
     */
    private void resetPassword(final String email)
    {
        getLoadingDialog().showWithMessage(getResources().getString(R.string.login_dialog_login_message));
        ConfigurationService.resetPassword(email, new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {

                if (success) {

                    getLoadingDialog().hide();

                    Utils.toastMessageResetPasswordSent(LoginActivity.this,getString(R.string.login_recover_password_success)).show();

                } else {

                    if(error != null && error.code >= 501)
                    {
                        ServicesErrorHandler.globalErrorHandler(error,LoginActivity.this);
                    }else {

                        // The button texts are set on each use because showRegisterDialog and
                        // showRecoverPasswordDialog relabel the same shared dialog.
                        getLoadingDialog().setRetryButtonText(getString(R.string.loading_retry));
                        getLoadingDialog().setCancelButtonText(getString(R.string.loading_cancel));

                        getLoadingDialog().showErrorWithMessage(getString(R.string.error_recover_password), false, new LoadingDialog.OnActionListener() {
                            @Override
                            public void onRetry() {
                                resetPassword(email);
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
     * register is passed straight to the service; the register dialog's confirm button is the only
     * caller that passes true. The callback hides the shared dialog first, whatever the outcome.
     */
    private void login( String email, String pass, boolean register)
    {
        ConfigurationService.loginUser(email, pass,register, new ServiceUtils.ConnectionCompletionHandler() {
            @Override
            public void call(Object object, HttpURLConnection connection, Exception exception) {
                getLoadingDialog().hide();

                 // Any reply that is not an authentication object counts as an error, and that
                 // includes null.
                 boolean is_error = !(object instanceof GsonAuthenticationObject);

                if(is_error)
                {
                GsonOpen010Error open_error = null;
                    if (object instanceof GsonOpen010Error) {
                       open_error = (GsonOpen010Error) object;
                    }

                    // The description is tested against fixed substrings, and the first match
                    // wins. A code of 501 or above is checked before any text. For example, a
                    // description containing "invalid_grant" with code 400 opens the
                    // recover-password offer.
                    if (open_error != null && open_error.getDescription(getResources()) != null)
                    {
                        if (open_error.code >= 501)
                        {
                            ServicesErrorHandler.globalErrorHandler(open_error,LoginActivity.this);
                        }else if(open_error.getDescription(getResources()).contains("invalid_grant"))
                        {
                            showRecoverPasswordDialog();
                        }else if(open_error.getDescription(getResources()).contains("at least of 4 characters"))
                        {
                            Utils.toast(LoginActivity.this,getString(R.string.error_login_short_password)).show();
                        }else if(open_error.getDescription(getResources()).contains("Username was not found"))
                        {
                            // This uses the stored fields, not this call's parameters. login is
                            // only reached from the submit button, which sets those fields, or
                            // from the register dialog, which was built from them.
                            showRegisterDialog(current_email, current_passw);
                        }else if(open_error.getDescription(getResources()).contains("User is already registered"))
                        {
                            Utils.toast(LoginActivity.this,getString(R.string.error_user_already_registered)).show();
                        }else if(open_error.getDescription(getResources()).contains("Request error"))
                        {
                            Utils.toast(LoginActivity.this,getString(R.string.error_login_request)).show();
                        }
                        else {
                            Utils.toast(LoginActivity.this,getString(R.string.error_wrong_password)).show();
                        }
                    }else {
                        Utils.toast(LoginActivity.this,getString(R.string.error_user_login_invalid)).show();
                    }
                } else {
                    GsonAuthenticationObject auth_obj = (GsonAuthenticationObject) object;
                    // Three outcomes: a token saves the login and loads the profile, code "901"
                    // offers registration like "Username was not found", and anything else clears
                    // stored login data.
                    if(auth_obj.access_token != null) {
                        ApplicationUser.updateLoginData(auth_obj);
                        showWaitDialog(); // Mostrar al usuario en el diálogo que se están cargando sus datos
                        reloadUserData();
                    } else if(auth_obj.code != null && auth_obj.code.equals("901"))
                        showRegisterDialog(current_email, current_passw);
                    else {
                        ApplicationUser.deleteLoginData();
                        Utils.toast(LoginActivity.this,getString(R.string.error_user_login_invalid)).show();
                    }

                    // These three flags are set for every authentication object, including ones
                    // that held no token.
                    ApplicationController.setMyRequestsUpdatedDate(true);
                    ApplicationController.setFollowingRequestsUpdatedDate(true);
                    ApplicationController.setRequestsUpdatedDate(true);
                }
            }
        });
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        comeBackToPreviousActivity = getIntent().getBooleanExtra(ACTIVITY_FOR_RESULT,false);

        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_login));
        Button button_google= (Button)findViewById(R.id.google_button);
        TextView termsTextView = (TextView)findViewById(R.id.textView_tac);

        email_pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);

        mGoogleLoginService = new GoogleLoginService(this);

        // Restores the Google sign-in progress saved under the same key in onSaveInstanceState.
        if (savedInstanceState != null) {
            // STATE_DEFAULT is used when the bundle has no saved progress.
            mGoogleLoginService.setSignInProgress(savedInstanceState.getInt(GoogleLoginService.SAVED_PROGRESS, GoogleLoginService.STATE_DEFAULT));
        }


        facebookLoginService = new FacebookLoginService(this);
        // The Facebook UI helper needs each lifecycle call. It gets onCreate here, and onResume,
        // onPause, onSaveInstanceState and onActivityResult below.
        facebookLoginService.getUiHelper().onCreate(savedInstanceState);

        LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
        authButton.setReadPermissions(FacebookLoginService.FACEBOOK_PERMISSIONS);


        button_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                                        // Google login needs GET_ACCOUNTS. Without it, a
                                        // permission dialog is shown, and
                                        // onRequestPermissionsResult starts the Google login when
                                        // the permission is granted.
                                        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.GET_ACCOUNTS) ==
                                                PackageManager.PERMISSION_GRANTED)
                                        {
                                            mGoogleLoginService.loginWithGoogle();
                                        }else {

                                            List<String> permissionsRequest = new ArrayList<>();

                                            permissionsRequest.add(Manifest.permission.GET_ACCOUNTS);

                                            Utils.showPermissionDialog(LoginActivity.this, permissionsRequest);
                                        }

            }


        });

        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_tac = new Intent(LoginActivity.this, TermsActivity.class);
                // The switch in onActivityResult has no case for request code 9321; its result
                // only reaches the Facebook helper.
                startActivityForResult(intent_tac, 9321);
            }
        });


        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        // Kept in a field so the positive button can read the email typed in this dialog's own
        // field, not the one in the login form.
        recoverPasswordView = inflater.inflate(R.layout.custom_view_recover_password,null);
        builder.setView(recoverPasswordView);
        builder.setTitle(getString(R.string.login_recover_password_dialog_title));
        builder.setNegativeButton(getString(R.string.login_recover_password_dialog_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.login_recover_password_dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {String email = ((HintEditText) recoverPasswordView.findViewById(R.id.email)).getText().toString();
                if(email != null)
                {
                    resetPassword(email);
                }else {
                    Utils.toast(LoginActivity.this,getString(R.string.error_recover_password)).show();
                }
            }
        });


        username = (AutoHintEditText) findViewById(R.id.user_email);



        recoverPasswordDialog = builder.create();



        // The email suggestions are only filled when the permission is already granted; this code
        // does not ask for it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) ==
                PackageManager.PERMISSION_GRANTED)
        {
            Account[] accounts = AccountManager.get(this).getAccounts();
            Set<String> emailSet = new HashSet<>();
            for (Account account : accounts)
            {

                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                {
                    // The HashSet removes duplicate account names, so the list built from it has
                    // no guaranteed order.
                    emailSet.add(account.name);//emailSet will contain distinct email IDs
                }
            }
            List<String> emails = new ArrayList<>(emailSet);

            username.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emails));

        }








        TextView resetPasswordTextView = (TextView)findViewById(R.id.resetPasswordTextView);
        resetPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverPasswordDialog.show();
            }
        });
        password = (HintEditText) findViewById(R.id.user_password);
        Button button_submit = (Button)findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = username.getText().toString();
                String pass = password.getText().toString();
                // Checks run in order: blank email or password, then the email pattern, then a
                // minimum of 6 characters. For example, "abc12" is 5 characters and gets the
                // short-password toast.
                if(email != null && pass !=null && !pass.trim().isEmpty() && !email.trim().isEmpty()) {
                    Matcher matcher = email_pattern.matcher(email);
                    if(!matcher.matches())
                    {
                        Utils.toast(LoginActivity.this,getString(R.string.error_login_invalid_email)).show();
                    } else if( pass.length() < 6)
                    {
                        Utils.toast(LoginActivity.this,getString(R.string.error_login_short_password)).show();
                    }else {
                        getLoadingDialog().showWithMessage(getString(R.string.login_dialog_login_message));
                        // Stored before the call so the register offer in the callback can send
                        // the same credentials again.
                        current_passw = pass;
                        current_email= email;
                        login(email, pass,false);
                    }
                }else {
                    Utils.toast(LoginActivity.this,getString(R.string.error_login_empty_email_and_password)).show();
                }
            }
        });
    }




    /**
     * Only REQUEST_CODE_PERMISSIONS is handled. A cancelled request delivers empty arrays, which
     * leads to the denied toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            // Only the first result is read because the request made here asks for GET_ACCOUNTS
            // alone.
            case Utils.REQUEST_CODE_PERMISSIONS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mGoogleLoginService.loginWithGoogle();

                } else {

                    Utils.toast(this,getString(R.string.get_accounts_permission_denied)).show();

                }

                return;


        }
    }


    /**
     * Created on first use and then reused by every flow, so each caller sets its own texts before
     * showing it.
     */
    public LoadingDialog getLoadingDialog() {
        if(loadingDialog == null){

            loadingDialog = new LoadingDialog(this);

        }
        return loadingDialog;
    }

    @Override
    protected void onDestroy()
    {
        // Dismissed before super.onDestroy, while the activity window still exists.
        dismissDialog();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Saved under the same key that onCreate reads back.
        bundle.putInt(GoogleLoginService.SAVED_PROGRESS, mGoogleLoginService.getSignInProgress());
        facebookLoginService.getUiHelper().onSaveInstanceState(bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any menu item, including the home button, finishes with RESULT_OK even when no login has
        // happened.
        finishWithResult();
        return super.onOptionsItemSelected(item);
    }



    /**
     * Uses the dialog's error mode as a yes/no prompt. Retry means "register": it calls login with
     * register=true and then hides the dialog, and the login callback hides it again when the
     * reply arrives.
     */
    @Override
    public void showRegisterDialog(final String email, final String pass)
    {
        getLoadingDialog().setWaitTextViewText(getString(R.string.login_register_title));
        getLoadingDialog().setRetryButtonText(getString(R.string.login_register_positive_button));
        getLoadingDialog().setCancelButtonText(getString(R.string.login_register_negative_button));
        getLoadingDialog().showErrorWithMessage(getString(R.string.login_register_message), false, new LoadingDialog.OnActionListener() {
            @Override
            public void onRetry() {
                login(email, pass,true);
                getLoadingDialog().hide();
            }

            @Override
            public void onCancel() {
                getLoadingDialog().hide();
            }
        });
    }

    @Override
    public void showRecoverPasswordDialog()
    {
        // The labels are swapped against the callbacks: the retry button shows the "negative" text
        // and clears the password, while the cancel button shows the "positive" text and opens the
        // recover-password dialog.
        getLoadingDialog().setWaitTextViewText(getString(R.string.login_user_invalid_message));
        getLoadingDialog().setRetryButtonText(getString(R.string.login_user_invalid_negative_button));
        getLoadingDialog().setCancelButtonText(getString(R.string.login_user_invalid_positive_button));
        getLoadingDialog().showErrorWithMessage(getString(R.string.login_user_invalid_title), true, new LoadingDialog.OnActionListener() {
            @Override
            public void onCancel() {
                getLoadingDialog().hide();
                // Dismissing before showing starts the recover dialog from a closed state, even if
                // it was already on screen.
                recoverPasswordDialog.dismiss();
                recoverPasswordDialog.show();
            }

            @Override
            public void onRetry() {
                password.setText(null);
                getLoadingDialog().hide();
                recoverPasswordDialog.dismiss();
            }
        });
    }


    void finishWithResult() {
        // Both branches return RESULT_OK. They differ only in the intent: a caller that set
        // ACTIVITY_FOR_RESULT gets its own intent back, and other callers get an empty one.
        if(comeBackToPreviousActivity) {
            Intent returnIntent =getIntent() ;
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            Intent returnIntent =new Intent() ;
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }


    /** --------------------------------------------------------------------------------------------
     **
     ** METODOS RELACIONADOS CON FACEBOOK
     **
     --------------------------------------------------------------------------------------------*/

    @Override
    protected void onResume()
    {
        facebookLoginService.getUiHelper().onResume();
        activityVisible=true;
        super.onResume();
    }

    @Override
    protected void onPause()
    {


        facebookLoginService.getUiHelper().onPause();
        // The dialog is dismissed on pause, so any running login, reset or profile dialog closes
        // when the screen is left. The network callbacks can still run later.
        dismissDialog();
        activityVisible=false;
        super.onPause();

    }

    /** --------------------------------------------------------------------------------------------
     **
     ** METODOS RELACIONADOS CON GOOGLE+
     **
     --------------------------------------------------------------------------------------------*/

    @Override
    public void onStart()
    {
        // The Google client connects in onStart and disconnects in onStop, so it is only connected
        // while the activity is started.
        mGoogleLoginService.connect();
        super.onStart();
    }

    @Override
    public void onStop()
    {
        mGoogleLoginService.disconnect();
        dismissDialog();
        super.onStop();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent ) {
        switch (requestCode) {
            // RC_SIGN_IN belongs to the Google sign-in flow. Every result, including that one,
            // is also forwarded to the Facebook helper.
            case GoogleLoginService.RC_SIGN_IN:

                // Only the result code is passed on. The returned intent goes to the Facebook
                // helper alone.
                mGoogleLoginService.processActivityResult(resultCode);


                break;
            // After the consent screen the token is fetched again.
            case GoogleLoginService.REQUEST_AUTHORIZATION:
                // The token is requested again only if the user accepted on the consent screen.
                if (resultCode == RESULT_OK)
                    mGoogleLoginService.loginWithGoogle();
                break;
        }


        // Every result reaches the Facebook helper, including the two Google codes and the terms
        // screen's 9321.
        facebookLoginService.getUiHelper().onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onLoginSuccessful()
    {
        // Follows the same path as a password login once a token is saved: a wait dialog, then the
        // profile load.
        showWaitDialog();
        reloadUserData();
    }

    @Override
    public void showWaitDialog()
    {
        // While the activity is not visible nothing is shown, but the profile load still runs and
        // dismisses the dialog when it finishes.
        if(activityVisible) {

            getLoadingDialog().showWithMessage(getResources().getString(R.string.login_process));
        }
    }

    @Override
    public void dismissDialog()
    {


        // The field is checked before the getter so that no dialog is created just to be
        // dismissed. A hidden dialog still holds its window, so it is dismissed too.
        if (loadingDialog != null) {
            getLoadingDialog().dismiss();
        }
    }
}
