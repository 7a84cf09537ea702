/*
 * Lists category names, one row each, using the divider backgrounds from SimpleListAdapter and
 * reusing row views through a holder kept in each view's tag. A single flag, changed by
 * setItemsEnabled, controls both the arrow on each row and whether the list reports rows as
 * tappable, so the two always agree.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.jalrovo.gz.yuyan.R;

/**
 * List of categories by name. While items are disabled, rows can't be tapped and show no arrow.
 */
public final class CategoryAdapter extends SimpleListAdapter<CategoryResponse.CategoryInfo> {

    private boolean itemsEnabled = true;

    public CategoryAdapter(Context context) {
        // true turns on SimpleListAdapter's divider backgrounds, which give every row a divider
        // except the last.
        super(context, true);
    }

    public void setItemsEnabled(boolean enabled) {
        // Nothing is refreshed here, so rows already on screen keep their old arrow until they are
        // bound again.
        this.itemsEnabled = enabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns the same flag as isEnabled does for each row, because rows are either all
        // enabled or all disabled.
        return itemsEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return itemsEnabled;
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
            // A recycled row already carries the holder that was set on it when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        CategoryResponse.CategoryInfo info = items.get(position);
        // A null name is shown as empty text.
        holder.nameView.setText(StringUtils.nullToEmpty(info.getName()));
        // The arrow is set on every bind, because a recycled row may still show the other state.
        holder.arrowView.setVisibility(itemsEnabled ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static final class ViewHolder {
        TextView nameView;
        View arrowView;
    }
}
