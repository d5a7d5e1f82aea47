/*
 * Backs the alert list by holding the full alert list plus the subset currently displayed, and
 * filters rows by title. Each row gets a title, an optional category label, a thumbnail, an unread
 * marker and action buttons. Rows are read from filteredData, while filtering, refresh and removal
 * work from alerts. The constructor captures a last-known device location once, and the directions
 * button later uses it as the start point. removeByObject serves both the row's delete button and
 * remove(int), and after the change it collapses any open slide-expandable row.
 */
package com.zenvemex.iyc.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Events;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.alert.AlertsListActivity;
import com.zenvemex.iyc.custom.PointsColored;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.util.Utils;
import com.zenvemex.iyc.util.slide.AbstractSlideExpandableListAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AlertAdapter extends ArrayAdapter<Alert> implements ListAdapter, Filterable {

    /**
     * Cast to Activity for inflating rows and for starting the calendar editor, so calendar clicks
     * need an Activity context.
     */
    private final Context context;
    private final int layoutResourceId;
    private List<Alert> alerts;
    /**
     * The list that getCount, getItem and getView read; it is the same object as alerts until a
     * filter result replaces it with a new list.
     */
    private List<Alert> filteredData;
    ListView listView;
    /**
     * First non-null last-known location found in the constructor, or null; it is not updated
     * afterwards.
     */
    Location location = null;
    /**
     * Thumbnail options: memory and disk cache, a 1000 ms delay before loading, one placeholder
     * for loading, failure and empty URI, RGB_565 bitmaps and a 300 ms fade-in.
     */
    DisplayImageOptions optionsThumb;

    /**
     * Single filter instance, also handed out by getFilter.
     */
    private final CommuniquesFilter mFilter = new CommuniquesFilter();

    public AlertAdapter(Context context, List<Alert> alerts, ListView listView) {
        super(context, R.layout.row_alert_item, alerts);
        this.context = context;
        this.listView = listView;
        this.layoutResourceId = R.layout.row_alert_item;
        // alerts is a copy. filteredData starts as that copy, so until a filter is published,
        // removals, inserts and refresh change the displayed rows.
        this.alerts = new ArrayList<Alert>(alerts);
        this.filteredData = this.alerts;

        optionsThumb = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .delayBeforeLoading(1000)
                .showImageOnLoading(R.drawable.no_image_cuad)
                .showImageOnFail(R.drawable.no_image_cuad)
                .showImageForEmptyUri(R.drawable.no_image_cuad)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(300)).considerExifParams(true).build();


        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(false) also lists disabled providers; each one is asked in turn, and the
        // first non-null last-known fix wins. Without location permission every provider is
        // skipped and location stays null.
        List<String> providers = lm.getProviders(false);
        for (String provider : providers) {
            if (!Utils.isLocationPermissionEnabled(context)) {
                continue;
            }
            location = lm.getLastKnownLocation(provider);

            if (location != null)
                break;

        }

    }

    /**
     * A null or empty constraint restores the full list at once on the calling thread. Any other
     * text goes through CommuniquesFilter, which matches in the background and swaps filteredData
     * when the results are published.
     */
    public void performFiltering(CharSequence constraint) {
        if (constraint == null || constraint.length() == 0) {
            filteredData = alerts;
            notifyDataSetChanged();
        } else {
            mFilter.filter(constraint);
        }


    }

    @Override
    public Alert getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public void remove(int position) {

        // Positions past the end are ignored; a valid position is turned into its alert so that
        // removal works by object.
        if (position < getCount()) {
            Alert communique = getItem(position);
            removeByObject(communique);
        }


    }

    public void removeByObject(Alert communique) {
        // The alert is dropped from both the shown list and the source and flagged hidden on the
        // alert itself; insert clears that flag again.
        filteredData.remove(communique);
        alerts.remove(communique);
        communique.setHidden(true);
        notifyDataSetChanged();
        // Once the row set has changed, any expanded row in a slide-expandable wrapper is
        // collapsed, if the list uses one.
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof AbstractSlideExpandableListAdapter)
            ((AbstractSlideExpandableListAdapter) adapter).collapseLastOpen();


    }

    public void insert(int position, Alert communique) {
        communique.setHidden(false);
        // Adds only to filteredData. While that is the same list as alerts the source grows too,
        // but after a filter result has been published it does not.
        filteredData.add(position, communique);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return filteredData == null ? 0 : filteredData.size();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        AlertHolder holder;
        // New rows are inflated and their child views cached in an AlertHolder tag; a recycled row
        // reuses its holder and has its toggle highlight cleared.
        if (convertView == null) {

            LayoutInflater mInflater;
            // Inflates through the Activity when context is one, and falls back to the system
            // inflater service otherwise.
            try {
                mInflater = ((Activity) context).getLayoutInflater();
            } catch (ClassCastException e) {
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            convertView = mInflater.inflate(layoutResourceId, parent, false);
            holder = new AlertHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.textView_title);
            holder.alertCategoryNameViewTextView = (TextView) convertView.findViewById(R.id.alertCategoryNameTextViewTextView);
            holder.view = convertView.findViewById(R.id.swiping_layout);
            holder.left_image = (CircleImageView) convertView.findViewById(R.id.image_left);
            holder.locationButton = (Button) convertView.findViewById(R.id.locationButton);
            holder.calendarButton = (Button) convertView.findViewById(R.id.calendarButton);
            holder.shareButton = (Button) convertView.findViewById(R.id.shareButton);
            holder.removeButton = (Button) convertView.findViewById(R.id.deleteButton);
            holder.expandable = convertView.findViewById(R.id.expandable);
            holder.unread = convertView.findViewById(R.id.unread);
            holder.toggle = (PointsColored) convertView.findViewById(R.id.togglePointsColored);

            convertView.setTag(holder);
        } else {
            holder = (AlertHolder) convertView.getTag();
            holder.toggle.setHighlighted(false);

        }

        if (filteredData.size() != 0) {


            final Alert alert = filteredData.get(position);
            if (alert != null) {
                holder.txtTitle.setText(alert.getTitle());


                // The category label appears only when AlertsListActivity.alertsPremium is set; a
                // category id with no name falls back to the general-alert string.
                if (AlertsListActivity.alertsPremium) {
                    String alert_category = AlertCategory.getAlertNameFromCategoryId(alert.getCategory_id());
                    if (alert_category != null)
                        holder.alertCategoryNameViewTextView.setText(alert_category);
                    else
                        holder.alertCategoryNameViewTextView.setText(context.getString(R.string.alert_general));
                } else
                    holder.alertCategoryNameViewTextView.setVisibility(View.GONE);

                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    holder.view.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(context.getResources()));
                } else {
                    holder.view.setBackground(ApplicationController.getApplication().getStateListSelector(context.getResources()));
                }

                ImageLoader.getInstance().displayImage(alert.getImage(), holder.left_image, optionsThumb);

                holder.expandable.setBackgroundColor(ApplicationController.getApplication().getButtonColor());

                // Directions are offered only when the alert has an address and a latitude other
                // than 0.0.
                if (alert.getAddress() != null && alert.getLocation_lat() != 0.0) {

                    holder.locationButton.setVisibility(View.VISIBLE);
                    holder.locationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Without a captured location saddr stays empty, so the link carries
                            // only the destination. For example, location 19.4,-99.1 and an alert
                            // at 20.6,-103.3 give saddr=19.4,-99.1&daddr=20.6,-103.3.
                            String current_location = "";

                            if (location != null) {
                                current_location = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                            }

                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr=" + current_location + "&daddr=" + String.valueOf(alert.getLocation_lat()) + "," + String.valueOf(alert.getLocation_lng())));

                            context.startActivity(intent);
                        }
                    });
                } else {
                    holder.locationButton.setVisibility(View.GONE);
                }

                // The unread marker shows until the alert is marked seen.
                if (alert.isSeen()) {
                    holder.unread.setVisibility(View.GONE);
                } else {
                    holder.unread.setVisibility(View.VISIBLE);
                }

                // The Events fields used here need API 14, hence the SDK check; the button also
                // needs a publish date to set the event time.
                if (Build.VERSION.SDK_INT > 13 && alert.getPublished_at() != null) {
                    holder.calendarButton.setVisibility(View.VISIBLE);
                    holder.calendarButton.setOnClickListener(new View.OnClickListener() {
                        @TargetApi(14)
                        @Override
                        public void onClick(View v) {

                            Intent calIntent = new Intent(Intent.ACTION_EDIT);
                            calIntent.setType("vnd.android.cursor.item/event");
                            calIntent.putExtra(Events.TITLE, alert.getTitle());
                            if (alert.getAddress() != null)
                                calIntent.putExtra(Events.EVENT_LOCATION, alert.getAddress());
                            calIntent.putExtra(Events.EVENT_COLOR, ApplicationController.getApplication().getButtonColor());
                            calIntent.putExtra(Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
                            // Start and end are both the publish time, which gives a zero-length
                            // event that is not all-day.
                            calIntent.putExtra("dtstart", alert.getPublished_at().getTime());
                            calIntent.putExtra("dtend", alert.getPublished_at().getTime());
                            calIntent.putExtra("beginTime", alert.getPublished_at().getTime());
                            calIntent.putExtra("endTime", alert.getPublished_at().getTime());
                            calIntent.putExtra("allDay", false);

                            // The HTML description is turned into plain text for the calendar
                            // entry.
                            calIntent.putExtra(Events.DESCRIPTION, Html.fromHtml(alert.getAlert_description()).toString());

                            ((Activity) AlertAdapter.this.context).startActivityForResult(calIntent, 2124);

                            ((Activity) AlertAdapter.this.context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    });
                } else {
                    holder.calendarButton.setVisibility(View.GONE);
                }

                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is the title, the description and the app's promo text,
                        // separated by blank lines.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, alert.getTitle() + "\n\n" + alert.getAlert_description() + "\n\n" + ApplicationController.getDefaultData().getPromo_text());
                        sendIntent.setType("text/plain");
                        context.startActivity(sendIntent);
                    }
                });

                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        removeByObject(alert);
                    }
                });


            }
        }
        return convertView;
    }

    /**
     * Cached child views of one row, stored as that row's tag so recycling skips the findViewById
     * calls.
     */
    static class AlertHolder {
        TextView alertCategoryNameViewTextView;
        TextView txtTitle;
        CircleImageView left_image;
        Button locationButton;
        Button shareButton;
        Button removeButton;
        Button calendarButton;
        View expandable;
        View view;
        View unread;
        PointsColored toggle;

    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class CommuniquesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Matching always starts from the full source list, so both narrowing and widening the
            // query see every alert.
            List<Alert> commusList = alerts;

            int count = commusList.size();
            final ArrayList<Alert> nlist = new ArrayList<Alert>(count);

            String filterableString;
            for (Alert communique : commusList) {
                filterableString = communique.getTitle();
                // Case-insensitive substring match on the title: the constraint "road" keeps "Road
                // Closed" and "Main road works" and drops "Power cut".
                if (filterableString.toLowerCase().contains(constraint.toString().toLowerCase())) {
                    nlist.add(communique);
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                filteredData = (ArrayList<Alert>) results.values;
            } catch (Exception e) {
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the contents of alerts in place. The shown rows change only while filteredData is
     * still that same list; otherwise a new filter pass is needed.
     */
    public void refresh(List<Alert> alerts) {
        this.alerts.clear();
        this.alerts.addAll(alerts);

        notifyDataSetChanged();
    }


}
