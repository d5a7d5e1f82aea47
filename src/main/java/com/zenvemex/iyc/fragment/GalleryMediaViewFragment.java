package com.zenvemex.iyc.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.RequestMedia;

public class GalleryMediaViewFragment extends Fragment {

	private RequestMedia media;


	public static GalleryMediaViewFragment newInstance(RequestMedia media) {
		GalleryMediaViewFragment fragment = new GalleryMediaViewFragment();
		// media lives in a field, not in arguments, so retaining the instance is what keeps it
		// across configuration changes.
		fragment.setRetainInstance(true);
		fragment.media = media;		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Disk cache only; RGB_565 uses 2 bytes per pixel instead of 4, and EXACTLY scales the
		// image to the target view size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)						
		.displayer(new FadeInBitmapDisplayer(200))
		.build();

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.activity_gallery_media, container, false);
		ImageView image = (ImageView) rootView.findViewById(R.id.image);
		
		// A null or malformed URL leaves the image view blank.
		if (media.getMedia_url() != null
				&& URLUtil.isValidUrl(media.getMedia_url()))
			ImageLoader.getInstance().displayImage(media.getMedia_url(), image, options);

		return rootView;
	}

}
