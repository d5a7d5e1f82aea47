/*
 * Fragment that shows one request media image, which the Universal Image Loader singleton loads
 * from the URL stored in its arguments. newInstance copies the URL into the arguments.
 * onCreateView inflates the layout and starts loading only when the URL is non-null and passes
 * URLUtil.isValidUrl; otherwise the image view stays empty.
 */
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

	public static GalleryMediaViewFragment newInstance(RequestMedia media) {
		GalleryMediaViewFragment fragment = new GalleryMediaViewFragment();
		fragment.setRetainInstance(true);
		// The media's URL travels in the arguments, which an instance the system recreates gets
		// back.
		Bundle arguments = new Bundle();
		arguments.putString("media_url", media.getMedia_url());
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Images are cached on disk but not in memory, turned by their EXIF data, and scaled
		// exactly to the view. They are decoded as RGB_565, two bytes per pixel instead of four,
		// and fade in over 200 ms.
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
		
		String mediaUrl = getArguments().getString("media_url");
		if (mediaUrl != null
				&& URLUtil.isValidUrl(mediaUrl))
			ImageLoader.getInstance().displayImage(mediaUrl, image, options);

		return rootView;
	}

}
