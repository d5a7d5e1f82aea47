/*
 * Shows Service entries as rows whose title is a CheckBox, beside an icon taken from a data URI or
 * a remote URL. The caller supplies the row layout. Rows are recycled through a holder in the row
 * tag, and each bind sets the label, a checked-change listener and the icon. Remote icons load
 * asynchronously through Universal Image Loader with thumbnail options built once in the
 * constructor.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;

public class CategoryCheckboxAdapter extends ArrayAdapter<Service> implements ListAdapter {

	private final Context context;
	private final int layoutResourceId;
	private ArrayList<Service> data;
	private final DisplayImageOptions optionsThumb;

	/**
	 * The supplied layout needs an ImageView with id imgIcon and a CheckBox with id txtTitle, or
	 * the casts in getView throw ClassCastException.
	 */
	public CategoryCheckboxAdapter(Context context, int layoutResourceId, ArrayList<Service> data) {

		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		// A placeholder shows while loading and on failure. Images are cached in memory and on
		// disk, downscaled by an integer sample size, decoded in RGB_565 and rotated per EXIF.
		this.optionsThumb = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.no_image_cuad)
				.showImageOnFail(R.drawable.no_image_cuad)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		CategoriesHolder holder = null;

		if (row == null) {
			LayoutInflater inflater;
			try {
				// The Activity's inflater is preferred; any other Context falls back to the system
				// inflater service.
				inflater = ((Activity) context).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new CategoriesHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
			// txtTitle holds the CheckBox itself, so setText below sets the checkbox label.
			holder.txtTitle = (CheckBox) row.findViewById(R.id.txtTitle);
			row.setTag(holder);
		} else {
			holder = (CategoriesHolder) row.getTag();
		}

		Service category = data.get(position);
		holder.txtTitle.setText(category.getService_name());
		// A new listener is set on every bind, replacing whatever listener the recycled CheckBox
		// held before.
		holder.txtTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			}
		});

		// Only a non-null value that is a valid URL or contains "data:" sets an image here; any
		// other value sets none.
		if (category.getService_icon_url() != null
				&& (URLUtil.isValidUrl(category.getService_icon_url()) || category.getService_icon_url().contains("data:"))) {
			if (category.getService_icon_url().contains("data:")) {
				// The payload is the text after the first comma of the data URI. It is
				// Base64-decoded and converted to a Bitmap synchronously.
				String base64 = category.getService_icon_url().substring(category.getService_icon_url().indexOf(",") + 1);
				byte[] data = Base64.decode(base64, Base64.DEFAULT);
				Bitmap bitmap = Utils.convertBytesToBitmap(data);
				holder.imgIcon.setImageBitmap(bitmap);
			} else {
				// URL icons load asynchronously with the shared thumbnail options.
				ImageLoader.getInstance().displayImage(category.getService_icon_url(), holder.imgIcon, this.optionsThumb);
			}
		}

		return row;
	}

	/**
	 * Cached views; the title field is the row's CheckBox.
	 */
	static class CategoriesHolder {

		ImageView imgIcon;
		CheckBox txtTitle;
	}

}
