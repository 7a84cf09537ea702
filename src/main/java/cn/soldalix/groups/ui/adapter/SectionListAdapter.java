package cn.soldalix.groups.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.soldalix.groups.util.ViewUtil;

/**
 * List of section title rows (view type 0) and item rows (other types). Section rows are disabled.
 * An item row gets the background getItemBackground gives for it; next tells whether another item
 * row of the same type follows, so the last row of a section can drop its divider.
 */
public abstract class SectionListAdapter extends BaseAdapter {

    /**
     * @param type the row's view type, as getItemViewType gives it
     */
    public abstract View getItemView(int position, View convertView, ViewGroup parent, int type);

    /**
     * @return the item row background, or 0 to leave the row's own
     */
    protected int getItemBackground(int position, boolean next) {
        return 0;
    }

    protected boolean isItemEnabled(int position, int type) {
        return type != 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return isItemEnabled(position, getItemViewType(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = getItemView(position, convertView, parent, type);
        if (view != null && type != 0) {
            boolean next = position + 1 < getCount() && getItemViewType(position + 1) == type;
            int background = getItemBackground(position, next);
            if (background != 0) {
                ViewUtil.setBackgroundWithPadding(view, background);
            }
        }
        return view;
    }
}
