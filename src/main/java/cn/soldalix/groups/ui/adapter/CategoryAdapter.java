package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * List of categories by name. While items are disabled, rows can't be tapped and show no arrow.
 */
public final class CategoryAdapter extends BaseListAdapter {

    private final LayoutInflater inflater;
    private List<CategoryResponse.CategoryInfo> data;
    private boolean itemsEnabled = true;

    public CategoryAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setData(List<CategoryResponse.CategoryInfo> data) {
        this.data = data;
    }

    public void setItemsEnabled(boolean enabled) {
        this.itemsEnabled = enabled;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return itemsEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return itemsEnabled;
    }

    @Override
    protected int getItemBackground(int position) {
        return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.key);
            holder.arrowView = convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CategoryResponse.CategoryInfo info = data.get(position);
        holder.nameView.setText(StringUtils.nullToEmpty(info.getName()));
        holder.arrowView.setVisibility(itemsEnabled ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static final class ViewHolder {
        TextView nameView;
        View arrowView;
    }
}
