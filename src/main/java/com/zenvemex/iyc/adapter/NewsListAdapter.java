/*
 * Binds a list of news entries to rows of the row_news_list layout, all under one category whose
 * first letter, upper-cased name and color fill a header strip on every row. The constructor
 * copies the given entries into the adapter's own list, and refresh swaps that list's contents and
 * the category in place before telling the list view to redraw. getView reuses rows through a
 * ViewHolder kept as the row's tag, cancels any image load still pending on the recycled image
 * view, then fills title, date, source name and image. The fields entry and category are shared
 * across getView calls, so each call works from whatever the previous one left.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NewsListAdapter extends BaseAdapter {

	NewsEntry entry;
	NewsCategory category;
	private final Context context;
	private final int layoutResourceId = R.layout.row_news_list;
	private final LayoutInflater inflater;
	private List<NewsEntry> dataEntries;
	private List<NewsCategory> categories;

	public NewsListAdapter(Context context, NewsCategory category, List<NewsEntry> dataEntries, List<NewsCategory> categories) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.category = category;
		this.categories = categories;
		// Copying means later changes to the caller's list do not reach the adapter, and refresh
		// clears and refills this private list, not the caller's.
		this.dataEntries = new ArrayList<NewsEntry>(dataEntries);
	}

	public int getCount() {
		return dataEntries.size();
	}

	public NewsEntry getItem(int position) {
		return dataEntries.get(position);
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Every position reports id 0, so ids never tell rows apart; hasStableIds returning false
	 * keeps the list view from relying on them.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			LayoutInflater inflater;
			try {
				// An Activity context supplies its own inflater; any other context fails the cast
				// and falls back to the system inflater service.
				inflater = ((Activity) context).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewHolder();

			holder.imageViewNewsList = (ImageView) row.findViewById(R.id.imageViewNewsList);
			holder.categoryInfoNewsListLayout = (RelativeLayout) row.findViewById(R.id.categoryInfoNewsListLayout);
			holder.linearLayout_news_list = (LinearLayout) row.findViewById(R.id.linearLayout_news_list);
			holder.textViewLetterNewsListCategory = (TextView) row.findViewById(R.id.textViewLetterNewsListCategory);
			holder.textViewTitleNewsListCategory = (TextView) row.findViewById(R.id.textViewTitleNewsListCategory);
			holder.textViewNewTitleList = (TextView) row.findViewById(R.id.textViewNewTitleList);
			holder.textViewNewSourceList = (TextView) row.findViewById(R.id.textViewNewSourceList);
			holder.textViewNewsListDate = (TextView) row.findViewById(R.id.textViewNewsListDate);

			// The typeface is loaded from assets once per newly inflated row and applied only to
			// the category letter and category title.
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
			holder.textViewLetterNewsListCategory.setTypeface(tf);
			holder.textViewTitleNewsListCategory.setTypeface(tf);

			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// Cancelling before rebinding keeps a load started for the row's earlier entry from
		// landing in it after reuse.
		ImageLoader.getInstance().cancelDisplayTask(holder.imageViewNewsList);
		holder.imageViewNewsList.setImageDrawable(null);
		
		// A position past the end leaves entry as it was and nulls category, which skips the whole
		// fill below; category then stays null until refresh sets a new one.
		try{
		if (dataEntries != null) {
			entry = getItem(position);
		}
		} catch (IndexOutOfBoundsException e){
			category = null;
		}

		if (category != null) {

			// For a category named "sports" the letter reads "S" and the title "SPORTS".
			holder.textViewLetterNewsListCategory.setText(category.getName().substring(0, 1).toUpperCase());

			
			holder.textViewTitleNewsListCategory.setText(category.getName().toUpperCase());
			holder.textViewTitleNewsListCategory.setSelected(true);

			// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
			// IllegalArgumentException for anything it cannot parse.
			holder.categoryInfoNewsListLayout.setBackgroundColor(Color.parseColor(category.getColor()));

			if (entry != null) {

				if (entry.getTitle() != null) {
					holder.textViewNewTitleList.setText(entry.getTitle());
				} else {
					holder.textViewNewTitleList.setText("");
				}
				
                // Dates are shown as two-digit day, two-digit month and four-digit year, separated
                // by slashes.
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                
				if (entry.getDate() != null) {					
					holder.textViewNewsListDate.setText(formatter.format(entry.getDate()));
				}

				// The source name is looked up from the entry's source id; no name gives empty
				// text.
				if (NewsSource.getNewsSourceName(entry.getNewsSourceId()) != null) {
					holder.textViewNewSourceList.setText(NewsSource.getNewsSourceName(entry.getNewsSourceId()));
				} else {
					holder.textViewNewSourceList.setText("");
				}

				// The image is requested with the application's base context and the screen
				// density.
				Utils.showImageFromRss(ApplicationController.getApplication().getBaseContext(), entry, holder.imageViewNewsList,
						ApplicationController.getApplication().getResources().getDisplayMetrics().density, false, null,
						null, null);
			}
		}
		return row;
	}

	/**
	 * Category and entries are replaced together, and notifyDataSetChanged makes the list view
	 * call getView again for visible rows.
	 */
	public void refresh(List<NewsEntry> entries, NewsCategory cat) {
		this.category = cat;
		dataEntries.clear();
		dataEntries.addAll(entries);
		notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {

		ImageView imageViewNewsList;
		RelativeLayout categoryInfoNewsListLayout;
		ViewGroup layout;
		LinearLayout linearLayout_news_list;
		TextView textViewLetterNewsListCategory;
		TextView textViewTitleNewsListCategory;
		TextView textViewNewTitleList;
		TextView textViewNewSourceList;
		TextView textViewNewsListDate;
	}

}
