/*
 * Lists the current jurisdiction's alert categories as toggle rows. A check mark tinted with the
 * jurisdiction's button color marks subscribed categories, which also show their banner image.
 * Tapping a row flips its subscribed flag in memory, raises AlertCategoriesActivity.changed and
 * redraws the list. Nothing in this adapter saves the choice.
 */
package com.zenvemex.iyc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.alert.AlertCategoriesActivity;
import com.zenvemex.iyc.model.database.entity.AlertCategory;

import java.util.List;

public class AlertCategoriesAdapter extends BaseAdapter {
	 private List<AlertCategory> mCategories;
	 private LayoutInflater mInflater;
	
	public AlertCategoriesAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// Categories are read once here, so later changes to the current jurisdiction are not
		// picked up.
		mCategories = ApplicationController.getCurrentJurisdiction().getAlertCategories();

	}
	 
	@Override
	public int getCount() {

		return mCategories.size();
	}

	@Override
	public AlertCategory getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.row_alert_category, parent, false);		            
        }
        
        RelativeLayout alertCategoryRelativeLayout = (RelativeLayout) row.findViewById(R.id.alertCategoryRelativeLayout);
        ImageView imageViewCheck = (ImageView)row.findViewById(R.id.alertCategoryCheckBox);
        TextView alertCategoryNameTextView = (TextView)row.findViewById(R.id.alertCategoryNameTextView);
        ImageView alertCategoryImageView = (ImageView)row.findViewById(R.id.alertCategoryImageView);
        
        String buttonColor = ApplicationController.getCurrentJurisdiction().getColor_button();
        // mutate gives this drawable its own state, so the multiply tint does not spread to other
        // views that share the same background drawable.
        imageViewCheck.getBackground().mutate().setColorFilter(Color.parseColor(buttonColor), PorterDuff.Mode.MULTIPLY);

        
        AlertCategory alertCategory = getItem(position);
        
        alertCategoryNameTextView.setText(alertCategory.getName());

        // A recycled row drops the banner it showed or was still loading.
        ImageLoader.getInstance().cancelDisplayTask(alertCategoryImageView);
        alertCategoryImageView.setImageDrawable(null);
        
        if (alertCategory.isSubscribed()) {

			imageViewCheck.setVisibility(View.VISIBLE);
			
			// A banner loads only for a subscribed category with a valid URL; it fades in over
			// 3000 ms and stays opaque afterwards because of setFillAfter.
			if (alertCategory.getBanner() != null && URLUtil.isValidUrl(alertCategory.getBanner())) {

				ImageLoader.getInstance().displayImage(alertCategory.getBanner(), alertCategoryImageView);

				AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
				fadeIn.setDuration(3000);
				fadeIn.setFillAfter(true);
				alertCategoryImageView.startAnimation(fadeIn);
			}

        }else{
        	// INVISIBLE rather than GONE keeps the check's space, so the category names stay
        	// aligned.
        	imageViewCheck.setVisibility(View.INVISIBLE);
        }

        alertCategoryRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The category is looked up again by position when the click happens, not captured
				// when the row is drawn.
				AlertCategory alertcategory = getItem(position);
				AlertCategoriesActivity.changed = true;
				if(alertcategory.isSubscribed()){
					alertcategory.setSubscribed(false);
				}else{
					alertcategory.setSubscribed(true);
				}
				
				// Redraws every row, so the check and banner follow the new flag.
				notifyDataSetChanged();
			}
		});

		return row;
	}
	 
}
