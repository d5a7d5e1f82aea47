/*
 * Binds Request entries to gallery cells that show a background photo, the category icon of the
 * request's service, a status icon and the description. Tapping a cell opens RequestViewActivity
 * for that request's service_request_id. The constructor copies the caller's list, and refresh
 * replaces only that copy. Remote images go through ImageLoader with one shared set of options:
 * memory and disk caching, a 500 ms delay before loading, the no_image placeholder while loading
 * and on failure, and a 300 ms fade-in.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DoubleRequestAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Display options shared by the background photo and by category icons given as URLs.
     */
    private final DisplayImageOptions mOptionsThumb;
    private List<Request> mRequests;

    private static final int mLayoutResourceId = R.layout.row_requests_gallery_item;

    public DoubleRequestAdapter(Context context, List<Request> requests) {
        mContext = context;
        // The caller's list is copied, so later changes to it do not reach the adapter until
        // refresh is called.
        mRequests = new ArrayList<>(requests);

        mOptionsThumb = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .delayBeforeLoading(500)
                .showImageOnLoading(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .considerExifParams(true)
                .build();
    }

    public int getCount() {
        return mRequests == null ? 0 : mRequests.size();
    }

    public Request getItem(int position) {
        return mRequests.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DoubleIssuesHolder holder;

        if (row == null) {
            LayoutInflater inflater;
            try {
                // A context that is not an Activity fails the cast, and the inflater is taken from
                // the system service instead.
                inflater = ((Activity) mContext).getLayoutInflater();
            } catch (ClassCastException e) {
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new DoubleIssuesHolder();

            holder.request_gallery_item = (RelativeLayout) row.findViewById(R.id.request_gallery_item);
            holder.image_background = (ImageView) row.findViewById(R.id.image_background);
            holder.image_category = (ImageView) row.findViewById(R.id.image_category);
            holder.image_status = (ImageView) row.findViewById(R.id.image_status);
            holder.textView_title1 = (TextView) row.findViewById(R.id.textView_title1);

            row.setTag(holder);
        } else {
            holder = (DoubleIssuesHolder) row.getTag();
        }

        final Request request = mRequests.get(position);

        // The pressed-state background is set again on every bind.
        holder.request_gallery_item.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(mContext.getResources()));


        // A null entry keeps its slot in the grid but hides the cell.
        if (request != null) {

            holder.request_gallery_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(mContext, RequestViewActivity.class);
                    intent.putExtra("service_request_id", request.getService_request_id());
                    mContext.startActivity(intent);
                }
            });

            holder.request_gallery_item.setVisibility(View.VISIBLE);

            ImageLoader imageLoader = ImageLoader.getInstance();

            // displayImage ties the load to the view, so binding a recycled cell to a new URL
            // replaces its earlier load.
            if ((request.getMedia_url() != null) && URLUtil.isValidUrl(request.getMedia_url())) {
                imageLoader.displayImage(request.getMedia_url(), holder.image_background, mOptionsThumb);
            } else {
                // Cancels any load still pending for this view, so it cannot overwrite the
                // placeholder set next.
                imageLoader.cancelDisplayTask(holder.image_background);
                holder.image_background.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_image));
            }

            // A recycled cell drops the category image it showed or was still loading.
            imageLoader.cancelDisplayTask(holder.image_category);
            holder.image_category.setImageDrawable(null);

            final Service service = request.getService();

            if (service != null) {
                if (service.getService_icon_url() != null) {
                    // The service icon is a data URI decoded inline, or a URL handed to the
                    // loader. Other values leave the cell without a category image.
                    if (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:")) {
                        if (service.getService_icon_url().contains("data:")) {
                            // Strips the data URI prefix up to and including the first comma. If
                            // there is no comma, the whole string is decoded.
                            String encodedImage = service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1);
                            byte[] decoded = Base64.decode(encodedImage, Base64.DEFAULT);
                            Bitmap bitmap = Utils.convertBytesToBitmap(decoded);
                            holder.image_category.setImageBitmap(bitmap);
                        } else {
                            ImageLoader.getInstance().displayImage(service.getService_icon_url(), holder.image_category, mOptionsThumb);
                        }
                    }
                }
            }
            holder.textView_title1.setText(request.getRequest_description());
            // getStatusImageSmall supplies a drawable resource id for the status icon.
            holder.image_status.setImageResource(request.getStatusImageSmall());

        } else {
            // The click listener from the cell's earlier bind stays attached while the cell is
            // hidden.
            holder.request_gallery_item.setVisibility(View.INVISIBLE);
        }

        return row;

    }

    public void refresh(List<Request> requests) {
        mRequests.clear();
        mRequests.addAll(requests);
        notifyDataSetChanged();
    }

    static class DoubleIssuesHolder {
        RelativeLayout request_gallery_item;
        ImageView image_background;
        ImageView image_category;
        ImageView image_status;
        TextView textView_title1;
    }

}
