/*
 * Shows the signed-in user's profile: nickname, avatar, and counts of the user's own and followed
 * requests. It also links to the edit screen, both request lists and logout. onCreate fills the
 * counts from locally stored requests at once, then asks JurisdictionService to reload each list
 * and rewrites the matching count only if that load succeeds. onPostCreate shows the stored user's
 * avatar and nickname, or first loads user data from the server behind a progress dialog when the
 * user, avatar or nickname is missing. Server errors with a code of 501 or more go to the shared
 * error handler, and other failures leave the screen as it was.
 */
package com.zenvemex.iyc.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.activity.request.UserFollowsRequestsListActivity;
import com.zenvemex.iyc.activity.request.UserRequestsListActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;

public class ProfileActivity extends BaseActionBarActivity
{

	private DisplayImageOptions optionsThumb;
	private CircledImageView user_image;
	private TextView ownRequestsCountTextView;
	private TextView followingRequestsCountTextView;
	/**
	 * The user whose nickname and avatar are shown. It is null until onPostCreate reads it, and it
	 * is replaced after a successful server load.
	 */
	private ApplicationUser user;
	private TextView nick;
	/**
	 * Loading dialog for the user data fetch. It is cancelable, and closing it does not stop the
	 * load, whose callback checks isShowing before dismissing.
	 */
	private ProgressDialog dialog;

	/**
	 * Results from the edit screen and both lists, started with codes 11, 12 and 35, are handed
	 * only to the base class.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Thumbnail options: the view is cleared before each load, the memory cache is on and the
		// disk cache off, images are downsampled by powers of two, pixels use RGB_565 (2 bytes
		// each instead of 4) and EXIF orientation is honoured.
		this.optionsThumb = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

		this.setContentView(R.layout.activity_profile);
		Utils.setToolbarTitleAndFontColor(this, this.getString(R.string.title_user_profile));
		this.ownRequestsCountTextView = (TextView) this.findViewById(R.id.ownRequestsCountTextView);
		this.followingRequestsCountTextView = (TextView) this.findViewById(R.id.textView5);

		final TextView editTextView = (TextView) this.findViewById(R.id.go_edit);
		editTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final Intent intent = new Intent(ProfileActivity.this, UserActivity.class);
				ProfileActivity.this.startActivityForResult(intent, 11);
			}
		});

		final RelativeLayout ownRequestsLayout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
		ownRequestsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final Intent intent = new Intent(ProfileActivity.this, UserRequestsListActivity.class);
				ProfileActivity.this.startActivityForResult(intent, 12);
			}
		});

		final RelativeLayout followingRequestsLayout = (RelativeLayout) this.findViewById(R.id.relativeLayout3);
		followingRequestsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				ProfileActivity.this.startActivityForResult(new Intent(ProfileActivity.this, UserFollowsRequestsListActivity.class), 35);

			}

		});

		final Button button_logout = (Button) this.findViewById(R.id.button_logout);
		button_logout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Logs out through ConfigurationService, then finishes with RESULT_OK so the
				// opener sees a normal close.
				ConfigurationService.logoutUser();
				ProfileActivity.this.setResult(RESULT_OK);
				ProfileActivity.this.finish();
			}
		});
		this.user_image = (CircledImageView) this.findViewById(R.id.imageView_bitmap);
		this.nick = (TextView) this.findViewById(R.id.textView_nick);

		this.dialog = new ProgressDialog(this);
		this.dialog.setMessage(this.getString(R.string.profile_dialog_loading));
		this.dialog.setCancelable(true);
		// Counts come first from locally stored requests, so numbers show before the network loads
		// finish. For example, 3 stored own requests show as 3 until loadMyRequests succeeds.
		final int myRequestsCount = Request.getMyRequestCount();
		ProfileActivity.this.ownRequestsCountTextView.setText(String.valueOf(myRequestsCount));

		final int followingRequestsCount = Request.getFollowingRequestCount();
		ProfileActivity.this.followingRequestsCountTextView.setText(String.valueOf(followingRequestsCount));

		JurisdictionService.loadMyRequests(new ServiceUtils.CompletionHandlerWithError()
		{
			@Override
			public void call(final boolean success, final GsonOpen010Error error)
			{
				// Only a successful load re-reads the count; a failure keeps the number taken from
				// local data.
				if (success)
				{
					final int myNewRequestsCount = Request.getMyRequestCount();
					ProfileActivity.this.ownRequestsCountTextView.setText(String.valueOf(myNewRequestsCount));
				}
				else if ((error != null) && (error.code >= 501))
				{
					// Only error codes of 501 or higher reach the global handler. A code of 500 or
					// a null error is passed over quietly, and the local count stays.
					ServicesErrorHandler.globalErrorHandler(error, ProfileActivity.this);
				}

			}
		});

		JurisdictionService.loadFollowingRequests(new ServiceUtils.CompletionHandlerWithError()
		{

			@Override
			public void call(final boolean success, final GsonOpen010Error error)
			{
				if (success)
				{
					final int newfollowingRequestsCount = Request.getFollowingRequestCount();
					ProfileActivity.this.followingRequestsCountTextView.setText(String.valueOf(newfollowingRequestsCount));
				}
				else if ((error != null) && (error.code >= 501))
				{
					ServicesErrorHandler.globalErrorHandler(error, ProfileActivity.this);
				}
			}
		});

	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		this.user = ApplicationController.getUserOrStored();
		// Any one of a missing user, avatar or nickname forces a server load. For example, a
		// stored user with a nickname but a null avatar still triggers loadUserData.
		final boolean needToLoadUserData = (this.user == null) || (this.user.getAvatar() == null) || (this.user.getNickname() == null);
		if (!needToLoadUserData) // We have User data
		{
			this.updateAvatarAndNickname();
		}
		else
		{
			this.dialog.show();

			ConfigurationService.loadUserData(new ServiceUtils.CompletionHandlerWithError()
			{
				@Override
				public void call(final boolean success, final GsonOpen010Error error)
				{
					// The dialog may already be gone, cancelled by the user or dismissed in
					// onDestroy, so it is dismissed only while still showing.
					if (ProfileActivity.this.dialog.isShowing())
					{
						ProfileActivity.this.dialog.dismiss();
					}
					if (success)
					{
						// The user is read again after the load, because the object held before
						// may be null or out of date.
						ProfileActivity.this.user = ApplicationController.getUserOrStored();
						ProfileActivity.this.updateAvatarAndNickname();
					}
					else if ((error != null) && (error.code >= 501))
					{
						ServicesErrorHandler.globalErrorHandler(error, ProfileActivity.this);
					}
				}
			});
		}

	}

	@Override
	protected void onDestroy()
	{
		// A loading dialog still up goes with the screen, so its window does not leak and the
		// load's later callback finds it closed.
		if (this.dialog.isShowing())
		{
			this.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			// The toolbar title and the home button both close the screen with RESULT_OK; any
			// other item goes to the base class.
			case android.R.id.title:
				this.setResult(RESULT_OK);
				this.finish();
				break;
			case android.R.id.home:
				this.setResult(RESULT_OK);
				this.finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void updateAvatarAndNickname()
	{

		// With a user, the nickname is always set, and the avatar loads only for a non-null, valid
		// URL; anything else shows the placeholder drawable. Without a user, only the nickname is
		// cleared and the image keeps what it had.
		if (this.user != null)
		{
			if (this.nick == null)
			{
				this.nick = (TextView) this.findViewById(R.id.textView_nick);
			}
			this.nick.setText(this.user.getNickname());
			if ((this.user.getAvatar() != null) && URLUtil.isValidUrl(this.user.getAvatar()))
			{
				ImageLoader.getInstance().displayImage(this.user.getAvatar(), this.user_image, this.optionsThumb);
			}
			else
			{
				this.user_image.setImageResource(R.drawable.no_image_cuad);
			}
		}
		else
		{
			this.nick.setText(null);
		}

	}

}
