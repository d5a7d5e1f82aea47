/*
 * Fills list rows with each jurisdiction's icon, loaded from its URL, and its name. The list
 * passed in is shared with ArrayAdapter, which uses that same object for the row count. Images use
 * ImageLoader with caching in memory and on disk and the no_image_cuad placeholder while loading
 * and on failure.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;

import java.util.List;

public class JurisdictionAdapter extends ArrayAdapter<Jurisdiction> implements ListAdapter {

	private final Context context;
	private final int layoutResourceId;
	private List<Jurisdiction> data;
	private final DisplayImageOptions optionsThumb;

	public JurisdictionAdapter(Context context, List<Jurisdiction> data) {
		super(context, R.layout.row_jurisdiction, data);
		layoutResourceId = R.layout.row_jurisdiction;
		this.context = context;
		this.data = data;
		// resetViewBeforeLoading clears the recycled row's image before each load, so an old icon
		// does not flash while the new one arrives.
		optionsThumb = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.no_image_cuad)
				.showImageOnFail(R.drawable.no_image_cuad)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		JurisdictionHolder holder;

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
			holder = new JurisdictionHolder();

			holder.view = row.findViewById(R.id.container);

			holder.image = (ImageView) row.findViewById(R.id.image_jurisdiction);
			holder.description = (TextView) row.findViewById(R.id.description);

			row.setTag(holder);
		} else {
			holder = (JurisdictionHolder) row.getTag();
		}

		// The pressed-state background is reapplied on every bind.
		holder.view.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(context.getResources()));

		final Jurisdiction jurisdiction = data.get(position);

		// The load is tied to the image view, so a recycled row's earlier load is replaced by this
		// one.
		ImageLoader.getInstance().displayImage(jurisdiction.getIcon(), holder.image, optionsThumb);
		holder.description.setText(jurisdiction.getName());

		return row;
	}

	static class JurisdictionHolder {
		View view;
		ImageView image;
		TextView description;
	}

}
