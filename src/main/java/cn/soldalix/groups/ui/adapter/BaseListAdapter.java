package cn.soldalix.groups.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.soldalix.groups.util.ViewUtil;

/**
 * List adapter whose subclasses build rows in getItemView. A subclass that returns a drawable from
 * getItemBackground gets it set on each row, keeping the row's padding.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    /**
     * @return the row background for this position, or 0 to leave the row's own
     */
    protected int getItemBackground(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getItemView(position, convertView, parent);
        int background = getItemBackground(position);
        if (view != null && background != 0) {
            ViewUtil.setBackgroundWithPadding(view, background);
        }
        return view;
    }
}
