/*
 * Lets the signed-in user edit their profile on two pager pages, data and configuration, under a
 * header with avatar and nickname. onPostCreate shows a progress dialog and reloads the user from
 * the server. The reload's callback runs initView whatever the outcome, wiring the submit button,
 * tabs and pager. Submitting copies the data page's fields into the shared user object and sends
 * it with ConfigurationService.updateUserData. The returned user is then stored, or the server's
 * error text becomes a message. With UPDATE_FOR_SEND_REQUEST set, a successful save and every exit
 * go through finishWithResult.
 */
package com.zenvemex.iyc.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.fragment.UserConfigFragment;
import com.zenvemex.iyc.fragment.UserDataFragment;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.model.gson.GsonUser;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.net.HttpURLConnection;

public class UserActivity extends BaseActionBarActivity {
	/**
	 * Two fixed pages: position 0 is the data page and any other position is the configuration
	 * page. getItem and instantiateItem both keep the activity's userData and userConfig fields
	 * pointing at the live fragments, which updateUserData reads.
	 */
	class UserAdapter extends FragmentPagerAdapter {
		UserAdapter(final FragmentManager fm) {
			super(fm);
		}

		/**
		 * A recreated screen's pager gets its restored pages here without getItem, so they are
		 * stored too, and both pages edit the configuration page's copy of the user.
		 */
		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				UserActivity.this.userData = (UserDataFragment) fragment;
			} else {
				UserActivity.this.userConfig = (UserConfigFragment) fragment;
				UserActivity.this.user = UserActivity.this.userConfig.user;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(final int position) {
			// Called only for pages the fragment manager does not already hold. Each new page gets
			// the activity's current user, so initView sets user before it attaches this adapter.
			Fragment fragment;
			if (position == 0) {
				UserActivity.this.userData = UserDataFragment.newInstance(UserActivity.this.user);
				fragment = UserActivity.this.userData;
			} else {
				UserActivity.this.userConfig = UserConfigFragment.newInstance(UserActivity.this.user);
				fragment = UserActivity.this.userConfig;
			}
			return fragment;
		}
	}

	/**
	 * Boolean intent extra. When true, a successful save closes the screen, and every exit reports
	 * whether the first and last name are set.
	 */
	public static final String UPDATE_FOR_SEND_REQUEST = "update_for_send_request";

	private TextView nick;

	private CircledImageView user_image;
	private DisplayImageOptions optionsThumb;
	private ViewPager pager;
	private UnderlinePageIndicator indicator;
	private UserAdapter userAdapter;
	private UserDataFragment userData;
	private UserConfigFragment userConfig;
	private ApplicationUser user;
	private TextView dataTabTextView;
	private TextView configTabTextView;
	private ProgressDialog dialog;
	private View headerLayout;
	private View tabsLayout;
	private Button submitButton;
	boolean update_profile_to_send_request = false;

	private void reloadUserData() {
		// The callback runs initView before dismissing the dialog, even on failure, so the pages
		// and submit button are ready with whatever user data is stored.
		ConfigurationService.loadUserData(new ServiceUtils.CompletionHandlerWithError() {
			@Override
			public void call(final boolean success, final GsonOpen010Error error) {
				UserActivity.this.initView();
				UserActivity.this.dialog.dismiss();
				if (success) {
					UserActivity.this.updateAvatarAndNickname();
				} else if ((error != null) && (error.code >= 501)) {
					ServicesErrorHandler.globalErrorHandler(error, UserActivity.this);
				}
			}
		});
	}

	public void updateUserData() {
		this.dialog.show();

		// Each field is read on its own. If the data page or one of its fields does not exist yet,
		// the NullPointerException is swallowed and the user keeps its old value, or the password
		// stays null.
		try {
			this.user.setFirst_name(this.userData.editTextFirstName.getText().toString());
		} catch (final NullPointerException e) {
		}

		try {
			this.user.setLast_name(this.userData.editTextLastName.getText().toString());
		} catch (final NullPointerException e) {
		}

		try {
			this.user.setNickname(this.userData.editTextUsername.getText().toString());
		} catch (final NullPointerException e) {
		}

		String oldPassword = null;
		try {
			oldPassword = this.userData.editTextOldPass.getText().toString();
		} catch (final NullPointerException e) {
		}

		String newPassword = null;
		try {
			newPassword = this.userData.editTextNewPass.getText().toString();
		} catch (final NullPointerException e) {
		}

		// Success is decided by the response type alone: a GsonUser means the save went through,
		// and anything else, including null, is an error.
		ConfigurationService.updateUserData(this.user, oldPassword, newPassword, new ServiceUtils.ConnectionCompletionHandler() {
			@Override
			public void call(final Object response, final HttpURLConnection connection, final Exception exception) {
				boolean isError = false;
				if (!(response instanceof GsonUser)) {
					isError = true;
				}

				if (UserActivity.this.dialog.isShowing()) {
					UserActivity.this.dialog.dismiss();
				}

				if (isError) {
					// The server keeps the stored nickname.
					UserActivity.this.user.setNickname(ApplicationController.getUserOrStored().getNickname());
					// Only a GsonOpen010Error response carries a description; any other error ends
					// in the generic update-failed message.
					GsonOpen010Error error = null;
					if (response instanceof GsonOpen010Error) {
						error = (GsonOpen010Error) response;
					}
					if ((error != null) && (error.getDescription(UserActivity.this.getResources()) != null)) {
						// Descriptions are matched by substring, in order, and the first match
						// wins. For example, "Nickname is too short" shows the short-nickname
						// message, and its listener puts the restored stored nickname back into
						// the username field.
						if (error.getDescription(UserActivity.this.getResources()).contains("Nickname was not found")) {
							Utils.toast(UserActivity.this, UserActivity.this.getString(R.string.error_user_profile_nickname_not_found)).show();
						} else if (error.getDescription(UserActivity.this.getResources()).contains("Nickname is too short")) {
							Utils.toast(UserActivity.this, UserActivity.this.getString(R.string.error_user_profile_nickname_short), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									UserActivity.this.userData.editTextUsername.setText(UserActivity.this.user.getNickname());
								}
							}).show();
						} else if (error.getDescription(UserActivity.this.getResources()).contains("Nickname already exists")) {
							Utils.toast(UserActivity.this, UserActivity.this.getString(R.string.error_user_profile_nickname_already_exists), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									UserActivity.this.userData.editTextUsername.setText(UserActivity.this.user.getNickname());
								}
							}).show();
						} else if (error.getDescription(UserActivity.this.getResources()).contains("Password must be different")) {
							Utils.toast(UserActivity.this, UserActivity.this.getString(R.string.error_user_profile_nickname_already_exist), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									UserActivity.this.userData.editTextNewPass.setText(null);
								}
							}).show();
							UserActivity.this.userData.editTextNewPass.setText(null);
						} else if (error.getDescription(UserActivity.this.getResources()).contains("Old password do not match")) {
							// A wrong old password clears both password fields when the listener
							// fires, so the user types both again.
							Utils.toast(UserActivity.this, UserActivity.this.getString(R.string.error_user_profile_invalid_password), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									UserActivity.this.userData.editTextOldPass.setText(null);
									UserActivity.this.userData.editTextNewPass.setText(null);
								}
							}).show();
						} else if (error.getDescription(UserActivity.this.getResources()).contains("Password must at least of 4 characters length")) {
							Utils.toast(UserActivity.this, UserActivity.this.getString(R.string.error_user_profile_password_short), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									UserActivity.this.userData.editTextNewPass.setText(null);
								}
							}).show();
						} else if (error.getDescription(UserActivity.this.getResources()) != null) {
							// A description that matches none of the checks above is shown as the
							// server's own text.
							Utils.toast(UserActivity.this, error.getDescription(UserActivity.this.getResources())).show();
						} else {
							Utils.toast(UserActivity.this, UserActivity.this.getString(R.string.error_user_profile_send_data_failed)).show();
						}

					} else {
						Utils.toast(UserActivity.this, UserActivity.this.getString(R.string.error_user_profile_update)).show();
					}
				} else {
					// Any exception while applying the saved user, such as a missing data page, is
					// printed and the screen stays open.
					try {
						// Only an accepted save reaches the app's user, which the header shows.
						final GsonUser user = (GsonUser) response;
						ApplicationController.getUserOrStored().updateUserData(user);
						UserActivity.this.updateAvatarAndNickname();
						Toast.makeText(UserActivity.this.getBaseContext(), UserActivity.this.getString(R.string.user_profile_updated), Toast.LENGTH_SHORT).show();
						// Limpiamos los campos
						UserActivity.this.userData.editTextOldPass.setText(null);
						UserActivity.this.userData.editTextNewPass.setText(null);

						// In send-request mode a successful save closes the screen at once through
						// finishWithResult, which still checks the names.
						if (UserActivity.this.update_profile_to_send_request) {
							// Actualizada la información y vengo por una solicitud
							UserActivity.this.finishWithResult();
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.optionsThumb = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

		this.setContentView(R.layout.activity_user);
		Utils.setToolbarTitleAndFontColor(this, this.getString(R.string.title_user_activity));
		this.pager = (ViewPager) this.findViewById(R.id.content_pager_user);
		this.userAdapter = new UserAdapter(this.getSupportFragmentManager());
		this.indicator = (UnderlinePageIndicator) this.findViewById(R.id.indicator_user);
		this.headerLayout = this.findViewById(R.id.relativeLayout);
		this.tabsLayout = this.findViewById(R.id.LinearLayout2);
		this.dataTabTextView = (TextView) this.findViewById(R.id.textView_1);
		this.configTabTextView = (TextView) this.findViewById(R.id.textView_2);
		this.user_image = (CircledImageView) this.findViewById(R.id.imageView_bitmap);
		this.submitButton = (Button) this.findViewById(R.id.button_submit);
		this.nick = (TextView) this.findViewById(R.id.textView_nick);

		this.dialog = new ProgressDialog(this);
		this.dialog.setMessage(this.getString(R.string.wait));
		this.dialog.setCancelable(true);

		// top Level layout
		final View activityRootView = this.findViewById(R.id.main_layout);
		// Worked example: a 1920-pixel root over a 1100-pixel content view gives a difference of
		// 820, above 400, so the header, tabs and indicator hide. When the difference drops back
		// to 400 or less, they show again. The check runs on every global layout pass.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				final int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 400) { // if more than 400 pixels, its
					// probably a keyboard...
					UserActivity.this.indicator.setVisibility(View.GONE);
					UserActivity.this.headerLayout.setVisibility(View.GONE);
					UserActivity.this.tabsLayout.setVisibility(View.GONE);

				} else {
					UserActivity.this.indicator.setVisibility(View.VISIBLE);
					UserActivity.this.headerLayout.setVisibility(View.VISIBLE);
					UserActivity.this.tabsLayout.setVisibility(View.VISIBLE);

				}
			}
		});
		this.user_image.requestFocus();

		// Read from the launching intent and false when the extra is absent.
		this.update_profile_to_send_request = this.getIntent().getBooleanExtra(UPDATE_FOR_SEND_REQUEST, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The toolbar title and home share one path, so both end in finishWithResult like the back
		// key.
		case android.R.id.title:
		case android.R.id.home:
			this.finishWithResult();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Outside send-request mode it only finishes and leaves the default result. In that mode it
	 * returns RESULT_OK only when the current user exists with non-empty first and last names. A
	 * filled first name with an empty last name gives RESULT_CANCELED.
	 */
	private void finishWithResult() {
		if (this.update_profile_to_send_request) {
			if ((ApplicationUser.getCurrentUser() != null) && !TextUtils.isEmpty(ApplicationUser.getCurrentUser().getFirst_name()) && !TextUtils.isEmpty(ApplicationUser.getCurrentUser().getLast_name())) {
				this.setResult(RESULT_OK);
				this.finish();
			} else {
				this.setResult(RESULT_CANCELED);
				this.finish();
			}
		} else {
			this.finish();
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The dialog goes up before the reload, and user is taken from stored data, so it is set
		// even before the server answers.
		this.dialog.show();
		this.user = ApplicationController.getUserOrStored();
		this.reloadUserData();

	}

	private void initView() {

		// The submit listener is set only here, so submitting works only after the reload's
		// callback has run initView.
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				UserActivity.this.updateUserData();

			}
		});

		this.updateAvatarAndNickname();
		// Both pages edit, and updateUserData sends, this one copy of the stored user.
		this.user = ApplicationUser.getCurrentUser();
		// Attaching the adapter makes the pager create or restore its pages, and new pages pick up
		// user as it stands at this point.
		this.pager.setAdapter(this.userAdapter);
		this.pager.setAlwaysDrawnWithCacheEnabled(false);
		this.pager.setWillNotCacheDrawing(true);

		this.configTabTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Tab labels move the pager through the indicator; page 1 is the configuration
				// page.
				UserActivity.this.indicator.setCurrentItem(1);

			}
		});

		this.dataTabTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				UserActivity.this.indicator.setCurrentItem(0);
			}
		});

		this.indicator.setSelectedColor(this.getResources().getColor(R.color.black));
		this.indicator.setBackgroundColor(this.getResources().getColor(R.color.grey));
		// The very long fade delay and fade length keep the underline from fading out in practice.
		this.indicator.setFadeDelay(1000000);
		this.indicator.setFadeLength(1000000);
		this.indicator.setViewPager(this.pager);

		// Page changes reach this listener through the indicator, which was bound to the pager
		// just before.
		this.indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(final int state) {
			}

			@Override
			public void onPageSelected(final int position) {
				// The selected tab label turns black and the other turns grey; position 0 is the
				// data tab and any other position the configuration tab.
				if (position == 0) {
					UserActivity.this.dataTabTextView.setTextColor(UserActivity.this.getResources().getColor(R.color.black));
					UserActivity.this.configTabTextView.setTextColor(UserActivity.this.getResources().getColor(R.color.grey));
				} else {
					UserActivity.this.dataTabTextView.setTextColor(UserActivity.this.getResources().getColor(R.color.grey));
					UserActivity.this.configTabTextView.setTextColor(UserActivity.this.getResources().getColor(R.color.black));

				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		// A loading dialog still up goes with the screen, so its window does not leak and the
		// reload's later callback finds it closed.
		if (this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back also goes through finishWithResult, so the caller gets the same result as from the
		// toolbar.
		this.finishWithResult();
	}

	private void updateAvatarAndNickname() {
		// Reads the saved user on every call, so the header shows the latest saved data, and not
		// the copy that the pages edit.
		final ApplicationUser user = ApplicationController.getUserOrStored();
		// Without a stored user, only the nickname is cleared. An avatar that is null or not a
		// valid URL shows the placeholder drawable.
		if (user != null) {
			if (this.nick == null) {
				this.nick = (TextView) this.findViewById(R.id.textView_nick);
			}
			this.nick.setText(user.getNickname());
			if ((user.getAvatar() != null) && URLUtil.isValidUrl(user.getAvatar())) {
				ImageLoader.getInstance().displayImage(user.getAvatar(), this.user_image, this.optionsThumb);
			} else {
				this.user_image.setImageResource(R.drawable.no_image_cuad);
			}
		} else {
			this.nick.setText(null);
		}

	}

}
