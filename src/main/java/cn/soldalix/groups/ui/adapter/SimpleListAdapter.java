/*
 * Base class for adapters backed by a List that the caller passes in. getCount reads the list's
 * size, each position is used as the item id, and the divider rule here supplies the row
 * background that BaseListAdapter.getView applies.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * List adapter over a list of items, one row each. With dividers, rows get the divider
 * background, the last row none.
 */
public abstract class SimpleListAdapter<T> extends BaseListAdapter {

    protected final LayoutInflater inflater;
    private final boolean dividers;
    protected List<T> items;

    public SimpleListAdapter(Context context) {
        this(context, false);
    }

    public SimpleListAdapter(Context context, boolean dividers) {
        this.inflater = LayoutInflater.from(context);
        this.dividers = dividers;
    }

    public void setItems(List<T> items) {
        // The reference itself is kept, so any change to the list needs a notifyDataSetChanged
        // from the caller.
        this.items = items;
    }

    /** The same as setItems. */
    public void setData(List<T> data) {
        setItems(data);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before any items are set.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for positions from 0 to getCount() minus 1.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list changes.
        return position;
    }

    @Override
    protected int getItemBackground(int position) {
        if (!dividers) {
            return 0;
        }
        // For example, with 3 items, positions 0 and 1 get the divider and position 2 gets the
        // divider_none background.
        return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider;
    }
}
