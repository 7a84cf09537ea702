/*
 * A list adapter for checkable rows, with each row showing the name a subclass gives for its item.
 * getCheckedItems turns the ListView's checked positions back into adapter items, shifting them by
 * the number of header rows.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.adapter.SimpleListAdapter;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 可勾选的列表（select_list_item）：每行显示一项的名称。
 */
abstract class SelectListAdapter<T> extends SimpleListAdapter<T> {

    SelectListAdapter(Context context) {
        super(context);
    }

    /** 一项显示的名称 */
    abstract String getName(T item);

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // Only a missing row view is inflated. A recycled one is reused and just gets its text
        // replaced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(StringUtils.nullToEmpty(getName(items.get(position))));
        return convertView;
    }

    /** 列表里勾选的项（不算表头） */
    ArrayList<T> getCheckedItems(ListView listView) {
        ArrayList<T> result = new ArrayList<T>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int headers = listView.getHeaderViewsCount();
        // getCheckedItemPositions is null when the list has no choice mode, and an empty list is
        // returned in that case.
        if (checked != null) {
            for (int i = 0; i < checked.size(); i++) {
                // ListView positions count header rows. With one header, checked position 3 is
                // item 2.
                int position = checked.keyAt(i) - headers;
                // The array can hold entries whose value is false, and headers give negative
                // positions, so both are dropped. Result keeps the array's ascending key order.
                if (checked.valueAt(i) && position >= 0 && position < getCount()) {
                    result.add(items.get(position));
                }
            }
        }
        return result;
    }
}
