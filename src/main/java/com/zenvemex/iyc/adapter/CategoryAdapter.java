/*
 * Shows Service entries as rows with a title, a description and an icon. The icon comes either
 * from a data URI decoded in place or from a remote URL loaded asynchronously by Universal Image
 * Loader, using thumbnail options built once in the constructor. getView recycles rows through a
 * holder in the row tag. Before binding, it cancels any load still pending for the reused
 * ImageView so a load started for an earlier position is dropped.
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
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Service> implements ListAdapter {

	private final Context context;
	private final int layoutResourceId;
	/**
	 * Same list handed to ArrayAdapter; getView indexes into it directly by position.
	 */
	private List<Service> data;
	private final DisplayImageOptions optionsThumb;

	public CategoryAdapter(Context context, List<Service> data) {

		super(context, R.layout.row_service_item, data);
		layoutResourceId = R.layout.row_service_item;
		this.context = context;
		this.data = data;
		// Options shared by every row: a placeholder while loading and on failure, memory and disk
		// caching, integer sample-size downscaling, and RGB_565 decoding at two bytes per pixel
		// instead of four for ARGB_8888. EXIF orientation is applied.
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
				// A non-Activity context throws ClassCastException here and falls back to the
				// system inflater service.
				inflater = ((Activity) context).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new CategoriesHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
			holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
			holder.txtDescription = (TextView) row.findViewById(R.id.txtDescription);
			row.setTag(holder);
		} else {
			holder = (CategoriesHolder) row.getTag();
		}

		Service category = data.get(position);
		holder.txtTitle.setText(category.getService_name());

		// The icon can be a valid URL or a data URI. A recycled row first drops its pending load
		// and shows the layout's placeholder, which stays for any other value.
		ImageLoader.getInstance().cancelDisplayTask(holder.imgIcon);
		holder.imgIcon.setImageResource(R.drawable.no_image_cuad);
		// Null, or any string that is neither a valid URL nor contains "data:", skips both
		// branches and keeps the placeholder set above.
		if (category.getService_icon_url() != null
				&& (URLUtil.isValidUrl(category.getService_icon_url()) || category.getService_icon_url().contains("data:"))) {
			if (category.getService_icon_url().contains("data:")) {
				// Example: "data:image/png;base64,XYZ" keeps only the text after the first comma,
				// "XYZ". That text is Base64-decoded and turned into a Bitmap synchronously on the
				// calling thread.
				String base64 = category.getService_icon_url().substring(category.getService_icon_url().indexOf(",") + 1);
				byte[] data = Base64.decode(base64, Base64.DEFAULT);
				Bitmap bitmap = Utils.convertBytesToBitmap(data);
				holder.imgIcon.setImageBitmap(bitmap);
			} else {
				// The asynchronous request is tied to this ImageView, which is what the
				// cancelDisplayTask call above acts on when the row is reused.
				ImageLoader.getInstance().displayImage(category.getService_icon_url(), holder.imgIcon, this.optionsThumb);
			}
		}

		holder.txtDescription.setText(category.getService_description());
		return row;
	}

	/**
	 * Views cached in the row tag so that recycled rows skip findViewById.
	 */
	static class CategoriesHolder {

		ImageView imgIcon;
		TextView txtTitle, txtDescription;
	}

}
