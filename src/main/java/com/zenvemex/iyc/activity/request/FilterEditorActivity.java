/*
 * Lists the request statuses and services and lets the user toggle each one in the filter that
 * RequestAbstractListActivity holds statically. fullFilter, built with the same "my requests"
 * flag, supplies the full set of rows, while every check state is read from and written to the
 * shared filter. The list holds a status title at position 0, one row per visible status, a
 * service title, then one row per service. A click updates the shared filter and flips the row's
 * checkbox directly; it does not rebind the list.
 */
package com.zenvemex.iyc.activity.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.Utils;

public class FilterEditorActivity extends BaseActionBarActivity {
	/**
	 * Source of the rows only; selections never go here but into
	 * RequestAbstractListActivity.filter.
	 */
	private FilterStatusAndServices fullFilter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_editor);

		Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_filter_editor));
		fullFilter = new FilterStatusAndServices(RequestAbstractListActivity.filter.isFilteringMyRequests());
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		ListView listView = (ListView) findViewById(R.id.filterListView);
		listView.setAdapter(new FilterAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FilterAdapter adapter = (FilterAdapter) parent.getAdapter();
				int type = adapter.getItemViewType(position);

				switch (type) {
					case FilterAdapter.TYPE_STATUS:
						// The status is passed as its string key, the same value getView compares
						// against "open", "pending" and others.
						RequestAbstractListActivity.filter.toggleStatus((String) adapter.getItem(position));
						StatusHolder statusHolder = (StatusHolder) view.getTag();
						// Flipping the visible box by hand keeps it in step with the toggle
						// without calling notifyDataSetChanged.
						statusHolder.checkBox.setChecked(!statusHolder.checkBox.isChecked());
						break;
					case FilterAdapter.TYPE_SERVICE:
						RequestAbstractListActivity.filter.toggleService((Service) adapter.getItem(position));
						ServiceHolder serviceHolder = (ServiceHolder) view.getTag();
						serviceHolder.checkBox.setChecked(!serviceHolder.checkBox.isChecked());
						break;
					case FilterAdapter.TYPE_TITLE:
						break;
				}
			}
		});
	}

	/**
	 * The title and the home/up button act like the back button.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.title:
				onBackPressed();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private class FilterAdapter extends BaseAdapter {

		public static final int TYPE_TITLE = 0;
		public static final int TYPE_STATUS = 1;
		public static final int TYPE_SERVICE = 2;

		/**
		 * The two title rows, one before the statuses and one before the services, counted into
		 * getCount and the service offset.
		 */
		private static final int SECTIONS = 2;

		private static final int titleLayoutResourceId = R.layout.row_filter_title_item;
		private static final int statusLayoutResourceId = R.layout.row_filter_by_status_item;
		private static final int serviceLayoutResourceId = R.layout.row_filter_by_service_item;

		private LayoutInflater mInflater;
		private DisplayImageOptions mOptionsThumb;

		public FilterAdapter() {
			try {
				// If getLayoutInflater throws ClassCastException, the inflater is taken from the
				// system service instead.
				mInflater = getLayoutInflater();
			}
			catch (ClassCastException ex) {
				mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// Service icons are cached in memory and on disk, show a placeholder while loading or
			// on failure, and decode as RGB_565, which uses 2 bytes per pixel instead of 4.
			mOptionsThumb = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
					.showImageOnLoading(R.drawable.no_image_cuad).showImageOnFail(R.drawable.no_image_cuad).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
		}

		@Override public int getCount() {
			// Example: 4 statuses and 3 services give 4 + 2 + 3 = 9 rows.
			return fullFilter.getVisibleStatus().size() + SECTIONS + fullFilter.getServices().size();
		}

		@Override public int getItemViewType(int position) {
			// With 4 visible statuses: position 0 and 5 are titles, 1–4 are statuses, 6 and up are
			// services.
			if (position == 0 || position == fullFilter.getVisibleStatus().size() + 1) {
				return TYPE_TITLE;
			}
			else if (position > 0 && position <= fullFilter.getVisibleStatus().size()) {
				return TYPE_STATUS;
			}
			else {
				return TYPE_SERVICE;
			}
		}

		@Override public boolean isEnabled(int position) {
			int type = getItemViewType(position);
			// Title rows cannot be clicked, so the click listener's title case is not reached
			// through normal taps.
			return (type != TYPE_TITLE);
		}

		@Override public Object getItem(int position) {
			int type = getItemViewType(position);
			Object object = null;

			switch (type) {
				case TYPE_TITLE:
					object = (position == 0) ? getString(R.string.requests_status_filter_title) : getString(R.string.requests_service_filter_title);
					break;
				case TYPE_STATUS:
					object = fullFilter.getVisibleStatus().get(position - 1);
					break;
				case TYPE_SERVICE:
					int statuses = fullFilter.getVisibleStatus().size();
					// With 4 statuses, position 6 maps to service 0 and position 8 to service 2.
					object = fullFilter.getServices().get(position - (statuses + SECTIONS));
					break;
			}

			return object;
		}

		/**
		 * Every row reports id 0; rows are located by position only.
		 */
		@Override public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("unused") @Override public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			Object holder;

			// A recycled view may carry a holder of another row type, so the tag's class decides
			// whether it can be reused or a new row must be inflated.
			if (convertView == null) {
				convertView = getViewWithType(type, parent);
				holder = convertView.getTag();
			}
			else {
				holder = convertView.getTag();

				switch (type) {
					case TYPE_TITLE:
						if (!(holder instanceof TitleHolder)) {
							convertView = getViewWithType(type, parent);
							holder = convertView.getTag();
						}
						break;
					case TYPE_STATUS:
						if (!(holder instanceof StatusHolder)) {
							convertView = getViewWithType(type, parent);
							holder = convertView.getTag();
						}
						break;
					case TYPE_SERVICE:
						if (!(holder instanceof ServiceHolder)) {
							convertView = getViewWithType(type, parent);
							holder = convertView.getTag();
						}
						break;
				}
			}

			String title;
			switch (type) {
				case TYPE_TITLE:
					title = (String) getItem(position);
					((TitleHolder) holder).textView.setText(title);
					break;
				case TYPE_STATUS:
					// Only the four known keys set an icon and label; the check state below is set
					// for every status.
					String status = (String) getItem(position);
					if (status.equals("open")) {
						((StatusHolder) holder).imageView.setImageDrawable(getResources().getDrawable(R.drawable.status_detail_1));
						((StatusHolder) holder).textView.setText(getString(R.string.requests_status_filter_new));
					} else if (status.equals("pending")) {
						((StatusHolder) holder).imageView.setImageDrawable(getResources().getDrawable(R.drawable.status_detail_3));
						((StatusHolder) holder).textView.setText(getString(R.string.requests_status_filter_pending));
					} else if (status.equals("progress")) {
						((StatusHolder) holder).imageView.setImageDrawable(getResources().getDrawable(R.drawable.status_detail_2));
						((StatusHolder) holder).textView.setText(getString(R.string.requests_status_filter_in_progress));
					} else if (status.equals("closed")) {
						((StatusHolder) holder).imageView.setImageDrawable(getResources().getDrawable(R.drawable.status_detail_4));
						((StatusHolder) holder).textView.setText(getString(R.string.requests_status_filter_done));
					}


					// The checkbox reflects the shared filter, not fullFilter, so rebinding after
					// a scroll shows the user's toggles.
					boolean checked = RequestAbstractListActivity.filter.hasStatus(status);
					((StatusHolder) holder).checkBox.setChecked(checked);
					break;
				case TYPE_SERVICE:
					Service service = (Service) getItem(position);
					((ServiceHolder) holder).nameTextView.setText(service.getService_name());
					((ServiceHolder) holder).descriptionTextView.setText(service.getService_description());
					// A recycled row drops the icon it was still loading for its earlier service.
					ImageLoader.getInstance().cancelDisplayTask(((ServiceHolder) holder).imageView);

					// An icon is used when it is a valid URL or contains "data:"; a null or other
					// value gets the placeholder.
					if (service.getService_icon_url() != null && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) {
						if (service.getService_icon_url().contains("data:")) {
							// Only the text after the first comma is Base64-decoded; for
							// "data:image/png;base64,XYZ" that is "XYZ".
							byte[] imageAsBytes = Base64.decode(service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);
							Bitmap bitmap = Utils.convertBytesToBitmap(imageAsBytes);
							((ServiceHolder) holder).imageView.setImageBitmap(bitmap);
						}
						else {
							// Remote icons load asynchronously with mOptionsThumb, so the
							// placeholder shows until the bitmap arrives.
							ImageLoader.getInstance().displayImage(service.getService_icon_url(), ((ServiceHolder) holder).imageView, mOptionsThumb);
						}
					}
					else {
						((ServiceHolder) holder).imageView.setImageResource(R.drawable.no_image_cuad);
					}
					boolean checkedService = RequestAbstractListActivity.filter.hasService(service);
					((ServiceHolder) holder).checkBox.setChecked(checkedService);
					break;
			}
			return convertView;
		}

		/**
		 * Inflates the layout for the row type and stores a new holder as the view's tag, which
		 * getView later reads back. An unknown type returns null.
		 */
		private View getViewWithType(int type, ViewGroup parent) {
			View view = null;
			Object holder = null;
			switch (type) {
				case TYPE_TITLE:
					view = mInflater.inflate(titleLayoutResourceId, parent, false);
					holder = new TitleHolder();
					((TitleHolder) holder).textView = (TextView) view.findViewById(R.id.titleTextView);
					break;
				case TYPE_STATUS:
					view = mInflater.inflate(statusLayoutResourceId, parent, false);
					holder = new StatusHolder();
					((StatusHolder) holder).imageView = (ImageView) view.findViewById(R.id.statusImageView);
					((StatusHolder) holder).textView = (TextView) view.findViewById(R.id.statusDescriptionTextView);
					((StatusHolder) holder).checkBox = (CheckBox) view.findViewById(R.id.statusCheckBox);
					break;
				case TYPE_SERVICE:
					view = mInflater.inflate(serviceLayoutResourceId, parent, false);
					holder = new ServiceHolder();
					((ServiceHolder) holder).imageView = (CircledImageView) view.findViewById(R.id.serviceImageView);
					((ServiceHolder) holder).nameTextView = (TextView) view.findViewById(R.id.serviceNameTextView);
					((ServiceHolder) holder).descriptionTextView = (TextView) view.findViewById(R.id.serviceDescriptionNameTextView);
					((ServiceHolder) holder).checkBox = (CheckBox) view.findViewById(R.id.serviceCheckBox);
					break;
			}
			if (view != null) view.setTag(holder);
			return view;
		}

	}

	/**
	 * Caches the title row's text view so rebinding skips findViewById.
	 */
	static class TitleHolder {
		TextView textView;
	}

	/**
	 * Views of one status row, reused across bindings.
	 */
	static class StatusHolder {
		ImageView imageView;
		TextView textView;
		CheckBox checkBox;
	}

	/**
	 * Views of one service row; the image view is the one ImageLoader loads into and cancels on
	 * recycling.
	 */
	static class ServiceHolder {
		CircledImageView imageView;
		TextView nameTextView;
		TextView descriptionTextView;
		CheckBox checkBox;
	}
}
