package com.zenvemex.iyc.util.dynamicgrid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

/**
 * Renders CustomButton items in a reorderable grid. Every item must be a CustomButton, or the cast
 * in getView fails.
 */
public class CustomButtonDynamicAdapter extends BaseDynamicGridAdapter {

	private static final int mLayoutResourceId = R.layout.item_custom_button_to_order;
	private LayoutInflater mInflater;
	private int rowHeight;
	private Context context;

	public CustomButtonDynamicAdapter(Activity activity, List<?> items, int columnCount, int rowHeight) {
		super(activity, items, columnCount);
		context = activity;
		this.rowHeight = rowHeight;
		try {
			this.mInflater = activity.getLayoutInflater();
		} catch (ClassCastException e) {
			this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
			holder.textView = (TextView) convertView.findViewById(R.id.textView);
			holder.homeButton = (ImageView) convertView.findViewById(R.id.homeButton);
			// The selected state lets a marquee ellipsize scroll, if the layout sets one.
			holder.textView.setSelected(true);
			ViewGroup.LayoutParams layoutParams = holder.linearLayout.getLayoutParams();
			// The height is the given row height. It is set only when a row is inflated, and
			// recycled rows keep it.
			layoutParams.height = rowHeight;
			holder.linearLayout.setLayoutParams(layoutParams);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CustomButton customButton = (CustomButton) getItem(position);

		// An icon is either a valid URL or a data URI. Anything else leaves the image empty, and a
		// recycled row drops the icon of its earlier button.
		holder.homeButton.setImageDrawable(null);
		holder.icon = customButton.getIcon();
		if (customButton.getIcon() != null
				&& (URLUtil.isValidUrl(customButton.getIcon()) || customButton.getIcon().contains("data:"))) {
			if (customButton.getIcon().contains("data:")) {
				// Keeps the text after the first comma. For example, "data:image/png;base64,AAAA"
				// gives "AAAA", which is then Base64-decoded.
				String base64 = customButton.getIcon().substring(customButton.getIcon().indexOf(",") + 1);
				byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
				Bitmap bm = Utils.convertBytesToBitmap(decodedString);
				Drawable d = new BitmapDrawable(context.getResources(), bm);
				holder.homeButton.setImageDrawable(d);
			} else {
				// The holder is captured as final so the asynchronous listener can set the image
				// once loading completes, unless the row shows another button by then.
				final ViewHolder capturedHolder = holder;
				ImageLoader.getInstance().loadImage(customButton.getIcon(), new SimpleImageLoadingListener() {

					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (!imageUri.equals(capturedHolder.icon))
							return;
						try {
							Drawable d = new BitmapDrawable(context.getResources(), loadedImage);
							capturedHolder.homeButton.setImageDrawable(d);
						} catch (IllegalStateException e) {
						}
					}
				});
			}
		}

		// A null label is shown as an empty string. Labels are displayed in upper case.
		holder.textView.setText(customButton.getLabel() == null ? "" : customButton.getLabel().toUpperCase());
		return convertView;
	}

	private class ViewHolder {
		private TextView textView;
		private ImageView homeButton;
		private LinearLayout linearLayout;
		private String icon;
	}
}
