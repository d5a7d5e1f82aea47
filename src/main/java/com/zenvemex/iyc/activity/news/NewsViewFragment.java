/*
 * Shows one news entry as a header image under a tinted overlay, above a scroll view that holds a
 * category banner, the title, a source and date line and an HTML description. newInstance packs
 * the entry and a flag into the arguments, and onCreate unpacks them into fields. onCreateView
 * builds the content from those fields and then calls setUpAnimationView, which registers the
 * fragment as the scroll view's callback. From then on onScrollChanged moves the overlay and the
 * image and fades the overlay according to the scroll offset. Because the instance is retained,
 * the view field can outlive a single onCreateView call.
 */
package com.zenvemex.iyc.activity.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class NewsViewFragment extends Fragment implements ObservableScrollViewCallbacks {

	/**
	 * Set in onCreate from the arguments; when null, onCreateView fills in none of the entry
	 * content.
	 */
	NewsEntry entry;
	/**
	 * Held across onCreateView calls, so the previous view may still be attached to an old
	 * container when a new one is built.
	 */
	private View view;
	/**
	 * When true, the category banner is shown and tapping it opens the category list.
	 */
	Boolean show_new_category = false;
	
	/**
	 * The entry travels in the arguments, which an instance the system recreates gets back.
	 * setRetainInstance(true) keeps this instance across configuration changes.
	 */
	public static NewsViewFragment newInstance(NewsEntry entry, boolean show_new_category) {
		NewsViewFragment fragment = new NewsViewFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("entry", entry);
		arguments.putBoolean("show_new_category", show_new_category);
		fragment.setArguments(arguments);
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		entry = (NewsEntry) getArguments().getSerializable("entry");
		show_new_category = getArguments().getBoolean("show_new_category");
	}
	
	private ImageView topImageImageView;
	private View mOverlayView;
	ObservableScrollView scrollView;
	/**
	 * Header height in pixels, set in setUpAnimationView; together with mActionBarSize it gives
	 * the scroll range over which the overlay fades.
	 */
	private int mFlexibleSpaceImageHeight;
	private int mActionBarSize;
	
	
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Detaches the view left over from an earlier call before a freshly inflated view replaces
		// it in the field.
		if(view!=null){
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent!=null)
				parent.removeView(view);

		} 
		try{ 
			view = inflater.inflate(R.layout.fragment_news_view, container,false); 
			topImageImageView = (ImageView) view.findViewById(R.id.topImageImageView);
			RelativeLayout newCategoryRelativeLayout = (RelativeLayout) view.findViewById(R.id.newCategoryRelativeLayout);
			TextView newCategoryTextView = (TextView) view.findViewById(R.id.newCategoryTextView);
			TextView newTitleTextView = (TextView) view.findViewById(R.id.newTitleTextView);
			TextView sourceAndDateTextView = (TextView) view.findViewById(R.id.sourceAndDateTextView);
			WebView newDescriptionWebView = (WebView) view.findViewById(R.id.newDescriptionWebView);
			scrollView = (ObservableScrollView) view.findViewById(R.id.scrollView);
			ProgressBar imageProgressBar = (ProgressBar)view.findViewById(R.id.CustomProgressBar);
			// Color.parseColor accepts strings such as #RRGGBB and throws IllegalArgumentException
			// for anything it cannot parse; the catch below only handles InflateException.
			String jurisdictionColor = ApplicationController.getCurrentJurisdiction().getColor_button();
			int color = Color.parseColor(jurisdictionColor);
			imageProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			// Turns the bar about its own centre from 0 to 360 degrees in 1000 ms, with a linear
			// interpolator and infinite repeats, so it spins at a constant speed.
			RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);    
			rotate.setDuration(1000);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatCount(RotateAnimation.INFINITE);
			imageProgressBar.startAnimation(rotate);

			mOverlayView = view.findViewById(R.id.overlay);
			View clickableImageView = view.findViewById(R.id.clickableImageView);
        	// View.setAlpha exists only from API 11, so older versions run a 200 ms fade to 0 with
        	// fillAfter set, which keeps the overlay invisible once the fade ends.
        	if(Build.VERSION.SDK_INT < 11){
        		AlphaAnimation animation = new AlphaAnimation(1, 0);
    			animation.setDuration(200);
    			animation.setFillAfter(true);
				mOverlayView.startAnimation(animation);
				
			}else{
        		mOverlayView.setAlpha(0);
        	}
        	if(entry != null){
    			// Looked up from the entry's news source id; the banner's click handler and its
    			// color and name both use this category.
    			final NewsCategory entryCategory = NewsCategory.getCategoryWithNewsSourceId(entry.getNewsSourceId());
    			if(show_new_category){
    				newCategoryRelativeLayout.setVisibility(View.VISIBLE);
        			newCategoryRelativeLayout.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {
    						Intent newsViewListIntent = new Intent(getActivity(), NewsViewListActivity.class);
    	    				newsViewListIntent.putExtra(NewsViewActivity.CATEGORY, entryCategory);
    	    				startActivity(newsViewListIntent);
    					}
    				});
        		}else{
        			newCategoryRelativeLayout.setVisibility(View.GONE);
        		}
        		// The banner's background and label are set only when the category has a color;
        		// otherwise the layout defaults stay.
        		if(entryCategory.getColor() != null){
        			newCategoryRelativeLayout.setBackgroundColor(Color.parseColor(entryCategory.getColor()));
        			newCategoryTextView.setText(entryCategory.getName());
        		}
        		// Day/month/four-digit year, then 24-hour time.
        		final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    			// Gives "name - date" when both exist, only the name or only the date when one is
    			// missing, and leaves the text untouched when neither exists.
    			if(NewsSource.getNewsSourceName(entry.getNewsSourceId())!=null){
    				if(entry.getDate()!=null){
    					String pubDate = dateFormat.format(entry.getDate());
    					sourceAndDateTextView.setText(NewsSource.getNewsSourceName(entry.getNewsSourceId()) + " - " + pubDate);
    				}else{
    					sourceAndDateTextView.setText(NewsSource.getNewsSourceName(entry.getNewsSourceId()));
    				}
    			}else{
    				if(entry.getDate()!=null){
    					String pubDate = dateFormat.format(entry.getDate());
    					sourceAndDateTextView.setText(pubDate);
    				}
    			}
    			// Gives press feedback: the background turns grey on down and white on up, move or
    			// cancel. Returning false leaves the event unconsumed, so the click listener set
    			// below still fires.
    			newTitleTextView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							newTitleTextView.setBackgroundColor(getResources().getColor(R.color.grey_progress_bar));
							
							break;
						case MotionEvent.ACTION_UP:
							newTitleTextView.setBackgroundColor(getResources().getColor(R.color.white));
							break;
						case MotionEvent.ACTION_MOVE:
							newTitleTextView.setBackgroundColor(getResources().getColor(R.color.white));
							break;
						case MotionEvent.ACTION_CANCEL:
							newTitleTextView.setBackgroundColor(getResources().getColor(R.color.white));
							break;
						}
						return false;
					}
				});
    			// A null or empty title falls back to a string resource.
    			if(entry.getTitle()!=null && !entry.getTitle().equals("")){
    				newTitleTextView.setText(entry.getTitle());
    			}else{
    				newTitleTextView.setText(R.string.news_no_title_image);
    			}
    			// The title becomes a link only when the URL is non-empty and passes
    			// URLUtil.isValidUrl; otherwise it gets no click listener.
    			if(entry.getUrl() != null && !entry.getUrl().equals("")){
        			if(URLUtil.isValidUrl(entry.getUrl())){
	    				newTitleTextView.setOnClickListener(new View.OnClickListener() {
	    					
	    					@Override
	    					public void onClick(View v) {
	    						Intent newUrlIntent = new Intent(Intent.ACTION_VIEW);
	    						newUrlIntent.setData(Uri.parse(entry.getUrl()));
	    						startActivity(newUrlIntent);
	    					}
	    				});
        			}
        		}	
    			// The description is rendered with JavaScript off. The lazy regex removes each
    			// <img ...> tag up to its first '>', so '<p><img src="a.jpg">Text</p>' becomes
    			// '<p>Text</p>'.
    			newDescriptionWebView.getSettings().setJavaScriptEnabled(false);
    			if(entry.getDescription()!=null){
    				newDescriptionWebView.loadDataWithBaseURL(null, entry.getDescription().replaceAll("<img.+?>", "").trim(), "text/html", "UTF-8", null);
    			}
    			// Any valid URL clicked in the description opens in an external ACTION_VIEW
    			// activity, and returning true stops the WebView from loading it. Other URLs
    			// return false and the WebView handles them itself.
    			newDescriptionWebView.setWebViewClient(new WebViewClient() {
    				@Override 
    				public boolean shouldOverrideUrlLoading(WebView wv, String url) {
    					boolean result = false;
    					if(URLUtil.isValidUrl(url)){
        					Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        					startActivity(newIntent);
        					result = true;
    					}
    					return result;
    				} 
    			});
    			
    			// Must run after scrollView has been found above, because setUpAnimationView
    			// registers the scroll callbacks on it.
    			setUpAnimationView();

    			Utils.showImageFromRss(getActivity(), entry, topImageImageView, getResources().getDisplayMetrics().density, true, imageProgressBar, clickableImageView, mOverlayView);
    			
			}
		} catch (android.view.InflateException e){
		}
		// If inflation throws InflateException, view keeps its previous value, which is null on
		// the first call.
		return view;
	}

	private void setUpAnimationView() {
		mFlexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
		mActionBarSize = Utils.getActionBarSize(getActivity());
		scrollView.setScrollViewCallbacks(this);
	}

	@Override 
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) { 
		// ScrollUtils.getFloat clamps a value between a min and a max. Take a 240px header, a 56px
		// action bar and a 240px overlay: the range is 184 and the minimum offset is -184. At
		// scrollY 92 the overlay moves -92, the image moves -46 (integer halving) and the alpha is
		// 0.5. At scrollY 300 the overlay stops at -184, leaving an action-bar-high strip, the
		// image moves -150 and the alpha caps at 0.75.
		float flexibleRange = mFlexibleSpaceImageHeight - mActionBarSize; 
		int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
		ViewHelper.setTranslationY(mOverlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, (float)0)); 
		ViewHelper.setTranslationY(topImageImageView, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, (float)0));
		ViewHelper.setAlpha(mOverlayView, ScrollUtils.getFloat((float) scrollY / flexibleRange,(float)0, (float)0.75));
	}
	
	/**
	 * Required by ObservableScrollViewCallbacks; this method and onUpOrCancelMotionEvent below do
	 * nothing.
	 */
	@Override 
	public void onDownMotionEvent() {
	
	}
	
	@Override 
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
	}
}
