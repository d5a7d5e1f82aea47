/*
 * Binds each CSVRow in the CSV's row list to a list item that shows the row's name and one
 * metadata value. Tapping the item opens CSVViewActivity with that row. The constructor passes the
 * same list to ArrayAdapter and keeps its own reference, which getCount, getItem and getView read.
 * Recycled rows bring their views in a CSVHolder kept in the row's tag.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.csv.CSVViewActivity;
import com.zenvemex.iyc.model.csv.CSV;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.model.csv.CSVRowMetadata;

import java.util.ArrayList;

public class CSVAdapter extends ArrayAdapter<CSVRow> implements ListAdapter {

	private final Context context;
	private final int layoutResourceId;
	/**
	 * Same list object given to the superclass; getCount treats a null list as empty.
	 */
	private ArrayList<CSVRow> data;

	public CSVAdapter(Context context, CSV data) {

		super(context, R.layout.row_csv_item, data.csvs);
		layoutResourceId = R.layout.row_csv_item;
		this.context = context;
		this.data = data.csvs;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getItem and getView are then never asked for a
		// position.
		return (data == null) ? 0 : data.size();
	}

	@Override
	public CSVRow getItem(int position) {
		return data.get(position);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		CSVHolder holder = null;

		// Inflation and findViewById run only for a fresh row; a recycled row brings its holder in
		// its tag.
		if (row == null) {
			LayoutInflater inflater;
			try {
				// The Activity's inflater is preferred; a Context that is not an Activity throws
				// ClassCastException and falls back to the system inflater service.
				inflater = ((Activity) context).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new CSVHolder();
			holder.background = (RelativeLayout) row.findViewById(R.id.background);
			holder.txtTitle = (TextView) row.findViewById(R.id.textView_title);
			holder.txtAddress = (TextView) row.findViewById(R.id.textView_address);
			row.setTag(holder);
		} else {
			holder = (CSVHolder) row.getTag();
		}

		// The click listener captures this final row, so a tap opens the row most recently bound
		// to this view.
		final CSVRow csvRow = data.get(position);

		if (csvRow != null) {

			holder.background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(context.getResources()));
			holder.background.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, CSVViewActivity.class);
					// The row travels as an intent extra, so CSVRow must be Serializable or
					// Parcelable for putExtra to accept it.
					intent.putExtra("row", csvRow);
					context.startActivity(intent);
				}
			});
			
			holder.txtTitle.setText(csvRow.getName());

			if (csvRow.getOptionals() != null && csvRow.getOptionals().size() != 0) {

				// Example: for optionals typed boolean, string "A", string "B", the address shows
				// "A". A null type throws inside the try, which sets the address view GONE, and
				// the loop goes on to the next entry.
				for (CSVRowMetadata csvRowMetadata : csvRow.getOptionals()) {
					try {
						// The address line shows the first entry that is not boolean.
						if (!csvRowMetadata.type.equalsIgnoreCase("boolean")) {
							holder.txtAddress.setText(csvRowMetadata.getValue());
							break;
						}
					} catch (Exception e) {
						holder.txtAddress.setVisibility(View.GONE);
					}
				}
			}

		}

		return row;
	}

	/**
	 * Views found once at inflation and cached in the row's tag.
	 */
	static class CSVHolder {

		RelativeLayout background;
		TextView txtTitle, txtAddress;
	}
}
