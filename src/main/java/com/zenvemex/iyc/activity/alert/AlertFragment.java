/*
 * Builds one alert page from its fragment arguments. newInstance stores only the alert id, a
 * location and a category flag, and onCreateView loads the alert by that id and fills the layout
 * from its fields. The category line, the date lines, the HTML description, the directions button
 * and one tappable text view per link are each filled or hidden according to those fields. The
 * location is used only as the start point of the directions request. If no alert matches the id,
 * the bare inflated layout is returned.
 */
package com.zenvemex.iyc.activity.alert;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.AlertLink;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One page of the alert pager. The alert is read again from the database by its id, so the page
 * can be rebuilt by the pager after a state restore.
 */
public class AlertFragment extends Fragment {
    private static final String ARG_ALERT_ID = "alert_id";
    private static final String ARG_LOCATION = "location";
    private static final String ARG_SHOW_CATEGORY = "show_category";

    /**
     * onCreateView reads all three arguments back, so they must be set before the fragment is
     * attached. Only the id is stored, not the alert, so the alert must already be in the database
     * when the page is built.
     */
    public static AlertFragment newInstance(Alert alert, Location location, boolean showCategory) {
        AlertFragment fragment = new AlertFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ALERT_ID, alert.getAlert_id());
        args.putParcelable(ARG_LOCATION, location);
        args.putBoolean(ARG_SHOW_CATEGORY, showCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert, container, false);
        // A null result leaves the page as the empty layout instead of failing on the field reads
        // below, for example when no stored alert has this id.
        final Alert alert = Alert.getAlertWithId(getArguments().getString(ARG_ALERT_ID));
        if (alert == null)
            return view;
        final Location location = getArguments().getParcelable(ARG_LOCATION);
        // Dates show as day, month and four-digit year, then 24-hour time, with the formatting
        // locale taken from the device.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

        ImageView imageView = (ImageView) view.findViewById(R.id.alertImageView);
        ImageLoader.getInstance().displayImage(alert.getImage(), imageView);
        ((TextView) view.findViewById(R.id.alertTitleTextView)).setText(alert.getTitle());

        TextView categoryTextView = (TextView) view.findViewById(R.id.alertCategoryTextView);
        if (getArguments().getBoolean(ARG_SHOW_CATEGORY)) {
            // A category id with no matching name falls back to the general label rather than
            // showing nothing.
            String category = AlertCategory.getAlertNameFromCategoryId(alert.getCategory_id());
            categoryTextView.setText(category != null ? category : getString(R.string.alert_general));
        } else {
            categoryTextView.setVisibility(View.GONE);
        }

        // The published line is always shown. When the alert also has its own date, that line is
        // put first, separated by a newline.
        String dates = getString(R.string.alert_published, format.format(alert.getPublished_at()));
        if (alert.getDate() != null)
            dates = getString(R.string.alert_date, format.format(alert.getDate())) + "\n" + dates;
        ((TextView) view.findViewById(R.id.alertDateTextView)).setText(dates);

        TextView descriptionTextView = (TextView) view.findViewById(R.id.alertDescriptionTextView);
        if (alert.getAlert_description() != null)
            descriptionTextView.setText(Html.fromHtml(alert.getAlert_description()));
        // The link movement method makes anchors in the HTML tappable. It is set even when the
        // description is null, which leaves the view empty.
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) view.findViewById(R.id.alertAddressTextView)).setText(alert.getAddress());
        Button directionsButton = (Button) view.findViewById(R.id.alertDirectionsButton);
        // Same rule and URL as the directions button of the alert list rows.
        if (alert.getAddress() != null && alert.getLocation_lat() != 0.0) {
            directionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no location the start is left empty and only the destination is sent.
                    // The destination is the alert's stored latitude and longitude.
                    String current_location = location == null ? "" : location.getLatitude() + "," + location.getLongitude();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + current_location
                            + "&daddr=" + alert.getLocation_lat() + "," + alert.getLocation_lng())));
                }
            });
        } else {
            directionsButton.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.alertMoreInfoTextView)).setText(alert.getMore_info());

        LinearLayout linksLayout = (LinearLayout) view.findViewById(R.id.alertLinksLayout);
        // Each link becomes a plain blue text view, added in list order. Tapping it opens the
        // link's URL with whatever app handles a VIEW intent.
        for (final AlertLink link : alert.getAlertLinkListWithAlertId()) {
            TextView linkTextView = new TextView(getActivity());
            linkTextView.setText(link.getDescription());
            linkTextView.setTextColor(getResources().getColor(R.color.blue));
            linkTextView.setPadding(0, 16, 0, 16);
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
                }
            });
            linksLayout.addView(linkTextView);
        }
        return view;
    }
}
