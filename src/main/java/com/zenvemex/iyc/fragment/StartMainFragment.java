package com.zenvemex.iyc.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.WebActivity;
import com.zenvemex.iyc.activity.alert.AlertsViewActivity;
import com.zenvemex.iyc.activity.csv.CSVListActivity;
import com.zenvemex.iyc.activity.pdf.PdfActivity;
import com.zenvemex.iyc.adapter.CustomButtonsGridAdapter;
import com.zenvemex.iyc.custom.HomeButton;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class StartMainFragment extends Fragment{
	

    // Store instance variables
	private static final String CUSTOM_BUTTONS = "CUSTOM_BUTTONS";
	private CustomButton customButton3;
	private CustomButton customButton2 = null;
	private CustomButton customButton1 = null;
    private DisplayImageOptions options, optionsAlert;
	private ViewGroup view;
	private ImageView viewImage;
	public static LinearLayout button_1_content, focus;
	public static boolean button_1_expand = true;
	/**
	 * Holds -2 until the first layout pass stores the measured height of the requests content.
	 */
	private int max_size = -2;

	private static RelativeLayout alertLayout;
	private TextView alertTitleTextView;
	private CircleImageView alertImageCIV;
	private ImageView alertToggleImageView;
	private Animation slide_from_left, slide_to_left;
	static boolean alert_layout_need = false;
	
	/**
	 * Three home slots minus one for each enabled built-in module. For example, requests and news
	 * both on gives 3 - 2 = 1 custom button.
	 */
	public static int getNumberOfCustomButtons() {
		Jurisdiction currentJurisdiction = ApplicationController.getCurrentJurisdiction();
		int numberOfCustomButtons = 3;
		if (currentJurisdiction.getModule_requests()){
			numberOfCustomButtons--;
		}
		if (currentJurisdiction.getModule_news()) {
			numberOfCustomButtons--;
		}
		return numberOfCustomButtons;
	}
	

	// newInstance constructor for creating fragment with arguments
	public static StartMainFragment newInstance(int page) {
		StartMainFragment fragment = new StartMainFragment();
		// Retaining the instance keeps the view field across recreation, which is why onCreateView
		// detaches the old view from its parent first.
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	public static StartMainFragment newInstance(List<CustomButton> customButtons) {
		StartMainFragment fragment = new StartMainFragment();
		fragment.setCustomButtons(customButtons);
		return fragment;
	}
	
	/**
	 * The bundle is null on first creation, so the slots then keep whatever newInstance(List)
	 * assigned.
	 */
	private void onRestoreInstance(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			List<CustomButton> customButtons = savedInstanceState.getParcelableArrayList(CUSTOM_BUTTONS);
			setCustomButtons(customButtons);
		}
	}
	
	// Restore saved custom buttons and prepare image options and alert animations
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onRestoreInstance(savedInstanceState);
		
		//Load options alerts normal display
        optionsAlert = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .showImageOnLoading(R.drawable.no_image_cuad)
        .showImageOnFail(R.drawable.no_image_cuad)
        .showImageForEmptyUri(R.drawable.no_image_cuad)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new FadeInBitmapDisplayer(100))
        .considerExifParams(true)
        .build();
        //Main screen
        options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true)
        .displayer(new FadeInBitmapDisplayer(200))
        .build();

		slide_to_left = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_to_left);
		slide_to_left.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {}
			// The toggle was disabled when the slide started, to block repeat taps. Once hidden,
			// the next unread alert, if any, is loaded and slides in.
			@Override
			public void onAnimationEnd(Animation animation) {
				//Hide Alerts
				alertLayout.setVisibility(View.GONE);
				// Load Alerts
				loadLastUnreadHeadingAlert();
				alertToggleImageView.setEnabled(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		slide_from_left = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_left);
		slide_from_left.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				// Show Alert
				alertLayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				alertToggleImageView.setEnabled(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

	}
	
	// Attach to Activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
	// Inflate the view for the fragment based on layout XML
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Remove the view from its old parent if it already exists
		if (view != null) {
			// A view can have only one parent, so a kept view must leave its old container before
			// it is returned again.
			ViewGroup parentViewGroup = (ViewGroup) view.getParent();
			if (parentViewGroup != null) parentViewGroup.removeView(view);
		}
		try {
			// Load the view from the resources
			view = (ViewGroup) inflater.inflate(R.layout.fragment_start_start, container, false);
			setUpView();
		} catch (InflateException e) {
			// On failure the previous view, if any, is returned
		}
		return view;
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Measure the requests content once laid out, then collapse it
        ViewTreeObserver vto = button_1_content.getViewTreeObserver();
        // The content's natural height is only known after the first layout pass. It is recorded
        // as the expand target, then the panel is collapsed. The listener removes itself so this
        // happens once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                max_size = button_1_content.getMeasuredHeight();
                collapseWithoutAnimation();
                ViewTreeObserver obs = button_1_content.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });
    }

	
	@Override
	public void onResume() {
		super.onResume();

		((MainActivity)getActivity()).setTitle(ApplicationController.getCurrentJurisdiction().getName());
		//Update alerts and fire notification to update badge
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAlertsDidUpdatedReceiver, new IntentFilter("ALERTS_DID_UPDATE_NOTIFICATION"));
		Intent intentAlertsDidUpdate = new Intent("ALERTS_DID_UPDATE_NOTIFICATION");
		LocalBroadcastManager.getInstance(ApplicationController.getApplication()).sendBroadcast(intentAlertsDidUpdate);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Slots are saved in order with nulls skipped, so a restore works the slots out again from
		// the list size and the current jurisdiction's modules.
		List<CustomButton> customButtons = new ArrayList<CustomButton>();
		if (customButton1 != null) {
			customButtons.add(customButton1);
		}
		if (customButton2 != null) {
			customButtons.add(customButton2);
		}
		if (customButton3 != null) {
			customButtons.add(customButton3);
		}
		outState.putParcelableArrayList(CUSTOM_BUTTONS, (ArrayList<CustomButton>)customButtons);
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAlertsDidUpdatedReceiver);
		super.onPause();
	}
	
	/**
	 * Maps the list onto three fixed slots. The requests module always owns slot 1 and the news
	 * module slot 2, so the list fills the slots those modules leave free. With 2 buttons they go
	 * to slots 1 and 2 with neither module, 1 and 3 with news only, 2 and 3 with requests only.
	 * With 1 button, it goes to slot 3 if both modules are on, slot 1 if requests is off, and
	 * slot 2 otherwise. Any other size, including empty, leaves the slots unchanged.
	 */
	private void setCustomButtons(List<CustomButton> customButtons) {
		if (customButtons != null) {
			if (customButtons.size() == 3) {
	        	this.customButton1 = customButtons.get(0);
	        	this.customButton2 = customButtons.get(1);
	        	this.customButton3 = customButtons.get(2);
	        } else if (customButtons.size() == 2) {
	        	if ( ! ApplicationController.getCurrentJurisdiction().getModule_requests() && ! ApplicationController.getCurrentJurisdiction().getModule_news()) {
	        		this.customButton1 = customButtons.get(0);
	        		this.customButton2 = customButtons.get(1);
	        	} else if ( ! ApplicationController.getCurrentJurisdiction().getModule_requests()) {
	        		this.customButton1 = customButtons.get(0);
	        		this.customButton3 = customButtons.get(1);
	        	} else {
	        		this.customButton2 = customButtons.get(0);
	        		this.customButton3 = customButtons.get(1);
	        	}
	        } else if (customButtons.size() == 1) {
	        	if (ApplicationController.getCurrentJurisdiction().getModule_requests() && ApplicationController.getCurrentJurisdiction().getModule_news()) {
	        		this.customButton3 = customButtons.get(0);
	        	} else if ( ! ApplicationController.getCurrentJurisdiction().getModule_requests()) {
	        		this.customButton1 = customButtons.get(0);
	        	} else {
		        	this.customButton2 = customButtons.get(0);
	        	}
	        }
		}
	}
	
	private void loadLastUnreadHeadingAlert(){
		final Alert lastUnreadAlert = Alert.getLastUnreadHeadingAlert();
		// Without an unread alert, or before the view is set up, the banner is hidden.
		if (lastUnreadAlert != null && alertTitleTextView != null) {
			// Insert items required
			alertTitleTextView.setText(lastUnreadAlert.getTitle());
			ImageLoader.getInstance().displayImage(lastUnreadAlert.getImage(), alertImageCIV, optionsAlert);
			//Set up image Click
			alertToggleImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The alert is marked seen before the broadcasts, so receivers that reload
					// look past this alert to the next unread one.
					lastUnreadAlert.setSeen(true);
					alertLayout.startAnimation(slide_to_left);
					alertToggleImageView.setEnabled(false);
					// Mark alerts as read and fire notification to update information
					Intent intentAlertsDidUpdate = new Intent("ALERTS_DID_UPDATE_NOTIFICATION");
					LocalBroadcastManager.getInstance(ApplicationController.getApplication()).sendBroadcast(intentAlertsDidUpdate);
					//Also update badge
					Intent intentAlertsBadgeShouldUpdate = new Intent("ALERTS_BADGE_SHOULD_UPDATE");
					LocalBroadcastManager.getInstance(ApplicationController.getApplication()).sendBroadcast(intentAlertsBadgeShouldUpdate);
				}
			});				
			alertLayout.setVisibility(View.VISIBLE);				
			alertLayout.startAnimation(slide_from_left);
			alertLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertLayout.startAnimation(slide_to_left);
					alertToggleImageView.setEnabled(false);
					// Start activity, using the alert code to look for
        			startActivity(new Intent(getActivity(), AlertsViewActivity.class)
        				.putExtra("com.zenvemex.iyc.alert_code", lastUnreadAlert.getAlert_id()));
				}
			});	
			
		}
		else{
			alertLayout.setVisibility(View.GONE);
		}
	}

    private void reloadHomeImage(){
		viewImage = (ImageView) view.findViewById(R.id.imageView_how_3);
        if(viewImage != null){
	        // No logo leaves the image view as the layout defines it.
	        if (ApplicationController.getCurrentJurisdiction().getMain_logo() != null) {
	            ImageLoader.getInstance().displayImage(ApplicationController.getCurrentJurisdiction().getMain_logo(), viewImage, options);
	        }
        }
    }

    private void setUpView(){
        //Set up Alert Layout elements
        alertLayout = (RelativeLayout)view.findViewById(R.id.alert_layout);
        alertImageCIV = (CircleImageView)view.findViewById(R.id.image_left_alert);
        alertToggleImageView = (ImageView)view.findViewById(R.id.alert_toggle);
        
        alertTitleTextView = (TextView)view.findViewById(R.id.textView_title);

        reloadHomeImage();
		
		button_1_content = (LinearLayout)view.findViewById(R.id.button_1_content);
		
		LinearLayout customButtonLayout1 = (LinearLayout)view.findViewById(R.id.customButtonLayout1);
		LinearLayout customButtonLayout2 = (LinearLayout)view.findViewById(R.id.customButtonLayout2);
		LinearLayout customButtonLayout3 = (LinearLayout)view.findViewById(R.id.customButtonLayout3);
		
		//Image buttons
		final HomeButton customButtonIcon1 = (HomeButton)view.findViewById(R.id.customButtonIcon1);
		HomeButton customButtonIcon2 = (HomeButton)view.findViewById(R.id.customButtonIcon2);
		HomeButton customButtonIcon3 = (HomeButton)view.findViewById(R.id.customButtonIcon3);
		
	    //Text views
	    TextView customButtonTextView1 = (TextView)view.findViewById(R.id.customButtonTextView1);
	    TextView customButtonTextView2 = (TextView)view.findViewById(R.id.customButtonTextView2);
	    TextView customButtonTextView3 = (TextView)view.findViewById(R.id.customButtonTextView3);
	    
		// Selected text views can run a marquee, if the layout gives them marquee ellipsizing.
		customButtonTextView1.setSelected(true);
		customButtonTextView2.setSelected(true);
		customButtonTextView3.setSelected(true);

		focus = (LinearLayout)view.findViewById(R.id.focus);

	    if (ApplicationController.getCurrentJurisdiction().getModule_requests()) {
			TextView button_new_issue = (TextView)view.findViewById(R.id.button_new_issue);
			TextView button_list_issues = (TextView)view.findViewById(R.id.button_list_issue);
			TextView button_my_issues = (TextView)view.findViewById(R.id.button_my_issue);
			TextView button_follow_issue = (TextView)view.findViewById(R.id.button_follow_issue);

			button_new_issue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
					((MainActivity)getActivity()).showRequestNew(null);
				}
			});
			
			button_list_issues.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
					((MainActivity)getActivity()).showRequestsList(null);
				}
			});
			
			button_my_issues.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
					((MainActivity)getActivity()).showMyRequestsList(null);
				}
			});
			button_follow_issue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
					((MainActivity)getActivity()).showMyFollowRequestsList(null);
				}
			});				
			
			// Lets the layout take focus before its children.
			customButtonLayout1.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			
			//Set TV box icons & label			
			customButtonIcon1.setImageDrawable(CustomButtonsGridAdapter.getStateListDrawable(getResources().getDrawable(R.drawable.start_issues)));
			customButtonIcon1.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
				}
			});
			
			//On Focus listener to manage show/hide actions
			customButtonIcon1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Runs on both gaining and losing focus, so every focus change toggles the
					// panel. The focus.requestFocus() calls in click handlers move focus off the
					// icon, which collapses an open panel.
					button_1_expand = expandWithAnimation(button_1_expand);
				}
			});
			
			//Clicking the home image clicks the requests button while it has focus
			viewImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// View.callOnClick only exists from API 15, so older devices ignore taps on
					// the home image.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						//We can use has focus
					  if (customButtonIcon1.hasFocus())
						  customButtonIcon1.callOnClick();					
					}
				}
			});				
						
			customButtonTextView1.setText(getString(R.string.start_requests_title));
		}
		else {
			if(customButton1!=null){
				renderCustomButton(customButton1, customButtonIcon1, customButtonTextView1);
			}else{
				customButtonLayout1.setVisibility(View.INVISIBLE);
			}
		}
	    
		if(ApplicationController.getCurrentJurisdiction().getModule_news()) {
			customButtonLayout2.setVisibility(View.VISIBLE);
			
			//Set TV box icons & label			
			customButtonIcon2.setImageDrawable(CustomButtonsGridAdapter.getStateListDrawable(getResources().getDrawable(R.drawable.menu_notice)));

			customButtonIcon2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
					((MainActivity)getActivity()).showNoticeList();
				}
			});
			customButtonTextView2.setText(getString(R.string.start_news_title));
			
		}else if(customButton2!=null){
			renderCustomButton(customButton2, customButtonIcon2, customButtonTextView2);
		}else{
			customButtonLayout2.setVisibility(View.INVISIBLE);
		}
		
		if(customButton3!=null){
			renderCustomButton(customButton3, customButtonIcon3, customButtonTextView3);
		}else{
			customButtonLayout3.setVisibility(View.INVISIBLE);
		}
	    
	}
	
	private void renderCustomButton(final CustomButton customButton, final ImageButton button, TextView textView) {
		
		if(customButton.getIcon()!=null){		
    	    // An icon containing "data:" is decoded inline from the text after the first comma.
    	    // For example, "data:image/png;base64,AAAA" decodes "AAAA". With no comma, indexOf
    	    // gives -1, the substring starts at 0, and the whole string is decoded.
    	    if(customButton.getIcon().contains("data:")){
				byte[] imageBytes;
				imageBytes = Base64.decode(
						customButton.getIcon().substring(customButton.getIcon()
								.indexOf(",") + 1), Base64.DEFAULT);
				//Transform to image
				Bitmap bitmap = Utils.convertBytesToBitmap(imageBytes);
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);				
    	    	
    			button.setImageDrawable(CustomButtonsGridAdapter.getStateListDrawable(drawable));
    		}else{
    			// Remote icons load asynchronously. Errors while building the drawable, such as
    			// when the fragment is no longer attached when the image arrives, are swallowed.
    			ImageLoader.getInstance().loadImage(customButton.getIcon(), new SimpleImageLoadingListener() {

    			    @Override
    			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    		        	try {
    				        BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);				
    		    			button.setImageDrawable(CustomButtonsGridAdapter.getStateListDrawable(drawable));
    		        	} catch (Exception e) {}    			        
    			    }
    			});            
    		}

		}
		
		// Labels are always shown in upper case.
		textView.setText(customButton.getLabel().toUpperCase());
	    
		if (customButton.getType().equalsIgnoreCase("phone")) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						// The target gets a "tel:" prefix unless it already contains "tel" in any
						// case. For example, "912345678" becomes "tel:912345678". ACTION_DIAL
						// opens the dialer without placing the call.
						if (!customButton.getTargetUrl().toLowerCase().contains("tel")){
							intent.setData(Uri.parse("tel:" + customButton.getTargetUrl()));
						}
						else{
							intent.setData(Uri.parse(customButton.getTargetUrl()));
						}
						startActivity(intent);
					} catch (Exception e) {
						Utils.toast(getActivity(), getString(R.string.not_possible)).show();
					}
				}
			});
        } else if (customButton.getType().equalsIgnoreCase("app")) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
					try {
						Intent intent = new Intent(getActivity(), CSVListActivity.class);
						intent.putExtra("url", customButton.getTargetUrl());
						intent.putExtra("title", customButton.getLabel());
			            // Request code 111 is shared with web buttons; file buttons use 112.
			            startActivityForResult(intent, 111);
					} catch (Exception e) {
					}
				}
			});
		} else if (customButton.getType().equalsIgnoreCase("file")) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
					try {
						Intent intent = new Intent(getActivity(), PdfActivity.class);
						intent.putExtra("url", customButton.getTargetUrl());
						intent.putExtra("title", customButton.getLabel());
			            startActivityForResult(intent, 112);
					} catch (Exception e) {
					}
				}
			});

		} else {
			// Any type other than phone, app or file opens the target in the web screen.
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartMainFragment.focus.requestFocus();
					try {
						Intent intent = new Intent(getActivity(), WebActivity.class);
						intent.putExtra("url", customButton.getTargetUrl());
						intent.putExtra("title", customButton.getLabel());
			            startActivityForResult(intent, 111);
					} catch (Exception e) {
						Utils.toast(getActivity(), getString(R.string.not_possible)).show();
					}
				}
			});
		}
	}
	
	/**
	 * The parameter shadows the field. True means the panel is collapsed and should open. The
	 * negated value is returned so the caller can store the new state. When the requests module is
	 * off, nothing animates but the flag still flips.
	 */
	private boolean expandWithAnimation(boolean button_1_expand){
		if (ApplicationController.getCurrentJurisdiction().getModule_requests()) {
			ValueAnimator.clearAllAnimations();
				if (button_1_expand){
					Animation slide_to_left = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_to_left);
					slide_to_left.setAnimationListener(new Animation.AnimationListener(){
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							//Hide Alerts
							alertLayout.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}
					});
					
					final Alert lastUnreadAlert = Alert.getLastUnreadHeadingAlert();
					if(lastUnreadAlert!=null){
						alertLayout.startAnimation(slide_to_left);
					}
			
					// Grows the height from 1 to the measured max_size over 400 ms, for example 1
					// to 300 px. This only makes sense after the layout listener has stored a real
					// height.
					final ValueAnimator anim_expand = ValueAnimator.ofInt(1, max_size);
					anim_expand.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							final int val = (Integer) valueAnimator.getAnimatedValue();
							ViewGroup.LayoutParams layoutParams = button_1_content.getLayoutParams();
							layoutParams.height = val;
							button_1_content.setLayoutParams(layoutParams);
						}
					});
					anim_expand.setInterpolator(new DecelerateInterpolator());
					anim_expand.setDuration(400).start();
				}else{
					
					// Collapsing stops at 1 rather than 0, and the final frame is detected by val
					// == 1. That frame moves focus away and slides the alert back in if an unread
					// one exists.
					final ValueAnimator anim_collapse = ValueAnimator.ofInt(max_size, 1);
					anim_collapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							final int val = (Integer) valueAnimator.getAnimatedValue();
							ViewGroup.LayoutParams layoutParams = button_1_content.getLayoutParams();
							layoutParams.height = val;
							button_1_content.setLayoutParams(layoutParams);
							if (val == 1){
								focus.requestFocus();
								 
								Animation slide_from_left = AnimationUtils.loadAnimation(ApplicationController.getApplication(), R.anim.slide_from_left);
								final Alert lastUnreadAlert = Alert.getLastUnreadHeadingAlert();
								if(lastUnreadAlert!=null){
									alertLayout.setVisibility(View.VISIBLE);
									alertLayout.startAnimation(slide_from_left);
								}
							}
						}
					});
					anim_collapse.setInterpolator(new AccelerateInterpolator());
					anim_collapse.setDuration(400).start();
				}
			}
		return !button_1_expand;
	}	
	
	public static void collapseWithoutAnimation(){
		// When shown this way, the layout appears without an animation.
		if(alert_layout_need){
			alertLayout.setVisibility(View.VISIBLE);
		}
		// Same end state as the animated collapse, applied at once. The flag is reset to true so
		// the next focus change on the requests icon expands the panel.
		button_1_content.getLayoutParams().height = 1;
		button_1_content.requestLayout();
		button_1_expand = true;
		focus.requestFocus();
	}
	
	private BroadcastReceiver mAlertsDidUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadLastUnreadHeadingAlert();
		}
	};
	
}
