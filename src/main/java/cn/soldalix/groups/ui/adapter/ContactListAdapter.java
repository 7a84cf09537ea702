package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * List of contacts: each row shows the provider's title and, beside it, the subtitle.
 */
public final class ContactListAdapter<T> extends BaseListAdapter {

    /** Gives the texts of a row. */
    public interface TextProvider {
        CharSequence getTitle(Object item);

        CharSequence getSubtitle(Object item);
    }

    private final LayoutInflater inflater;
    private List<T> data;
    private TextProvider textProvider;

    public ContactListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public void setTextProvider(TextProvider textProvider) {
        this.textProvider = textProvider;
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
    protected int getItemBackground(int position) {
        return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider;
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
        Object item = getItem(position);
        CharSequence title = textProvider.getTitle(item);
        CharSequence subtitle = textProvider.getSubtitle(item);
        holder.titleView.setText(title != null ? title : "");
        holder.subtitleView.setText(subtitle != null ? subtitle : "");
        return convertView;
    }

    private static final class ViewHolder {
        TextView titleView;
        TextView subtitleView;
    }
}
