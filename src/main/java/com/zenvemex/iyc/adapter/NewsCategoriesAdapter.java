/*
 * Backs a grid with a list of NewsCategory items. Each cell shows the category's name, an optional
 * background colour, an optional icon loaded from a URL and a check mark when subscribed. A tap
 * flips the subscribed flag on the item in the list itself, sets NewsCategoriesActivity.changed,
 * and calls notifyDataSetChanged so getView redraws the check marks.
 */
package com.zenvemex.iyc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.news.NewsCategoriesActivity;
import com.zenvemex.iyc.model.database.entity.NewsCategory;

import java.util.List;

/**
 * Grid of the jurisdiction's news categories, each cell in its category's colour with a check
 * mark when subscribed. Tapping a cell toggles the subscription, which is stored at once.
 */
public class NewsCategoriesAdapter extends BaseAdapter {
	private List<NewsCategory> mCategories;
	private LayoutInflater mInflater;

	public NewsCategoriesAdapter(Context context, List<NewsCategory> categories) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCategories = categories;
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public NewsCategory getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids never tell categories apart and only the position
		// identifies one.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = mInflater.inflate(R.layout.row_news_category, parent, false);
		}

		RelativeLayout newsCategoryRelativeLayout = (RelativeLayout) cell.findViewById(R.id.newsCategoryRelativeLayout);
		ImageView newsCategoryCheck = (ImageView) cell.findViewById(R.id.newsCategoryCheck);
		TextView newsCategoryNameTextView = (TextView) cell.findViewById(R.id.newsCategoryNameTextView);
		ImageView newsCategoryImageView = (ImageView) cell.findViewById(R.id.newsCategoryImageView);

		NewsCategory newsCategory = getItem(position);

		newsCategoryNameTextView.setText(newsCategory.getName());
		// A null colour skips setBackgroundColor, so a recycled cell keeps whatever background it
		// already had. Color.parseColor throws IllegalArgumentException on a string it cannot
		// parse.
		if (newsCategory.getColor() != null) {
			newsCategoryRelativeLayout.setBackgroundColor(Color.parseColor(newsCategory.getColor()));
		}
		// Cancels any icon load still pending on a recycled view and clears the view, so an
		// earlier cell's icon cannot arrive here late.
		ImageLoader.getInstance().cancelDisplayTask(newsCategoryImageView);
		newsCategoryImageView.setImageDrawable(null);
		// Only icons that URLUtil accepts as URLs are loaded; otherwise the image view stays
		// empty.
		if (newsCategory.getIcon() != null && URLUtil.isValidUrl(newsCategory.getIcon())) {
			ImageLoader.getInstance().displayImage(newsCategory.getIcon(), newsCategoryImageView);
		}
		// INVISIBLE, unlike GONE, keeps the check mark's space, so the cell layout does not shift
		// when it is toggled.
		newsCategoryCheck.setVisibility(newsCategory.isSubscribed() ? View.VISIBLE : View.INVISIBLE);

		// A new listener replaces the old one on each bind, so a recycled cell toggles the
		// category at its current position.
		newsCategoryRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NewsCategory category = getItem(position);
				// The flag tells NewsCategoriesActivity's caller that subscriptions were edited.
				NewsCategoriesActivity.changed = true;
				category.setSubscribed(!category.isSubscribed());
				// Redraws every cell so the check mark shows the flipped flag.
				notifyDataSetChanged();
			}
		});

		return cell;
	}
}
