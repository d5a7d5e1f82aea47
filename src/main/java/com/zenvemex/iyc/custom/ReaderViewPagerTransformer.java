package com.zenvemex.iyc.custom;

import android.view.View;

public class ReaderViewPagerTransformer implements
		android.support.v4.view.ViewPager.PageTransformer {
	public enum TransformType {
		FLOW, ZOOM
	}

	private static final float MIN_SCALE_ZOOM = 0.85f;
	private static final float MIN_ALPHA_ZOOM = 0.5f;

	private final TransformType mTransformType;

	public ReaderViewPagerTransformer(TransformType transformType) {
		mTransformType = transformType;
	}

	/**
	 * Apply a property transformation to the given page.
	 * 
	 * @param page
	 *            Apply the transformation to this page
	 * @param position
	 *            Position of page relative to the current front-and-center
	 *            position of the pager. 0 is front and center. 1 is one full
	 *            page position to the right, and -1 is one page position to the
	 *            left.
	 */
	public void transformPage(View page, float position) {
		switch (mTransformType) {
		case FLOW:
			// setRotationY, setTranslationX and setScaleX/Y need API 11, so older devices get no
			// effect.
			if (android.os.Build.VERSION.SDK_INT > 10) {
				// Position 1 gives -30 degrees and -1 gives 30.
				page.setRotationY(-30 * position);

			}
			break;

		case ZOOM: {
			float scaleFactor = 1.0f;
			float translationX = 0;
			// Pages more than one position away keep scale 1 and no translation.
			if (position >= -1 && position <= 1) {
				if (position <= 0) {
					// Scale stops at MIN_SCALE_ZOOM once |position| reaches 0.15. Example on a
					// 1000x600 page at -0.1: scale 0.9, vertMargin 30, horzMargin 50,
					// translationX 50 - 15 = 35.
					scaleFactor = Math.max(MIN_SCALE_ZOOM, 1 - Math.abs(position));
					
					float vertMargin = page.getHeight() * (1 - scaleFactor) / 2;
					float horzMargin = page.getWidth() * (1 - scaleFactor) / 2;
					
					if (position < 0) {
						translationX = horzMargin - vertMargin / 2;
					}else {
						translationX = -horzMargin + vertMargin / 2;
					}
					
				} else {
					scaleFactor = Math.max(MIN_SCALE_ZOOM, 1 - Math.abs(position));
					
					float vertMargin = page.getHeight() * (1 - scaleFactor) / 2;
					float horzMargin = page.getWidth() * (1 - scaleFactor) / 2;
					
					translationX = -horzMargin + vertMargin / 2;
				}
			}

			if (android.os.Build.VERSION.SDK_INT > 10) {
				page.setTranslationX(translationX);
				page.setScaleX(scaleFactor);
				page.setScaleY(scaleFactor);
			}
			break;
		}
		default:
			break;
		}
	}

}
