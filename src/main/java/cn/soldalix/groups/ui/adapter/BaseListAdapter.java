package cn.soldalix.groups.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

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
            setRowBackground(view, background);
        }
        return view;
    }

    /**
     * Sets a row background and puts back the padding the drawable would replace, as
     * ViewUtil.setBackgroundWithPadding does.
     */
    static void setRowBackground(View view, int resId) {
        int l = view.getPaddingLeft();
        int t = view.getPaddingTop();
        int r = view.getPaddingRight();
        int b = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        if (l != 0 || t != 0 || r != 0 || b != 0) {
            view.setPadding(l, t, r, b);
        }
    }
}
