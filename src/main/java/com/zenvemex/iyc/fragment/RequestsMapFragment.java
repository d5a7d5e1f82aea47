/*
 * Shows requests as markers on a Google map and, when a marker is tapped, fills a card laid over
 * the map with that request. The instance is retained, so the request list, the perimeter polygon
 * points and the inflated view outlive a configuration change, and onCreateView reuses or replaces
 * that view. Each marker's title is the request's index in requests, which getRequestById reads
 * back when a marker is tapped. updateViews redraws everything from requests and increments
 * updates, so icon loads still pending from an earlier draw add no marker.
 */
package com.zenvemex.iyc.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.custom.CustomMarker;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows the request in a map style layout.
 *
 */
public class RequestsMapFragment extends Fragment {

    /**
     * Own copy made in newInstance; updateMapView clears and refills it in place, so marker titles
     * of the latest draw stay valid indices into it.
     */
    public List<Request> requests;
    /**
     * Perimeter points filled by createPerimeter; stays null when that fails before the list is
     * created, and then no polygon is drawn.
     */
    private List<LatLng> polygonLatLngs;
    private boolean near; // used to see if it needs to be able to get the user location or not.
    private DisplayImageOptions optionsThumb;
    private ProgressDialog progressDialog;
    private Polygon polygon;
    private CameraPosition last_position;
    public GoogleMap map;
    private Animation fadeOutAnimation;
    private RelativeLayout background;
    private CircledImageView image_left;
    private ImageView status, service_image;
    private TextView txtTitle;
    private TextView txtAddress;
    private Button commentsCount, flagCount, followCount;
    private boolean showPerimeter;
    /**
     * Kept across onCreateView calls because the instance is retained; detached from its old
     * parent before a new inflate is tried.
     */
    private ViewGroup view;
    /**
     * Parent passed when inflating marker layouts, so their layout params are resolved against it.
     */
    private ViewGroup viewGroup;
    private final Location origin_location = new Location("");
    private final Location des_location = new Location("");
    /**
     * Counts the updates of the markers, so an icon that arrives after a later update adds no
     * marker.
     */
    private int updates;

    /**
     * The list is copied, so the clear and addAll in updateMapView never change the caller's list.
     */
    public static RequestsMapFragment newInstance(List<Request> requests, boolean near, boolean showPerimeter) {
        RequestsMapFragment fragment = new RequestsMapFragment();
        fragment.setRetainInstance(true);
        fragment.requests = new ArrayList<>(requests);
        fragment.near = near;
        fragment.showPerimeter = showPerimeter;
        return fragment;
    }

    /**
     * Lays the off-screen view out at the display's size and draws it into an ARGB_8888 bitmap of
     * its measured size; context must be an Activity, since it is cast to one to read the display
     * metrics.
     */
    private static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Shows the request card by reading it from the actual list given the id.
     *
     * @param id
     */
    private void showRequest(final String id) {
        // A visible card fades out and is hidden at once; for a non-null id the new request is
        // rendered when the fade ends. A hidden card is rendered straight away. The one shared
        // animation gets a new listener on each call.
        if (background.getVisibility() != View.GONE) {
            if (id != null) {
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Utils.renderRequest(getRequestById(id), background, getActivity(),
                                image_left, optionsThumb, service_image, txtTitle,
                                status, txtAddress, commentsCount, flagCount, followCount);
                    }
                });
            } else {
                // Cleared so a listener from an earlier marker tap does not render that request
                // after a map click.
                fadeOutAnimation.setAnimationListener(null);
            }

            background.startAnimation(fadeOutAnimation);
            background.setVisibility(View.GONE);
        } else {
            Utils.renderRequest(getRequestById(id), background, getActivity(),
                    image_left, optionsThumb, service_image, txtTitle, status,
                    txtAddress, commentsCount, flagCount, followCount);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per instance; since the instance is retained, it is not reloaded on
        // configuration changes.
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        viewGroup = container;

        optionsThumb = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();


        // A retained view may still be attached to the container of an earlier activity, and a
        // view can have only one parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }

        try {
            view = (ViewGroup) inflater.inflate(R.layout.fragment_requests_map, container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading_near_requests));
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        background = (RelativeLayout) view.findViewById(R.id.included);
        image_left = (CircledImageView) background.findViewById(R.id.image_left);
        status = (ImageView) background.findViewById(R.id.imageView_s);
        service_image = (ImageView) background.findViewById(R.id.service_image);
        txtTitle = (TextView) background.findViewById(R.id.textView_title);
        txtAddress = (TextView) background.findViewById(R.id.textView_address);
        commentsCount = (Button) background.findViewById(R.id.button_count_comments);
        flagCount = (Button) background.findViewById(R.id.button_count_flag);
        followCount = (Button) background.findViewById(R.id.button_count_follow);

        // Hidden until a marker is tapped; showRequest relies on this visibility to choose between
        // fading and rendering directly.
        background.setVisibility(View.GONE);
        background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(getActivity().getResources()));

        // Computed before setUpMap, so the first updateViews after the map loads already has the
        // polygon points.
        if (showPerimeter)
            createPerimeter();

        setUpMap();

        return view;
    }

    /**
     * Takes the map from the child SupportMapFragment; getMap can return null, and then no
     * listeners are set and updateViews draws nothing until a later call finds a map.
     */
    private void setUpMap() {
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.requestsMapFragment));

        if (mapFragment != null) {
            map = mapFragment.getMap();
        }

        if (map != null) { // Check if we've successfully obtained a map instance.

            UiSettings mapSettings = map.getUiSettings();
            mapSettings.setAllGesturesEnabled(true);

            // The location button is enabled for near maps even when the permission check fails;
            // only the location layer depends on it.
            if (near) {

                if (Utils.isLocationPermissionEnabled(getActivity()))
                    map.setMyLocationEnabled(true);

                mapSettings.setMyLocationButtonEnabled(true);
            } else {
                mapSettings.setMyLocationButtonEnabled(false);
            }

            // Drawing waits until the map has loaded, because fitting the camera to marker bounds
            // needs a map that has been laid out.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {

                    updateViews(true);
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    // The title is the request's index as text; returning true consumes the click,
                    // so the map's own marker click handling does not run.
                    showRequest(marker.getTitle());

                    map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

                    return true;
                }
            });

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {
                    // A null id only hides the card.
                    showRequest(null);
                }
            });
        }
    }

    /**
     * Used to update the view, first updates the underlying dataset by cleaning it and adding
     * the new data from the requests given and then calls updateViews to refresh the map.
     *
     * @param requests
     */
    public void updateMapView(List<Request> requests) {
        this.requests.clear();
        this.requests.addAll(requests);

        // Animates the camera to fit the new markers.
        updateViews(true);
    }

    /**
     * Updates the view by putting all the markers on the map.
     */
    public void updateViews(boolean animateCamera) {
        // map.clear removes every marker and the polygon, so both are added again on each call;
        // incrementing updates marks pending icon loads from earlier calls as stale.
        try {

            if (requests != null && map != null) {
                map.clear();
                updates++;

                if (polygonLatLngs != null && polygonLatLngs.size() != 0) // only adds the polygon if there's something to add.
                {
                    polygon = map.addPolygon(new PolygonOptions().addAll(polygonLatLngs).strokeColor(Color.TRANSPARENT).fillColor(ApplicationController.getApplication().getMapOverlayColor()));
                }

                // i is the request's index in requests, null entries included. It becomes the
                // marker title, which getRequestById later reads back as an index into requests.
                int i = 0;
                if (requests.size() != 0) {
                    // Bounds cover every non-null request, padded 80 pixels. With requests at
                    // indices 0, 1 and 3 and a null at 2, markers get titles "0", "1" and "3".
                    final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    for (Request request : requests) {
                        if (request != null) {
                            builder.include(request.getLocationLatLng());
                            addMarker(new CustomMarker(request, i));
                        }
                        i++;
                    }

                    if (animateCamera)
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80)); // zoom out a little.
                } else if (animateCamera) { // no requests then center on the jurisdiction
                    if (ApplicationController.getCurrentJurisdiction() != null && ApplicationController.
                            getCurrentJurisdiction().getCenterLatLng() != null)
                        map.moveCamera(CameraUpdateFactory.newLatLng(ApplicationController.getCurrentJurisdiction().getCenterLatLng()));
                }
            }

        } catch (IllegalStateException e) // re-try setting up the map
        {
            // An IllegalStateException, for example from fitting the camera before the map is laid
            // out, leads to fetching the map and registering its listeners again.
            setUpMap();
        }
    }

    /**
     * Creates the area of the current jurisdiction to show on the map.
     */
    private void createPerimeter() {
        // A coordinate that throws is skipped; a failure outside the loop, such as no current
        // jurisdiction, leaves polygonLatLngs as it was.
        try {
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            List<Coordinate> coordinates = ApplicationController.getCurrentJurisdiction().getGeo_perimeter();
            polygonLatLngs = new ArrayList<LatLng>();

            for (Coordinate coordinate : coordinates) {
                try {
                    builder.include(coordinate.getLatLng());
                    polygonLatLngs.add(coordinate.getLatLng());
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Get the request that we want according to the id we got.
     *
     * @param id
     * @return
     */
    private Request getRequestById(String id) {
        // Parses the marker title as an index: "3" gives requests.get(3); a null id, non-numeric
        // text or an index out of range gives null.
        Request request = null;

        try {
            request = id != null ? requests.get(Integer.valueOf(id)) : null;
        } catch (Exception e) {
        }

        return request;
    }

    /**
     * Adds custom markers that show the status of requests nearby the user.
     *
     * @param customMarker
     */
    private void addMarker(final CustomMarker customMarker) {
        // Markers come from the custom marker layout, with the request's small status image on top
        // of the service icon.
        try {
            final View markerView = getActivity().getLayoutInflater().inflate(R.layout.custom_view_marker_layout, viewGroup, false);

            final ImageView iconImage = (ImageView) markerView.findViewById(R.id.imageView_back);
            final ImageView statusImage = (ImageView) markerView.findViewById(R.id.imageView_top);

            iconImage.setImageResource(R.drawable.map_marker);

            final Service requestService = customMarker.request.getService();

            statusImage.setImageResource(customMarker.request.getStatusImageSmall());

            // A request whose service is missing, or whose icon URL is null or neither a valid URL
            // nor contains "data:", gets no marker at all.
            if (requestService == null || requestService.getService_icon_url() == null || !(requestService.getService_icon_url() != null && (URLUtil.isValidUrl(requestService.getService_icon_url()) || requestService.getService_icon_url().contains("data:")))) {
                return;
            } else if (requestService.getService_icon_url().contains("data:")) {
                // For a data URI, the text after the first comma is Base64-decoded into the icon
                // and the marker is added at once, with no stale check.
                final byte[] imageBytes = Base64.decode(requestService.
                        getService_icon_url().substring(requestService.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);

                iconImage.setImageBitmap(Utils.convertBytesToBitmap(imageBytes));

                map.addMarker(new MarkerOptions().position(customMarker.request.
                        getLocationLatLng()).title(String.valueOf(customMarker.requestIndex)).
                        icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), markerView))));
            } else {
                // The Handler posts to the calling thread's Looper. After 300 ms the icon starts
                // loading into iconImage off that thread, and the marker is added when it arrives,
                // unless the markers were updated again or the fragment left its activity
                // meanwhile. Each marker loads into its own view, so markers of one service don't
                // cancel each other's loads.
                final Handler delayHandler = new Handler();
                // Snapshot of the draw count, compared when the icon arrives.
                final int update = updates;

                delayHandler.postDelayed(new Runnable() {
                    public void run() {
                        ImageLoader.getInstance().displayImage(requestService.getService_icon_url(), iconImage, optionsThumb, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Drops the marker if updateViews ran again since this load was
                                // scheduled, or if the fragment has no activity, which
                                // createDrawableFromView needs.
                                if (update != updates || getActivity() == null)
                                    return;

                                map.addMarker(new MarkerOptions().position(customMarker.request.getLocationLatLng()).
                                        title(String.valueOf(customMarker.requestIndex)).
                                        icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), markerView))));
                            }

                            // An icon that fails to load still gets its marker, without the icon.
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // The null bitmap is never read; the marker is drawn from
                                // markerView as it stands.
                                onLoadingComplete(imageUri, view, null);
                            }
                        });
                    }
                }, 300);
            }


        } catch (Exception e) {
            // Any failure while building one marker is printed, and only that marker is skipped.
            e.printStackTrace();
        }
    }
}
