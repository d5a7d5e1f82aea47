/*
 * Shows one request in detail: its description, category and unit, address, date, status, up to
 * two photo thumbnails, a static map with a marker, and complaint, support and follow buttons.
 * onCreateView inflates the layout and calls reloadRequestData, which fills the views, adds or
 * reuses the child map fragment tagged map_request, and then renders the three buttons; the map
 * fragment later calls onMapReady to place the camera and marker. The request, context, view and
 * progress dialog are instance state kept across configuration changes by the retained instance.
 * Each action click shows the dialog, calls JurisdictionService, dismisses the dialog in the
 * callback and, on success, re-renders only that button.
 */
package com.zenvemex.iyc.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.GalleryActivity;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestMedia;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.List;

public class RequestViewInfoFragment extends Fragment implements CustomSupportMapFragment.MapCallback {
    /**
     * Set only by newInstance and read by every render method and by onMapReady; it stays null for
     * an instance built by the no-argument constructor.
     */
    private Request request;
    /**
     * Root of the inflated layout, kept across onCreateView calls so that it can be returned again
     * if a later inflation fails.
     */
    private View view;
    /**
     * Built once in onCreate: reset the ImageView before loading, cache on disk, downsample by
     * powers of two and decode as RGB_565, which takes 2 bytes per pixel instead of 4 for
     * ARGB_8888.
     */
    private DisplayImageOptions mOptionsThumb;
    /**
     * Non-cancelable wait dialog, shown while a complaint, support or follow call is in progress.
     */
    private ProgressDialog dialog;

    /**
     * Null when newInstance got no context; the click handlers check it, while the render methods
     * use it inside a catch-all try.
     */
    private Context context;

    /**
     * The framework recreates fragments through this constructor; such an instance has no request,
     * so onCreateView leaves the layout unfilled.
     */
    public RequestViewInfoFragment() {

    }

    /**
     * The request and the context live only in instance fields. setRetainInstance(true) keeps
     * this instance, and so both, across configuration changes; onAttach then moves the context to
     * the new activity.
     */
    public static RequestViewInfoFragment newInstance(Request request, Context context) {
        RequestViewInfoFragment fragment = new RequestViewInfoFragment();
        fragment.setRetainInstance(true);
        fragment.request = request;
        fragment.context = context;
        return fragment;
    }

    /**
     * Runs before onCreate, and again when a configuration change attaches this retained instance
     * to the new activity, so the dialog always belongs to the activity that shows it. The dialog
     * exists only when a context was supplied. The click handlers check it for null before
     * showing or dismissing it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.context != null) {
            this.context = context;
            this.dialog = new ProgressDialog(this.context);
            this.dialog.setMessage(this.context.getString(R.string.wait));
            this.dialog.setCancelable(false);
        }
    }

    /**
     * For a retained instance this runs once, so the options outlive view recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mOptionsThumb = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // If the inflation below fails, the old root is returned, and a View can have only one
        // parent, so it is first removed from the container it was in.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }

        try {
            view = inflater.inflate(R.layout.fragment_request_view_info, container, false);

            if (request != null) {
                reloadRequestData();
            }

        } catch (InflateException e) {
            /* keep the previous view */
        }

        return view;
    }

    /**
     * Writes nothing to outState. State carries over only through the retained instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Clears the support Fragment's private child fragment manager field by reflection, so the
     * next attach does not start with the manager left from this one.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // The field is found by its name; if the support library has no such field, the
            // exception is rethrown as a RuntimeException from onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the layout from this instance's request. Both view and request must be non-null, since
     * both are dereferenced without checks.
     */
    public void reloadRequestData() {
        // Fragment Map

        CustomSupportMapFragment mapFragment = null;
        // The lookup runs only when a context was supplied; without one, mapFragment stays null
        // and a new map fragment is added on every reload.
        if (context != null) {
            mapFragment = (CustomSupportMapFragment) this.getChildFragmentManager().findFragmentByTag("map_request");
        }

        final RelativeLayout images_container = (RelativeLayout) view.findViewById(R.id.images);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.textView4);
        TextView categoryAndManageUnitTextView = (TextView) view.findViewById(R.id.categoryAndManageUnitTextView);
        TextView sentDateTextView = (TextView) view.findViewById(R.id.textViewTextRight);

        TextView addressTextView = (TextView) view.findViewById(R.id.textView_address);
        Button statusButton = (Button) view.findViewById(R.id.button_status);

        // The fragment is added under the tag that the lookup above searches for;
        // commitAllowingStateLoss lets the add go through after state was saved, and an
        // IllegalStateException, as when the fragment is not attached, is only logged.
        if (mapFragment == null) {
            mapFragment = CustomSupportMapFragment.newInstance();
            mapFragment.setMapCallback(this);
            try {
                FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
                transaction.add(R.id.map_sr, mapFragment, "map_request");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            // Registers this fragment again so onMapReady from the found map reaches it.
            mapFragment.setMapCallback(this);
        }

        if (request.getRequest_description() != null) {
            descriptionTextView.setText(request.getRequest_description());
        }

        // The unit name is appended with no separator: service 'Lighting' and unit 'North' give
        // 'LightingNorth'. Without a service name, the unit is appended to whatever text the view
        // already holds.
        if ((request.getService() != null) && !TextUtils.isEmpty(request.getService().getService_name())) {
            categoryAndManageUnitTextView.setText(request.getService().getService_name());
        }

        if (!TextUtils.isEmpty(request.getManage_unit_name())) {
            categoryAndManageUnitTextView.append(request.getManage_unit_name());
        }

        // An address of null becomes empty, giving for example ' (Central)'; getJurisdiction()
        // must not return null here.
        String address = "";
        if (request.getAddress_string() != null) {
            address = request.getAddress_string();
        }
        addressTextView.setText(address + " (" + request.getJurisdiction().getName() + ")");

        if (request.getRequested_datetime() != null) {
            // Long date with short time in the default locale, inserted into the request_view_date
            // string.
            DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT);
            sentDateTextView.setText(getString(R.string.request_view_date, df.format(request.getRequested_datetime())));
        }

        // Status label and its small icon above the text are set together, and only when a status
        // exists.
        if (request.getStatus() != null) {
            statusButton.setText(request.getStatusString(getResources()));
            statusButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(request.getStatusImageSmall()), null, null);
        }

        ImageView ivMedia = (ImageView) view.findViewById(R.id.images_slide);
        ImageView ivMedia2 = (ImageView) view.findViewById(R.id.images_slide2);

        //fill images_slide gallery
        List<RequestMedia> medias = request.getRequestMedia();
        // An empty or null media list hides the whole image area.
        if (medias == null || medias.size() == 0) {
            images_container.setVisibility(View.GONE);
        } else {
            images_container.setVisibility(View.VISIBLE);
            ivMedia.setVisibility(View.VISIBLE);
            // The first thumbnail comes from request.getMedia_url(), not from the first list
            // entry.
            ImageLoader.getInstance().displayImage(request.getMedia_url(), ivMedia, mOptionsThumb);
            // Tapping the first thumbnail opens GalleryActivity with the request token; without a
            // stored context the intent uses the application's base context.
            ivMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i;

                    if (context != null) {
                        i = new Intent(context, GalleryActivity.class);
                    } else {
                        i = new Intent(ApplicationController.getApplication().getBaseContext(), GalleryActivity.class);
                    }

                    i.putExtra("request_token", request.getToken());

                    startActivity(i);
                }
            });
            // The second slot loads medias[1] only when its URL passes URLUtil.isValidUrl; with an
            // invalid URL it keeps the visibility the layout gave it.
            if (medias.size() > 1) {
                if (URLUtil.isValidUrl(medias.get(1).getMedia_url())) {
                    ivMedia2.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(medias.get(1).getMedia_url(), ivMedia2, mOptionsThumb);
                }
            } else {
                ivMedia2.setVisibility(View.GONE);
            }

        }
        // Each render method has its own catch-all, so a failure in one still lets the next
        // buttons render.
        requestComplaintRender();
        requestSupportRender();
        requestFollowRender();
    }

    /**
     * Sets the label from the complaint count, then chooses the click action: logged out shows
     * only_auth, an existing complaint tints the icon and shows a toast, otherwise the tap sends a
     * complaint. On success the method calls itself to rebuild the button from the request's
     * current count and flag.
     */
    private void requestComplaintRender() {
        try {
            Button btnComplaint = (Button) view.findViewById(R.id.complainButton);
            btnComplaint.setText(context.getString(R.string.request_view_complaint_title, request.getComplaining_count()));

            if (ApplicationUser.isUserLoggedIn()) {
                if (request.isComplaining()) {

                    Drawable complain_tap = getResources().getDrawable(R.drawable.ic_complain_b);
                    try {
                        // A NullPointerException from the color lookup leaves the icon untinted
                        // instead of ending the render.
                        complain_tap.setColorFilter(ApplicationController.getApplication().getButtonColor(), PorterDuff.Mode.SRC_ATOP);
                    } catch (NullPointerException e) {

                    }
                    btnComplaint.setCompoundDrawablesWithIntrinsicBounds(null, complain_tap.mutate(), null, null);

                    btnComplaint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (context != null) {
                                Utils.toast(context, context.getString(R.string.error_already_complainted)).show();
                            }
                        }
                    });
                } else {
                    btnComplaint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The dialog is non-cancelable, so while it shows it takes the touches
                            // that would reach the button.
                            if (dialog != null && !dialog.isShowing()) {
                                dialog.show();
                            }

                            JurisdictionService.sendRequestComplaint(request,
                                    new ServiceUtils.CompletionHandlerWithError() {
                                        @Override
                                        public void call(boolean success, GsonOpen010Error error) {

                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }

                                            if (success) {
                                                requestComplaintRender();
                                            } else {
                                                if (error != null) {
                                                    // A 403 whose description contains 'reiterated' gets
                                                    // the toast about complaining and supporting at
                                                    // once; any other error gets the generic complaint
                                                    // toast, and a null error shows nothing.
                                                    if (error.code == 403 && error.description.contains("reiterated")) {
                                                        Utils.toast(context, context.getString(R.string.error_cant_complaint_and_reiterate_at_same_time)).show();
                                                    } else {
                                                        Utils.toast(context, context.getString(R.string.error_complaint_request)).show();
                                                    }
                                                }
                                            }
                                        }
                                    });
                        }
                    });
                }
            } else {
                btnComplaint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context != null) {
                            Utils.toast(context, context.getString(R.string.only_auth)).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same structure as requestComplaintRender, using the supporting count and flag and sending a
     * reiteration through JurisdictionService.
     */
    private void requestSupportRender() {
        try {
            Button btnSupport = (Button) view.findViewById(R.id.button_support);
            btnSupport.setText(context.getString(R.string.request_view_support_title, request.getSupporting_count()));
            if (ApplicationUser.isUserLoggedIn()) {
                if (request.isSupporting()) {
                    Drawable support_tap = getResources().getDrawable(R.drawable.ic_support_b);
                    try {
                        support_tap.setColorFilter(ApplicationController.getApplication().getButtonColor(), PorterDuff.Mode.SRC_ATOP);
                    } catch (NullPointerException e) {
                    }
                    btnSupport.setCompoundDrawablesWithIntrinsicBounds(null, support_tap.mutate(), null, null);
                    btnSupport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (context != null) {
                                Utils.toast(context, context.getString(R.string.request_view_already_supported)).show();
                            }
                        }
                    });
                } else {
                    btnSupport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null && !dialog.isShowing()) {
                                dialog.show();
                            }
                            JurisdictionService.sendRequestReiteration(request,
                                    new ServiceUtils.CompletionHandlerWithError() {
                                        @Override
                                        public void call(boolean success, GsonOpen010Error error) {

                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }


                                            if (success) {
                                                requestSupportRender();
                                            } else {
                                                if (error != null) {
                                                    // The mirror case: a 403 mentioning 'complained'
                                                    // gets the same conflict toast.
                                                    if (error.code == 403 && error.description.contains("complained")) {
                                                        Utils.toast(context, context.getString(R.string.error_cant_complaint_and_reiterate_at_same_time)).show();
                                                    } else {
                                                        Utils.toast(context, context.getString(R.string.error_support_request)).show();
                                                    }
                                                }
                                            }
                                        }
                                    });
                        }
                    });
                }
            } else {
                btnSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context != null) {
                            Utils.toast(context, context.getString(R.string.only_auth)).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same structure for following, but failures are handled differently: only errors with code
     * 501 or above go to ServicesErrorHandler, and other failures show nothing.
     */
    private void requestFollowRender() {
        try {
            Button btnFollow = (Button) view.findViewById(R.id.button_follow);
            btnFollow.setText(context.getString(R.string.request_view_follow_title, request.getFollowing_count()));
            if (ApplicationUser.isUserLoggedIn()) {
                if (request.isFollowing()) {
                    Drawable follow_tap = getResources().getDrawable(R.drawable.ic_follow_b);
                    try {
                        follow_tap.setColorFilter(ApplicationController.getApplication().getButtonColor(), PorterDuff.Mode.SRC_ATOP);
                    } catch (NullPointerException e) {

                    }
                    btnFollow.setCompoundDrawablesWithIntrinsicBounds(null, follow_tap.mutate(), null, null);
                    btnFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (context != null) {
                                Utils.toast(context, context.getString(R.string.request_view_already_followed)).show();
                            }
                        }
                    });
                } else {
                    btnFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null && !dialog.isShowing()) {
                                dialog.show();
                            }
                            JurisdictionService.sendRequestFollow(request,
                                    new ServiceUtils.CompletionHandlerWithError() {
                                        @Override
                                        public void call(boolean success, GsonOpen010Error error) {

                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }

                                            if (success) {
                                                requestFollowRender();
                                            } else {
                                                // For example a 404 or 500 from the follow call is
                                                // ignored, while a 503 goes to the global handler
                                                // with the stored context.
                                                if (error != null && error.code >= 501) {
                                                    ServicesErrorHandler.globalErrorHandler(error, context);
                                                }
                                            }
                                        }
                                    });
                        }
                    });
                }
            } else {
                btnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context != null) {
                            Utils.toast(context, context.getString(R.string.only_auth)).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by CustomSupportMapFragment once its map exists. It turns off gestures, the
     * my-location button and zoom controls, so the map is a fixed preview.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        if (map != null) {
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            // A latitude of -1 skips both the camera move and the marker, leaving the map at its
            // default camera.
            if (request != null && request.getLocation_lat() != -1) {
                final LatLng latLng = request.getLocationLatLng();
                // Zoom level 16 centered on the request's location.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
                // Markers are drawn only when the request has a service code; clear() first
                // removes any marker from an earlier callback.
                if (request.getService_code() != null) {
                    map.clear();

                    final Service service = request.getService();
                    if ((service != null)) {
                        // The icon is used when it is a valid URL or contains 'data:'; any other
                        // non-null icon string gives no marker.
                        if ((service.getService_icon_url() != null)
                                && (URLUtil.isValidUrl(service.getService_icon_url())
                                || service.getService_icon_url().contains("data:"))) {

                            if (service.getService_icon_url().contains("data:")) {
                                // Everything after the first comma is decoded as Base64, so
                                // 'data:image/png;base64,XYZ' yields 'XYZ'; with no comma, indexOf
                                // returns -1 and the whole string is decoded.
                                String dataImage = service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1);
                                byte[] imageBytes = Base64.decode(dataImage, Base64.DEFAULT);
                                Bitmap bitmap = Utils.convertBytesToBitmap(imageBytes);

                                map.addMarker(new MarkerOptions().position(latLng)
                                        .title(request.getAddress_string())
                                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                            } else {
                                // Loaded asynchronously; the marker is added only when loading
                                // completes, so a failed load leaves the map without a marker.
                                ImageLoader.getInstance().loadImage(service.getService_icon_url(), new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        map.addMarker(new MarkerOptions().position(latLng)
                                                .title(request.getAddress_string())
                                                .icon(BitmapDescriptorFactory.fromBitmap(loadedImage)));
                                    }
                                });
                            }
                        }
                    } else {
                        // With no service object, the bundled map_marker drawable is used, without
                        // a title.
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker);

                        map.addMarker(new MarkerOptions().position(latLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                    }
                }
            }
        }
    }
}
