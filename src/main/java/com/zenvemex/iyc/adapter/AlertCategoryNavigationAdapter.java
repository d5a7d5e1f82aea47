/*
 * Feeds a navigation list of alert categories framed by two fixed rows. An "all categories" row
 * sits at position 0, and a "+" row at the end opens AlertCategoriesActivity for a result.
 * getCount adds 2 to the category count, and category rows are shifted down by one. With 3
 * categories the count is 5, positions 1 to 3 show indices 0 to 2, and position 4 is "+".
 */
package com.zenvemex.iyc.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.alert.AlertCategoriesActivity;
import com.zenvemex.iyc.activity.alert.AlertsListActivity;
import com.zenvemex.iyc.activity.alert.AlertsViewActivity;
import com.zenvemex.iyc.model.database.entity.AlertCategory;

import java.util.List;

public class AlertCategoryNavigationAdapter extends BaseAdapter {

	private List<AlertCategory> alertCategories;
	private LayoutInflater inflater;
	/**
	 * Request code used when the "+" row starts the category editor.
	 */
	public static final int RESULT_ALERT_CATEGORIES = 1006;
	
	private Context context;
	
	public AlertCategoryNavigationAdapter(Context context,List<AlertCategory> alertCategories){
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.alertCategories = alertCategories;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list yields no rows at all, not even the two fixed ones.
		return alertCategories != null ? alertCategories.size()+2 : 0;
	}

	@Override
	public AlertCategory getItem(int position) {
		// Returns null for position 0; getView handles the last row itself before it would reach
		// this lookup.
		return (position == 0 || position == getCount() ) ? null : alertCategories.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		// Every row gets the category count as its id.
		return alertCategories.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		
		if (convertView == null) {            
			row = inflater.inflate(R.layout.row_alert_category_navigation, null);
        }
		
		TextView alertCategoryTextView = (TextView) row.findViewById(R.id.alertCategoryNavitionItemTextView);
		// A row recycled from the "+" entry drops its editor listener and its centering.
		alertCategoryTextView.setOnClickListener(null);
		alertCategoryTextView.setClickable(false);
		alertCategoryTextView.setGravity(Gravity.LEFT);
			
		if(position == 0){
			alertCategoryTextView.setText(context.getString(R.string.alls_alert_categories_title));
			alertCategoryTextView.setGravity(Gravity.LEFT);
		}else if(position == getCount()-1){
			alertCategoryTextView.setText("+");
			alertCategoryTextView.setGravity(Gravity.CENTER);
			alertCategoryTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,AlertCategoriesActivity.class);
					// The host is tried first as AlertsListActivity and then as
					// AlertsViewActivity.
					try{
						((AlertsListActivity)context).startActivityForResult(intent, RESULT_ALERT_CATEGORIES);
					}catch(ClassCastException e){
						((AlertsViewActivity)context).startActivityForResult(intent, RESULT_ALERT_CATEGORIES);
					}
				}
			});
		}else{
			AlertCategory alertCategory = getItem(position);
			alertCategoryTextView.setText(alertCategory.getName());
		}
		
		return row;
	}
	
	/**
	 * Clears and refills the list given to the constructor, so the caller's list changes too.
	 */
	public void refresh(List<AlertCategory> alertCategories){
		this.alertCategories.clear();
		this.alertCategories.addAll(alertCategories);
		notifyDataSetChanged();
	}

}
