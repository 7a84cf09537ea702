package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * One-line list of items: each row of the given layout shows the item's text (AdapterListener) in
 * its key view, and its item view gets the divider background.
 */
public final class ListAdapter<T> extends SimpleListAdapter<T> {

    /** Gives the text shown for an item. */
    public interface AdapterListener {
        CharSequence formatItem(Object item);
    }

    private final int layoutId;
    private final boolean showLastDivider;
    private AdapterListener listener;

    public ListAdapter(Context context, int layoutId) {
        this(context, layoutId, true);
    }

    /**
     * @param showLastDivider false drops the divider under the last row
     */
    public ListAdapter(Context context, int layoutId, boolean showLastDivider) {
        super(context);
        this.layoutId = layoutId;
        this.showLastDivider = showLastDivider;
    }

    public void setAdapterListener(AdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.key);
            holder.itemView = convertView.findViewById(R.id.item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Object item = getItem(position);
        CharSequence text = listener != null ? listener.formatItem(item) : String.valueOf(item);
        holder.textView.setText(text != null ? text : "");
        boolean last = position == getCount() - 1;
        ViewUtil.setBackgroundWithPadding(holder.itemView, last && !showLastDivider
                ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider);
        return convertView;
    }

    private static final class ViewHolder {
        TextView textView;
        View itemView;
    }
}
