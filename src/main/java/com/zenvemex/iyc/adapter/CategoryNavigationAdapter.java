/*
 * Feeds NewsCategory entries to a spinner-style widget with two looks. getView draws the closed
 * item as white Roboto Light text in the platform's simple_list_item_1 layout. getDropDownView
 * builds each open-list row from a custom layout, with a colored initial-letter badge beside the
 * full name. Both read the list stored in data. The font is loaded from assets on every call.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.NewsCategory;

import java.util.List;

public class CategoryNavigationAdapter extends ArrayAdapter<NewsCategory> {

	LayoutInflater inflater;
	private final Context context;
	private final int layoutResourceId;
	/**
	 * Also handed to ArrayAdapter, so getItem through super and getCount here read the same list.
	 */
	private final List<NewsCategory> data;

	public CategoryNavigationAdapter(Context context, List<NewsCategory> data) {

		super(context, android.R.layout.simple_list_item_1, data);
		this.context = context;
		this.layoutResourceId = android.R.layout.simple_list_item_1;
		this.data = data;
	}

	@Override
	public NewsCategory getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Every position reports id 0, and hasStableIds is false, so the widget is told not to match
	 * rows by id.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	// Este llena el espinner cuando aun no se ha cargado.
	@Override
	public View getView(int position, View row, ViewGroup parent) {

		CategoryHolder holder = null;

		if (row == null) {
			LayoutInflater inflater;
			try {
				inflater = ((Activity) context).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new CategoryHolder();
			// simple_list_item_1 holds a single TextView with id text1, which the holder caches.
			holder.item = (TextView) row.findViewById(android.R.id.text1);
			row.setTag(holder);
		} else {
			holder = (CategoryHolder) row.getTag();
		}

		NewsCategory category = data.get(position);
		if (category != null) {

			// Expects Roboto-Light.ttf at the root of the assets folder.
			Typeface face = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
			holder.item.setTypeface(face);
			holder.item.setText(category.getName());
			holder.item.setTextColor(Color.WHITE);
		}
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		NewsCategory item = data.get(position);

		// A fresh view is inflated on each call and convertView is not reused. The context must be
		// an Activity, because no fallback inflater is tried here.
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.row_category_navigation_adapter, parent, false);
		TextView letra = (TextView) view.findViewById(R.id.textViewLetterRowCategoriesAdapter);
		TextView texto = (TextView) view.findViewById(R.id.textViewTextRowCategoriesAdapter);

		Typeface face = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		// getColor must be a string Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB";
		// anything else throws IllegalArgumentException.
		letra.setBackgroundColor(Color.parseColor(item.getColor()));
		letra.setTypeface(face);
		// The badge shows the name's first character, so names need at least one character or
		// substring(0, 1) throws.
		letra.setText(item.getName().substring(0, 1));
		texto.setTypeface(face);
		texto.setText(item.getName());
		return view;
	}

	static class CategoryHolder {

		TextView item;
	}
}
