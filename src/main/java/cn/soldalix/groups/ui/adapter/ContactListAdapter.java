/*
 * Shows contacts in two-text rows and takes both texts from a TextProvider. The provider must be
 * set with setTextProvider before any row is bound, because getItemView calls it directly. Items
 * reach the provider as plain Objects from getItem, and row views are reused through a holder kept
 * in each view's tag.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jalrovo.gz.yuyan.R;

/**
 * List of contacts: each row shows the provider's title and, beside it, the subtitle.
 */
public final class ContactListAdapter<T> extends SimpleListAdapter<T> {

    /** Gives the texts of a row. */
    public interface TextProvider {
        CharSequence getTitle(Object item);

        CharSequence getSubtitle(Object item);
    }

    private TextProvider textProvider;

    public ContactListAdapter(Context context) {
        // true gives every row a divider background except the last, as SimpleListAdapter decides.
        super(context, true);
    }

    public void setTextProvider(TextProvider textProvider) {
        this.textProvider = textProvider;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.key);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getItem reads the items list directly, so position must be below getCount().
        Object item = getItem(position);
        CharSequence title = textProvider.getTitle(item);
        CharSequence subtitle = textProvider.getSubtitle(item);
        // Null texts become empty strings, so a recycled row never keeps the previous contact's
        // text.
        holder.titleView.setText(title != null ? title : "");
        holder.subtitleView.setText(subtitle != null ? subtitle : "");
        return convertView;
    }

    private static final class ViewHolder {
        TextView titleView;
        TextView subtitleView;
    }
}
