/*
 * Shows service requests in row_requests_item rows, each with a thumbnail, service icon, status
 * image, description, address or distance, and counters, and opens RequestViewActivity when a row
 * is tapped. The adapter keeps its own list mRequests, filled by the constructor and replaced by
 * refresh; the ArrayAdapter superclass also receives the original list, but getCount and getItem
 * read only mRequests. Thumbnails load through Universal Image Loader with one option set built in
 * the constructor, and service icons come either from a URL or from an inline Base64 data URI.
 * When distances are enabled, getDistances measures from the user location given at construction.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.util.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class RequestAdapter extends ArrayAdapter<Request> implements ListAdapter {

	private List<Request> mRequests = new ArrayList<Request>();
	private static final int mLayoutResourceId = R.layout.row_requests_item;
	private final Context mContext;
	private final DisplayImageOptions mOptionsThumb;

	private boolean mShowDistance;
	private Location mUserLocation;

	public RequestAdapter(Context context, List<Request> objects, boolean showDistance, Location userLocation) {
		super(context, mLayoutResourceId, objects);
		mContext = context;
		mRequests.addAll(objects);
		mShowDistance = showDistance;
		mUserLocation = userLocation;

		// Thumbnails are cached in memory and on disk, wait one second before loading, show the
		// no_image_cuad placeholder while loading and on failure, are downsampled by an integer
		// factor, use RGB_565 to halve memory per pixel against ARGB_8888, and fade in over 300 ms
		// with EXIF orientation honored.
		mOptionsThumb = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).delayBeforeLoading(1000)
				.showImageOnLoading(R.drawable.no_image_cuad).showImageOnFail(R.drawable.no_image_cuad)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(300)).considerExifParams(true).build();

	}

	public int getCount() {
		return mRequests == null ? 0 : mRequests.size();
	}

	public Request getItem(int position) {
		return mRequests.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		IssuesHolder holder = null;

		if (row == null) {
			LayoutInflater inflater;
			try {
				// An Activity context supplies its own inflater; other contexts fail the cast and
				// use the system inflater service.
				inflater = ((Activity) mContext).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			row = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new IssuesHolder();

			holder.background = (RelativeLayout) row.findViewById(R.id.background);
			holder.image_left = (CircledImageView) row.findViewById(R.id.image_left);
			holder.status = (ImageView) row.findViewById(R.id.imageView_s);
			holder.service_image = (ImageView) row.findViewById(R.id.service_image);
			holder.txtTitle = (TextView) row.findViewById(R.id.textView_title);
			holder.txtAddress = (TextView) row.findViewById(R.id.textView_address);
			holder.commentsCount = (Button) row.findViewById(R.id.button_count_comments);
			holder.flagCount = (Button) row.findViewById(R.id.button_count_flag);
			holder.followCount = (Button) row.findViewById(R.id.button_count_follow);
			row.setTag(holder);
		} else {
			holder = (IssuesHolder) row.getTag();
		}

		final Request request = mRequests.get(position);
		if (request != null) {

			// The selector drawable is set again on each bind, so every row, recycled or new, gets
			// the same pressed-state background.
			holder.background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(
					mContext.getResources()));

			// The listener is recreated on each bind and captures this position's request, so a
			// recycled row opens the request it now shows, passed by its id under the
			// "service_request_id" extra.
			holder.background.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, RequestViewActivity.class);
					intent.putExtra("service_request_id", request.getService_request_id());
					mContext.startActivity(intent);
				}
			});

			ImageLoader imageLoader = ImageLoader.getInstance();

			// Only a valid URL is loaded; otherwise the pending load for this view is cancelled so
			// it cannot overwrite the placeholder set next.
			if (request.getMedia_url() != null && URLUtil.isValidUrl(request.getMedia_url())) {

				imageLoader.displayImage(request.getMedia_url(), holder.image_left, mOptionsThumb);

			} else {

				imageLoader.cancelDisplayTask(holder.image_left);

				holder.image_left.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_image_cuad));
			}

			// A recycled row drops the service icon it showed or was still loading.
			imageLoader.cancelDisplayTask(holder.service_image);
			holder.service_image.setImageDrawable(null);

			Service service = request.getService();
			if (service != null) {
				byte[] decodedBytes;

				// An icon is used when its string is a valid URL or contains "data:"; anything
				// else leaves the view empty from the reset above.
				if (service.getService_icon_url() != null
						&& (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains(
								"data:"))) {

					ImageView serviceImage = holder.service_image;

					// Inline data URIs carry the icon as Base64 after the comma
					if (service.getService_icon_url().contains("data:")) {
						// If there is no comma, indexOf returns -1 and the whole string is
						// decoded. Input that is not Base64 throws IllegalArgumentException.
						decodedBytes = Base64.decode(
								service.getService_icon_url().substring(
										service.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);

						// Decoding and bitmap creation for data URIs run right here on the calling
						// thread, not through the image loader.
						Bitmap bitmap = Utils.convertBytesToBitmap(decodedBytes);

						serviceImage.setImageBitmap(bitmap);
					} else {
						imageLoader.displayImage(service.getService_icon_url(), serviceImage);
					}
				}

				// Only social services show the comment count button; others hide it.
				if (service.isSocial()) {
					holder.commentsCount.setVisibility(View.VISIBLE);

					holder.commentsCount.setText(String.valueOf(request.getComments_count()));
				} else {
					holder.commentsCount.setVisibility(View.GONE);
				}
			}

			holder.txtTitle.setText(request.getRequest_description());

			holder.status.setImageResource(request.getStatusImage());

			if (mShowDistance) {

				if (mUserLocation != null) {
					// The distance string and the address are both formatted into the
					// request_view_distance string resource.
					holder.txtAddress.setText(mContext.getString(R.string.request_view_distance,
							getDistances(request), request.getAddress_string()));
				}

			} else {
				holder.txtAddress.setText(request.getAddress_string());
			}

			holder.flagCount.setText(String.valueOf(request.getSupporting_count()));
			holder.followCount.setText(String.valueOf(request.getFollowing_count()));
		}

		return row;
	}

	/**
	 * Builds a readable distance from the user location to the request's coordinates, switching to
	 * kilometres at 1000 m. For example 850.4 m gives "850m", 12340 m gives 12.34 and "12.34Km",
	 * and 5000 m gives 5.0, which formats as "5", so the suffix makes "5Km". NumberFormat follows
	 * the default locale, so the decimal separator and grouping can differ from these examples.
	 */
	private String getDistances(Request request) {

		Location pointB = new Location("Point B");
		pointB.setLatitude(request.getLocation_lat());
		pointB.setLongitude(request.getLocation_lng());

		// distanceTo returns metres; callers reach this only when mUserLocation is non-null.
		float meters = mUserLocation.distanceTo(pointB);

		String distances;
		NumberFormat format = NumberFormat.getNumberInstance();
		if (meters >= 1000) {
			meters = (float) (meters / 1000.);

			format.setMaximumFractionDigits(2);
			if (format.format(meters).length() <= 2) {
				format.setMaximumFractionDigits(0);
			}

			distances = format.format(meters) + "Km";
		} else {
			format.setMaximumFractionDigits(0);
			distances = format.format(meters) + "m";
		}

		return distances;
	}

	/**
	 * Holds a row's child views so they are looked up once, when the row is first inflated.
	 */
	static class IssuesHolder {
		RelativeLayout background;
		CircledImageView image_left;
		ImageView status;
		ImageView service_image;
		TextView txtTitle;
		TextView txtAddress;
		Button commentsCount;
		Button flagCount;
		Button followCount;

	}

	/**
	 * Only mRequests is replaced; the list handed to the superclass is left alone, which works
	 * because getCount and getItem read mRequests.
	 */
	public void refresh(List<Request> requests) {
		mRequests.clear();
		mRequests.addAll(requests);
		notifyDataSetChanged();
	}
}
