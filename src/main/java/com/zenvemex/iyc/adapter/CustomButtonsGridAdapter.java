/*
 * Shows a list of CustomButton entries as grid cells, each with an uppercased label, an icon and a
 * click action. getView inflates a new cell or reuses a recycled one, then binds the icon and the
 * listener that its type calls for. An icon is either decoded at once from a base64 data URI or
 * fetched from a URL in the background with ImageLoader. Either way it is wrapped by
 * getStateListDrawable, which tints it from the application's font and icon colours as the cell's
 * state changes. The adapter keeps the caller's list object itself, so refresh changes that list
 * in place.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.Base64;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.WebActivity;
import com.zenvemex.iyc.activity.csv.CSVListActivity;
import com.zenvemex.iyc.activity.pdf.PdfActivity;
import com.zenvemex.iyc.custom.HomeButton;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

public class CustomButtonsGridAdapter extends BaseAdapter {

    /**
     * Intent extra key under which every click target below passes the button's target URL. The
     * title travels under the literal key "title".
     */
    public static final String URL = "url";
    public static final String URL_TITLE = "url_title";
    private static final int mLayoutResourceId = R.layout.item_custom_button;

    private Activity mContext;
    private List<CustomButton> mButtons;
    /**
     * Cell height in pixels. It is written into each cell's layout params only when the cell is
     * inflated, so recycled cells keep that height.
     */
    private int mRowHeight;
    private LayoutInflater mInflater;

    public CustomButtonsGridAdapter(Activity context, List<CustomButton> buttons, int rowHeight) {
        mContext = context;
        mButtons = buttons;
        mRowHeight = rowHeight;
        // The inflater is fetched once here and reused for every new cell in getView.
        try {
            mInflater = mContext.getLayoutInflater();
        } catch (ClassCastException e) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public int getCount() {
        return mButtons.size();
    }

    public CustomButton getItem(int position) {
        return mButtons.get(position);
    }

    /**
     * Every position reports id 0, so item ids cannot tell buttons apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.homeButton = (HomeButton) convertView.findViewById(R.id.homeButton);

            // A TextView set to marquee ellipsizing scrolls only while it is selected, so the
            // label is marked selected once per inflated cell.
            holder.textView.setSelected(true);

            ViewGroup.LayoutParams params = holder.linearLayout.getLayoutParams();
            params.height = mRowHeight;
            holder.linearLayout.setLayoutParams(params);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CustomButton customButton = getItem(position);
        // Records the icon this cell is now bound to. The background loader's callback compares
        // its own icon against this value before drawing.
        holder.icon = customButton.getIcon();

        if (customButton.getIcon() != null) {
            // An icon that is neither a valid URL nor contains "data:" leaves the image view
            // untouched. The same holds for a null icon, so a recycled cell keeps the drawable it
            // showed before.
            if (URLUtil.isValidUrl(customButton.getIcon()) || customButton.getIcon().contains("data:")) {
                if (customButton.getIcon().contains("data:")) {
                    // Keeps only the text after the first comma, e.g. "data:image/png;base64,XYZ"
                    // gives "XYZ". With no comma, indexOf returns -1, so the whole string is
                    // decoded.
                    String encodedImage = customButton.getIcon().substring(customButton.getIcon().indexOf(",") + 1);
                    // Base64.decode throws IllegalArgumentException on malformed input, and that
                    // exception is not caught here.
                    byte[] decoded = Base64.decode(encodedImage, Base64.DEFAULT);
                    Bitmap bitmap = com.zenvemex.iyc.util.Utils.convertBytesToBitmap(decoded);

                    BitmapDrawable d = new BitmapDrawable(mContext.getResources(), bitmap);
                    holder.homeButton.setImageDrawable(getStateListDrawable(d));

                } else {
                    // The holder is copied to a final local so the anonymous listener can capture
                    // it. A load that ends after the cell was bound to another icon is dropped.
                    final ViewHolder holder1 = holder;
                    // loadImage is not tied to the image view, so the loader will not cancel the
                    // load when the cell is recycled. That is why the icon check in the callback
                    // is needed.
                    ImageLoader.getInstance().loadImage(customButton.getIcon(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        	if (!customButton.getIcon().equals(holder1.icon))
                        		return;
                        	// An IllegalStateException while building or setting the drawable is
                        	// swallowed, leaving the cell's previous image.
                        	try {
	                            BitmapDrawable d = new BitmapDrawable(mContext.getResources(), loadedImage);
	                            holder1.homeButton.setImageDrawable(getStateListDrawable(d));
                        	}catch (IllegalStateException e){
                        		
                        	}
                        }
                    });
                }
            }
        }

        // Uppercases with the default locale. A null label shows as an empty string.
        holder.textView.setText(customButton.getLabel() != null ? customButton.getLabel().toUpperCase() : "");

        // The type is matched ignoring case against "phone", "app" and "file". Any other value
        // opens WebActivity. Each bind replaces the listener, so a recycled cell never keeps the
        // previous button's action.
        if (customButton.getType().equalsIgnoreCase("phone")) {
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        // A target containing "tel" anywhere, e.g. "tel:555", is parsed as is.
                        // Otherwise "555" becomes "tel:555". ACTION_DIAL only opens the dialer and
                        // does not place the call.
                        if (customButton.getTargetUrl().toLowerCase().contains("tel")) {
                            callIntent.setData(Uri.parse(customButton.getTargetUrl()));
                        } else {
                            callIntent.setData(Uri.parse("tel:" + customButton.getTargetUrl()));
                        }
                        mContext.startActivity(callIntent);
                    } catch (Exception e) {
                        // Any failure, such as having no activity that can handle the dial intent,
                        // shows the not_possible toast instead.
                        com.zenvemex.iyc.util.Utils.toast(mContext, mContext.getString(R.string.not_possible)).show();
                    }
                }
            });
        } else if (customButton.getType().equalsIgnoreCase("app")) {
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(mContext, CSVListActivity.class);

                        i.putExtra(CustomButtonsGridAdapter.URL, customButton.getTargetUrl());
                        i.putExtra("title", customButton.getLabel());

                        // Started for a result with request code 111, the same code the web target
                        // uses. Files use 112. A failure here is ignored without any message.
                        mContext.startActivityForResult(i, 111);
                    } catch (Exception e) {}
                }
            });
        } else if (customButton.getType().equalsIgnoreCase("file")) {
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(mContext, PdfActivity.class);

                        i.putExtra(CustomButtonsGridAdapter.URL, customButton.getTargetUrl());
                        i.putExtra("title", customButton.getLabel());

                        mContext.startActivityForResult(i, 112);
                    } catch (Exception e) {}
                }
            });
        } else {
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(mContext, WebActivity.class);
                        i.putExtra(CustomButtonsGridAdapter.URL, customButton.getTargetUrl());
                        i.putExtra("title", customButton.getLabel());
                        mContext.startActivityForResult(i, 111);
                    } catch (Exception e) {
                        com.zenvemex.iyc.util.Utils.toast(mContext, mContext.getString(R.string.not_possible)).show();
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Empties and refills the list passed to the constructor, then asks the attached view to
     * rebind.
     */
    public void refresh(List<CustomButton> buttons) {
        mButtons.clear();
        mButtons.addAll(buttons);
        notifyDataSetChanged();
    }

    /**
     * Cached child views of one cell. icon holds the icon string last bound to the cell and is
     * read by the background loader's callback.
     */
    class ViewHolder {
        LinearLayout linearLayout;
        HomeButton homeButton;
        TextView textView;
        String icon;
    }

    // Tints the icon with the font color while pressed/focused/hovered, with the icon color otherwise
    public static Drawable getStateListDrawable(Drawable toMutate) {
        // mutate gives this drawable its own state, so the colour filter set below does not tint
        // other drawables built from the same source.
        final Drawable drawable = toMutate.mutate();
        StateListDrawable selector = new StateListDrawable() {
            @Override
            protected boolean onStateChange(int[] states) {
                boolean highlighted = false;

                // Any one of pressed, focused, long-pressable or hovered counts as highlighted. An
                // empty state array leaves the icon colour.
                for (int state : states) {
                    if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused
                            || state == android.R.attr.state_long_pressable || state == android.R.attr.state_hovered) {
                        highlighted = true;
                        break;
                    }
                }

                if (highlighted)
                    setColorFilter(ApplicationController.getApplication().getFontColor(), PorterDuff.Mode.SRC_ATOP);
                else
                    setColorFilter(ApplicationController.getApplication().getIconColor(), PorterDuff.Mode.SRC_ATOP);

                // The superclass then picks the drawable for the new state. Both entries map to
                // the same drawable, so only the colour filter changes between states.
                return super.onStateChange(states);
            }
        };
        selector.addState(new int[]{android.R.attr.state_pressed}, drawable);
        // The wildcard matches every state set, so there is a drawable to show in states other
        // than pressed.
        selector.addState(StateSet.WILD_CARD, drawable);

        return selector;
    }
}
