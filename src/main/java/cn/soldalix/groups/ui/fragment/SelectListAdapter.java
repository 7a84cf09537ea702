package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.adapter.SimpleListAdapter;
import cn.jalrovo.gz.yuyan.R;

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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(StringUtils.nullToEmpty(getName(items.get(position))));
        return convertView;
    }
}
