/*
 * Shows RequestTemplateMedia thumbnails, loading each valid media URL through ImageLoader with its
 * default options. The adapter keeps its own copy of the list, and both getCount and getView read
 * that copy. refresh empties and refills the copy and then asks the view to rebind.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.util.RequestTemplateMedia;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends ArrayAdapter<RequestTemplateMedia> implements ListAdapter {

	private final Context context;
	private final int layoutResourceId;
	private List<RequestTemplateMedia> data;

	public MediaAdapter(Context context, List<RequestTemplateMedia> data) {
		super(context, R.layout.row_media, data);
		layoutResourceId = R.layout.row_media;
		this.context = context;
		// getView and getCount read this copy, which refresh() replaces.
		this.data = new ArrayList<>(data);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		MediaHolder holder;

		if (row == null) {

			LayoutInflater inflater;
			try {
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

		final RequestTemplateMedia media = data.get(position);

		// Only a non-null, valid URL starts a load. Otherwise the image view is left as it was, so
		// a recycled row can still show the previous thumbnail.
		if ((media.getMedia_url() != null) && URLUtil.isValidUrl(media.getMedia_url())) {
			ImageLoader.getInstance().displayImage(media.getMedia_url(), holder.imgIcon);
		}

		return row;
	}

	static class MediaHolder {
		ImageView imgIcon;
	}

	/**
	 * Replaces the contents of the adapter's copy. The caller's list and the list given to the
	 * superclass are not touched.
	 */
	public void refresh(List<RequestTemplateMedia> media) {
		data.clear();
		data.addAll(media);
		notifyDataSetChanged();
	}

}
