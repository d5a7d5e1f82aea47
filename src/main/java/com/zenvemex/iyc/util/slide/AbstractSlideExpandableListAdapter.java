/*
 * Wraps another ListAdapter: every data and view-type call is forwarded to it unchanged, and
 * getView adds expand and collapse behaviour on top of the wrapped row. Subclasses only say how to
 * find the toggle and the expandable view inside a row. The open row is tracked by its position
 * and its current expandable view; getView, the click listeners and collapseLastOpen all read and
 * reset that shared state.
 */
package com.zenvemex.iyc.util.slide;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps a list adapter whose rows hold a toggle view and an expandable view. A tap on the toggle
 * opens that row's expandable view and closes the one opened before, so one row is open at most.
 */
public abstract class AbstractSlideExpandableListAdapter implements WrapperListAdapter {

    /**
     * Source of every row and of all data; getView decorates its rows, and the other ListAdapter
     * methods just return its answers.
     */
    protected final ListAdapter wrapped;
    /**
     * Adapter position of the open row, or -1 when none is open. A position is kept because row
     * views are recycled for other positions while scrolling.
     */
    private int lastOpenPosition = -1;
    /**
     * The expandable view that collapseLastOpen hides.
     */
    private View lastOpen;

    public AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Called on each getView with the wrapped row; the result must not be null, since a click
     * listener is set on it.
     */
    public abstract View getExpandToggleButton(View parent);

    /**
     * Called on each getView with the wrapped row; the result must not be null, since its
     * visibility is set.
     */
    public abstract View getExpandableView(View parent);

    /**
     * Closes the open row, if any. True when a row was open.
     */
    public boolean collapseLastOpen() {
        if (lastOpenPosition == -1) {
            return false;
        }
        if (lastOpen != null) {
            lastOpen.setVisibility(View.GONE);
        }
        lastOpen = null;
        lastOpenPosition = -1;
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = wrapped.getView(position, convertView, parent);
        final View target = getExpandableView(view);
        // A recycled row shows open only when it now holds the open position.
        target.setVisibility(position == lastOpenPosition ? View.VISIBLE : View.GONE);
        // Points lastOpen at whichever view now shows the open position, so a later collapse hides
        // the view on screen.
        if (position == lastOpenPosition) {
            lastOpen = target;
        }
        // A new listener is set on every bind, so a recycled row's toggle acts on its current
        // position, not on the one it showed before.
        getExpandToggleButton(view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (target.getVisibility() == View.VISIBLE) {
                    collapseLastOpen();
                } else {
                    // For example, with row 2 open and row 5's toggle tapped: row 2's view is
                    // hidden first, then row 5 is shown and lastOpenPosition becomes 5.
                    collapseLastOpen();
                    target.setVisibility(View.VISIBLE);
                    lastOpen = target;
                    lastOpenPosition = position;
                }
            }
        });
        return view;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }
}
