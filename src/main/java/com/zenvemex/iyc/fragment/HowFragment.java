/*
 * Page of a help screen that shows an image with two texts and, depending on its type, a steps
 * layout or a row of four icons that pop in one after another. newInstance packs the values into
 * arguments, and onCreate reads them back into fields. onCreateView inflates the layout, looks up
 * the views and calls setupView. setupView fills the views, then registers a one-shot layout
 * listener that sizes the image to its drawable's aspect ratio.
 */
package com.zenvemex.iyc.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvemex.iyc.R;

public class HowFragment extends Fragment {
	/**
	 * Last inflated root, kept so onCreateView can detach it from its old parent before inflating
	 * a new one.
	 */
	private View view;
	
	private int drawable;

	private int type;

	private ImageView image;

	private TextView text;

	private TextView text2;

	private String title;

	private String title2;

	private ImageView image1;

	private ImageView image2;

	private ImageView image3;

	private ImageView image4;

	/**
	 * Values travel in the arguments, which a recreated instance gets back, and the instance is not
	 * retained. type 2 shows the steps layout, type 3 the animated icons; any other value shows
	 * only the image and texts.
	 */
	public static HowFragment newInstance(String title, String title2, int idDrawable, int type) {

		HowFragment fragment = new HowFragment();
		fragment.setRetainInstance(false);
		Bundle arguments = new Bundle();
		arguments.putInt("drawable", idDrawable);
		arguments.putString("title", title);
		arguments.putString("title2", title2);
		arguments.putInt("type", type);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawable = getArguments().getInt("drawable");
		title = getArguments().getString("title");
		title2 = getArguments().getString("title2");
		type = getArguments().getInt("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		
		// An InflateException is swallowed, so the method then returns the previous view, or null
		// if none was ever inflated.
		try {
			
			view = inflater.inflate(R.layout.fragment_how, container, false);

			image = (ImageView) view.findViewById(R.id.image);
			text = (TextView) view.findViewById(R.id.text);
			text2 = (TextView) view.findViewById(R.id.text2);

			image1 = (ImageView) view.findViewById(R.id.imageView_how_1);
			image2 = (ImageView) view.findViewById(R.id.imageView_how_2);
			image3 = (ImageView) view.findViewById(R.id.imageView_how_3);
			image4 = (ImageView) view.findViewById(R.id.imageView_how_4);

			setupView();

		} catch (InflateException e) {
		}

		return view;
	}

	private void setupView() {

		image.setImageResource(drawable);

		text.setText(title);

		text2.setText(title2);

		if (type == 2) {
			LinearLayout stepsLayout = (LinearLayout) view
					.findViewById(R.id.stepsLinearLayout);

			stepsLayout.setVisibility(View.VISIBLE);

			// The size class sits in the low bits of screenLayout, so masking leaves only SMALL,
			// NORMAL, LARGE, XLARGE or UNDEFINED.
			int screenSize = getResources().getConfiguration().screenLayout;
			screenSize &= Configuration.SCREENLAYOUT_SIZE_MASK;

			// On normal-size screens the main layout gets margins of 16, 5, 16, 0 pixels.
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				LinearLayout mainLayout = (LinearLayout) view
						.findViewById(R.id.linearLayout_how);
				LinearLayout.LayoutParams mainLayoutParams = (LinearLayout.LayoutParams) mainLayout
						.getLayoutParams();
				mainLayoutParams.setMargins(16, 5, 16, 0);
				mainLayout.setLayoutParams(mainLayoutParams);

			
			}

		} else if (type == 3) {
			LinearLayout iconsLayout = (LinearLayout) view
					.findViewById(R.id.LinearLayout2);
			iconsLayout.setVisibility(View.VISIBLE);

			// Offsets of 300, 600, 900 and 1200 ms start the pop-in animations one after another,
			// 300 ms apart.
			addAnimation(image1, 300);
			addAnimation(image2, 600);
			addAnimation(image3, 900);
			addAnimation(image4, 1200);

		}
		
		/**
		 * Set Image based on Ratio
		 */
		fixImageViewHeight();
	}
	
	/**
	 * The image has no measured width until layout, so the height is computed in a global layout
	 * listener. Example: a drawable 400 wide and 200 high gives ratio 0.5, and a view measured 720
	 * wide gets height 360.
	 */
	private void fixImageViewHeight() {
		if (image != null) {
			image.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@SuppressLint("NewApi")
						public void onGlobalLayout() {
							if (image != null) {
								int height = image.getDrawable()
										.getIntrinsicHeight();
								int width = image.getDrawable()
										.getIntrinsicWidth();

								float ratio = (float) height / width;

								int currentImageViewWidth = image
										.getMeasuredWidth();

								int currentImageViewHeight = (int) (currentImageViewWidth * ratio);

								image.getLayoutParams().height = currentImageViewHeight;
								image.requestLayout();

								// The listener removes itself after its first run so later layouts
								// don't resize again. removeOnGlobalLayoutListener exists from
								// Jelly Bean on; older versions use the deprecated spelling.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
									image.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								else
									image.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
							}
						}
					});
		}
	}

	/**
	 * Loads a fresh pop_in animation on each call, because each view gets its own start offset.
	 */
	private void addAnimation(ImageView image, int offset) {
		Animation scaleUp = AnimationUtils.loadAnimation(getActivity(),
				R.anim.pop_in);
		scaleUp.setStartOffset(offset);
		image.startAnimation(scaleUp);
	}

}
