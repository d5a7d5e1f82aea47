/*
 * Drives the app's account screens under Robolectric against a StubServer that setUp starts and
 * tearDown stops around every test. Each test checks both the visible dialogs and what the server
 * stored. Helpers fill and submit the sign-in form and read the latest alert or loading dialog.
 * Tests that need a signed-in user call TestServer.signIn and loadCity first. Asynchronous work is
 * waited out with TestServer.await, and rotation tests hold AsyncTask work in a list through
 * ShadowPausedAsyncTask so that a recreate lands while a load is still pending.
 */
package com.zenvemex.iyc.users;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestServer;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.ProfileActivity;
import com.zenvemex.iyc.activity.UserActivity;
import com.zenvemex.iyc.service.FacebookLoginService;
import com.zenvemex.iyc.service.notification.StorageGCM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * A fresh server per test; tests read its stored users through getUser to see what the app
     * actually sent.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so a server is never left running.
        server.stop();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Null when no alert has been shown yet; await conditions compare with text(...).equals(...),
     * which is simply false for null.
     */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Reads the app's wait dialog, whose custom layout has messageTextView.
     */
    private static String loadingMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.messageTextView);
        // message is tested first, so a null dialog never reaches isShowing; a hidden dialog gives
        // null so its old text cannot satisfy a wait.
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }

    /**
     * Fills both fields and clicks submit without waiting; form validation shows its alert at
     * once, so callers may assert right after.
     */
    private static void submit(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.user_email)).setText(email);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
        login.findViewById(R.id.button_submit).performClick();
    }

    @Test
    public void signInFormRefusesEmptyMalformedAndShortInput() {
        // Each submit replaces the latest alert, so each assertion reads the message for that
        // submission: an empty email, then an address without a dot in the domain, then a
        // five-character password.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        submit(login, "", "secret1");
        assertEquals(text(R.string.error_login_empty_email_and_password), alertMessage());
        submit(login, "ana@example", "secret1");
        assertEquals(text(R.string.error_login_invalid_email), alertMessage());
        submit(login, "ana@example.org", "short");
        assertEquals(text(R.string.error_login_short_password), alertMessage());
    }

    @Test
    public void unknownEmailIsOfferedRegistrationThenSignedInWithPushId() {
        StorageGCM.registerInBackground(RuntimeEnvironment.getApplication());
        TestServer.await(() -> !StorageGCM.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        submit(login, "new.user@example.org", "newpass1");
        // For an unknown email, the wait dialog turns into an offer to register, and its retry
        // button performs the registration.
        TestServer.await(() -> text(R.string.login_register_message).equals(loadingMessage()));
        ShadowDialog.getLatestDialog().findViewById(R.id.retryButton).performClick();
        // A finishing login screen is the sign of success here, after which the session and cached
        // user are checked.
        TestServer.await(() -> login.isFinishing());
        assertTrue(ApplicationUser.isUserLoggedIn());
        assertEquals("new.user@example.org", ApplicationController.getUser().getEmail());
        JsonObject user = server.getUser("new.user@example.org");
        assertEquals(StorageGCM.getRegistrationId(RuntimeEnvironment.getApplication()), user.get("notification_account_code").getAsString());
    }

    @Test
    public void wrongPasswordOffersRecoveryWhichReportsSent() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        submit(login, "ana@example.org", "wrongpass");
        // A wrong password shows login_user_invalid_title in the same wait dialog; its cancel
        // button opens the recovery alert.
        TestServer.await(() -> text(R.string.login_user_invalid_title).equals(loadingMessage()));
        // Kept so the dialog's window can be checked after the screen is destroyed.
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.findViewById(R.id.cancelButton).performClick();
        AlertDialog recover = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(recover.isShowing());
        ((EditText) recover.findViewById(R.id.email)).setText("ana@example.org");
        recover.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> text(R.string.login_recover_password_success).equals(alertMessage()));
        // The server marks the recovery request, and asking for recovery does not sign the user
        // in.
        assertTrue(server.getUser("ana@example.org").has("password_recovery_requested_at"));
        assertFalse(ApplicationUser.isUserLoggedIn());
        // the hidden wait dialog leaves with the screen
        screen.pause().stop().destroy();
        // A detached decor view means the dialog's window was removed with the activity, not just
        // hidden.
        assertFalse(wait.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void profileShowsNicknameAndCountsAndLogoutClearsSession() throws Exception {
        TestServer.signIn();
        TestServer.loadCity("J1");
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        TextView own = (TextView) profile.findViewById(R.id.ownRequestsCountTextView);
        // textView5 holds the followed-requests count; both counts come from the server's data for
        // city J1.
        TextView followed = (TextView) profile.findViewById(R.id.textView5);
        // Counts arrive asynchronously, so both are awaited before the nickname is read.
        TestServer.await(() -> own.getText().toString().equals("2") && followed.getText().toString().equals("2"));
        assertEquals("ana", ((TextView) profile.findViewById(R.id.textView_nick)).getText().toString());

        profile.findViewById(R.id.button_logout).performClick();
        assertTrue(profile.isFinishing());
        // Logout finishes the screen and clears the signed-in state at once, while the refresh
        // token is cleared later and must be awaited.
        assertFalse(ApplicationUser.isUserLoggedIn());
        TestServer.await(() -> ApplicationUser.getRefreshToken() == null);
    }

    @Test
    public void profileRotatedWhileItsUserLoadsLeavesNoDialogUp() throws Exception {
        TestServer.signIn();
        TestServer.loadCity("J1");
        // With the avatar cleared, opening the profile shows a loading dialog, as asserted below.
        ApplicationController.getUser().setAvatar(null);
        ArrayList<Runnable> later = new ArrayList<>();
        // Every AsyncTask body is collected in later instead of running, so the user load is still
        // pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        profile.recreate();
        // Recreating must take down the old instance's loading dialog, even though its load has
        // not finished.
        assertFalse(loading.isShowing());
        // The default executor is restored before the held tasks run by hand; the recreated screen
        // must still end up showing the nickname.
        ShadowPausedAsyncTask.reset();
        for (Runnable task : later)
            task.run();
        TestServer.await(() -> "ana".equals(((TextView) profile.get().findViewById(R.id.textView_nick)).getText().toString()));
    }

    @Test
    public void sessionStaysSignedInWhenTheAppStartsAgain() {
        TestServer.signIn();
        ((ApplicationController) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(ApplicationUser.isUserLoggedIn());
        assertEquals("ana", ApplicationController.getUser().getNickname());
    }

    @Test
    public void profileEditsReachServerAndRejectedNicknameShowsMessage() throws Exception {
        TestServer.signIn();
        TestServer.loadCity("J1");
        UserActivity edit = Robolectric.setupActivity(UserActivity.class);
        // The form fields and switches appear only after the user loads, so both are awaited
        // before editing.
        TestServer.await(() -> edit.findViewById(R.id.user_first_name) != null && edit.findViewById(R.id.imageView_1_left) != null);
        TextView header = (TextView) edit.findViewById(R.id.textView_nick);
        ((EditText) edit.findViewById(R.id.user_first_name)).setText("Anna");
        ((EditText) edit.findViewById(R.id.user_username)).setText("annie");
        // imageView_1_left is the phone switch for request notifications; after submit the server
        // holds requests false while comments stay true.
        edit.findViewById(R.id.imageView_1_left).performClick();
        edit.findViewById(R.id.button_submit).performClick();
        // The header changes only once the server accepts the edit, so waiting on it also waits
        // for the save.
        TestServer.await(() -> "annie".equals(header.getText().toString()));
        JsonObject user = server.getUser("ana@example.org");
        assertEquals("Anna", user.get("first_name").getAsString());
        assertEquals("annie", user.get("nickname").getAsString());
        assertFalse(user.getAsJsonObject("app_notification").get("requests").getAsBoolean());
        assertTrue(user.getAsJsonObject("app_notification").get("comments").getAsBoolean());

        EditText nickname = (EditText) edit.findViewById(R.id.user_username);
        // "ab" is refused as too short: the server, the header and the cached user all keep
        // "annie".
        nickname.setText("ab");
        edit.findViewById(R.id.button_submit).performClick();
        TestServer.await(() -> text(R.string.error_user_profile_nickname_short).equals(alertMessage()));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal alert is built on the edit activity itself, reached as the base context of
        // the dialog's wrapped context.
        assertSame(edit, ((ContextWrapper) refused.getContext()).getBaseContext());
        assertEquals("annie", server.getUser("ana@example.org").get("nickname").getAsString());
        assertEquals("annie", header.getText().toString());
        assertEquals("annie", ApplicationController.getUser().getNickname());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the OK click run; afterwards the field shows
        // "annie" again instead of "ab".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("annie", nickname.getText().toString());
    }

    @Test
    public void notificationSwitchesWorkAfterTheScreenTurns() throws Exception {
        TestServer.signIn();
        TestServer.loadCity("J1");
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
        TestServer.await(() -> controller.get().findViewById(R.id.imageView_1_left) != null);
        controller.recreate();
        UserActivity edit = controller.get();
        TestServer.await(() -> edit.findViewById(R.id.imageView_1_left) != null);
        ImageView phone = (ImageView) edit.findViewById(R.id.imageView_1_left);
        // getCreatedFromResId identifies which drawable is set: the switch starts on after the
        // recreate, and one click turns it off, so the new instance's views respond.
        assertEquals(R.drawable.alert_phone_on, shadowOf(phone.getDrawable()).getCreatedFromResId());
        phone.performClick();
        assertEquals(R.drawable.alert_phone_off, shadowOf(phone.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void profileSettingChangedBeforeRotationsReachesTheServer() throws Exception {
        TestServer.signIn();
        TestServer.loadCity("J1");
        ArrayList<Runnable> later = new ArrayList<>();
        // The same held-executor approach as the profile rotation test lets the first recreate
        // land while the user is still loading.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        ActivityController<UserActivity> edit = Robolectric.buildActivity(UserActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // rotated while the user loads, then again once the pages are up and a setting is changed
        edit.recreate();
        assertFalse(loading.isShowing());
        ShadowPausedAsyncTask.reset();
        for (Runnable task : later)
            task.run();
        // Waits for the pages and for the latest dialog to be hidden before changing the phone
        // setting.
        TestServer.await(() -> edit.get().findViewById(R.id.imageView_1_left) != null && !ShadowDialog.getLatestDialog().isShowing());
        edit.get().findViewById(R.id.imageView_1_left).performClick();
        edit.recreate();
        TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Lets main-looper work delayed by up to one second run before submitting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        edit.get().findViewById(R.id.button_submit).performClick();
        // The server must end with requests false, so a change made before the second rotation
        // survives it.
        TestServer.await(() -> !server.getUser("ana@example.org").getAsJsonObject("app_notification").get("requests").getAsBoolean());
    }

    @Test
    public void googleSignInWithAnAccountOnTheHostEndsSignedIn() {
        // With a Google account on the device and GET_ACCOUNTS granted, the stub GoogleApiClient
        // connects and GoogleAuthUtil issues a token.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ana@example.org", "com.google"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TestServer.await(() -> true);
        // Connected before the click, the service signs in with the account at once.
        login.findViewById(R.id.google_button).performClick();
        TestServer.await(() -> login.isFinishing());
        assertTrue(ApplicationUser.isUserLoggedIn());
        assertEquals("ana", ApplicationController.getUser().getNickname());
    }

    /**
     * Makes a new opened session from a fixed token each time it is called; each sign-in attempt
     * uses its own session.
     */
    private static Session openFacebookSession(Activity login) {
        Session session = new Session(login);
        session.open(AccessToken.createFromExistingAccessToken("fb-token-eva", null, null, AccessTokenSource.WEB_VIEW, null), null);
        return session;
    }

    @Test
    public void facebookSessionOnceOpenSignsIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        GraphUser eva = GraphObject.Factory.create(GraphUser.class);
        eva.setFirstName("Eva");
        eva.setLastName("Sol");
        // A server that fails is told to the user; the next try signs in.
        server.setForcedError(503);
        new FacebookLoginService(login).loginFacebookUser(eva, openFacebookSession(login));
        TestServer.await(() -> text(R.string.error_user_facebook_authentication).equals(alertMessage()));
        // Zero turns the forced error off, so the second attempt reaches the server normally.
        server.setForcedError(0);
        new FacebookLoginService(login).loginFacebookUser(eva, openFacebookSession(login));
        TestServer.await(() -> login.isFinishing());
        assertTrue(ApplicationUser.isUserLoggedIn());
        // The first name comes from the GraphUser passed in, so the signed-in user was built from
        // the Facebook profile.
        assertEquals("Eva", ApplicationController.getUser().getFirst_name());
    }
}
