package com.zenvemex.iyc.util.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter of a reorderable grid: keeps its own copy of the items, moves one to a new position on
 * reorderItems, and gives each item an id that stays with it while it moves.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    private final List<Object> items = new ArrayList<Object>();
    private final HashMap<Object, Integer> idMap = new HashMap<Object, Integer>();
    private final int columnCount;
    private int nextId = 0;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.columnCount = columnCount;
        for (Object item : items) {
            this.items.add(item);
            idMap.put(item, nextId++);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return idMap.get(items.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean canReorder(int position) {
        return true;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        if (newPosition < items.size()) {
            items.add(newPosition, items.remove(originalPosition));
            notifyDataSetChanged();
        }
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }
}
