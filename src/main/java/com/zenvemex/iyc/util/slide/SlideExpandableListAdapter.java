/*
 * Finds a row's toggle and expandable view with findViewById, using the two ids given at
 * construction. If a row lacks either id, null is returned and the base adapter's getView fails on
 * it.
 */
package com.zenvemex.iyc.util.slide;

import android.view.View;
import android.widget.ListAdapter;

/**
 * Finds the toggle and the expandable view of each row by their ids.
 */
public class SlideExpandableListAdapter extends AbstractSlideExpandableListAdapter {

    private final int toggleButtonId;
    private final int expandableViewId;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        super(wrapped);
        this.toggleButtonId = toggleButtonId;
        this.expandableViewId = expandableViewId;
    }

    @Override
    public View getExpandToggleButton(View parent) {
        return parent.findViewById(toggleButtonId);
    }

    @Override
    public View getExpandableView(View parent) {
        return parent.findViewById(expandableViewId);
    }
}
