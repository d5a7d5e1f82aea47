/*
 * Shows the images of a request's RequestMedia entries, loading each valid media URL through
 * ImageLoader. The list passed in is shared with ArrayAdapter, which uses the same object for the
 * row count. Images are cached in memory only and decoded at reduced size to limit memory use.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.RequestMedia;

import java.util.List;

public class MediaViewAdapter extends ArrayAdapter<RequestMedia> implements ListAdapter {

	private final Context context;
	private final int layoutResourceId;
	private List<RequestMedia> data;
	private final DisplayImageOptions optionsThumb;

	public MediaViewAdapter(Context context, List<RequestMedia> data) {
		super(context, R.layout.row_media_view, data);
		layoutResourceId = R.layout.row_media_view;
		this.context = context;
		this.data = data;
		// Images are cached in memory but not on disk, so they are downloaded again once evicted.
		// IN_SAMPLE_POWER_OF_2 scales decoding down by powers of two. RGB_565 stores two bytes per
		// pixel instead of four.
		optionsThumb = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		MediaHolder holder;

		if (row == null) {

			LayoutInflater inflater;
			try {
				// A context that is not an Activity fails the cast, and the system inflater
				// service is used instead.
				inflater = ((Activity) context).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new MediaHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
			row.setTag(holder);
		} else {
			holder = (MediaHolder) row.getTag();
		}

		final RequestMedia media = data.get(position);

		// Without a valid URL no load starts, so resetViewBeforeLoading does not apply and the row
		// keeps whatever image it last held.
		if ((media.getMedia_url() != null) && URLUtil.isValidUrl(media.getMedia_url())) {
			ImageLoader.getInstance().displayImage(media.getMedia_url(), holder.imgIcon, optionsThumb);
		}

		return row;
	}

	static class MediaHolder {
		ImageView imgIcon;
	}
}
