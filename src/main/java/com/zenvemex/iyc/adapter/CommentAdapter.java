/*
 * Shows a request's comments as rows with an avatar, an author-and-time line and the comment text.
 * The adapter copies the list passed to its constructor. refresh replaces that copy's contents and
 * notifies the view, so new data must go through refresh. getView resets each recycled row to
 * anonymous defaults before filling it. It then sets the avatar from an inline data URI or loads
 * it asynchronously from a URL.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.RequestComment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Private copy, so later edits to the caller's list do not reach the adapter; both the
	 * constructor and refresh need a non-null list.
	 */
	private List<RequestComment> mRequestComments;
	private static final int mLayoutResourceId = R.layout.row_comment_item;
	private final DisplayImageOptions mOptionsThumb;

	public CommentAdapter(Context context, List<RequestComment> comments) {

		this.mContext = context;
		this.mRequestComments = new ArrayList<RequestComment>(comments);
		// Each avatar load starts after a 1000 ms delay. Avatars are cached in memory but not on
		// disk, and the generic user drawable shows while loading and on failure. With
		// resetViewBeforeLoading false, the current drawable stays until the new image arrives.
		mOptionsThumb = new DisplayImageOptions.Builder()
				.delayBeforeLoading(1000)
				.resetViewBeforeLoading(false)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.showImageOnLoading(R.drawable.common_user)
				.showImageOnFail(R.drawable.common_user)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
	}

	@Override
	public int getCount() {

		return mRequestComments.size();
	}

	@Override
	public RequestComment getItem(int position) {

		return mRequestComments.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Every row reports id 0.
		return 0;
	}

	public void refresh(List<RequestComment> comments) {

		// Clearing and refilling keeps the same list object; notifyDataSetChanged then makes the
		// attached view call getView again.
		this.mRequestComments.clear();
		this.mRequestComments.addAll(comments);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		CommentHolder holder = null;

		if (row == null) {

			LayoutInflater inflater;
			try {
				inflater = ((Activity) mContext).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			row = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new CommentHolder();

			holder.imageView = (ImageView) row.findViewById(R.id.imageView_how_1);
			holder.txtUser = (TextView) row.findViewById(R.id.textView_name);
			holder.txtDescription = (TextView) row.findViewById(R.id.textView_content);

			row.setTag(holder);
		} else {
			holder = (CommentHolder) row.getTag();
		}

		// Defaults are restored first because a recycled row still holds the previous comment's
		// avatar. The anonymous label is always replaced below by the date line, so only the
		// image, visibility and grey color defaults remain.
		holder.imageView.setImageResource(R.drawable.common_user);
		holder.imageView.setVisibility(View.VISIBLE);
		holder.txtUser.setText(R.string.request_view_comments_anon);
		holder.txtUser.setTextColor(mContext.getResources().getColor(R.color.grey));

		RequestComment requestComment = mRequestComments.get(position);

		// Uses the default locale with a medium date and a short time; getCreated_datetime must
		// not be null.
		DateFormat format_in = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);

		String date_formatted = format_in.format(requestComment.getCreated_datetime());

		// With a nickname N, the line reads "N - " followed by the formatted date; without one,
		// only the date shows.
		if (requestComment.getUser_nickname() != null) {

			String user_nick = requestComment.getUser_nickname();
			holder.txtUser.setText(user_nick + " - " + date_formatted);
		} else {
			holder.txtUser.setText(date_formatted);
		}

		if (requestComment.getUser_avatar() != null) {

			String user_avatar = requestComment.getUser_avatar();
			// The text after the first comma is Base64-decoded and turned into a Bitmap
			// synchronously. If the bytes cannot be decoded, decodeByteArray returns null and the
			// ImageView is cleared.
			if (user_avatar.contains("data:")) {

				String base64 = user_avatar.substring(user_avatar.indexOf(",") + 1);
				byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				holder.imageView.setImageBitmap(bitmap);
			} else {

				// URL avatars load asynchronously with the delayed options above; the default
				// drawable stays meanwhile.
				ImageLoader.getInstance().displayImage(user_avatar, holder.imageView, this.mOptionsThumb);
			}
		}

		holder.txtDescription.setText(requestComment.getComment());

		return row;
	}

	/**
	 * Views cached in the row tag so that recycled rows skip findViewById.
	 */
	static class CommentHolder {

		ImageView imageView;
		TextView txtUser, txtDescription;
	}

}
