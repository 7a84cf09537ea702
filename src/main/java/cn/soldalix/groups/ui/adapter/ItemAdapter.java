/*
 * Renders a selection list. An ItemBinder supplies each row's label and decides which rows show
 * the check mark. disableArrow and disableCheckMark clear flags that hide the arrow or the check
 * mark on every row, and neither flag can be set back. The binder must be set before the first
 * bind, because getItemView calls it without a check. Row views are reused through a holder kept
 * in each view's tag.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jalrovo.gz.yuyan.R;

/**
 * Selection list: each row shows the binder's label, a check mark on the items the binder matches,
 * and an arrow. Either mark can be turned off.
 */
public final class ItemAdapter<T> extends SimpleListAdapter<T> {

    /** Gives an item's label and tells whether it is the selected one. */
    public interface ItemBinder<T> {
        CharSequence getLabel(T item);

        boolean matches(T item);
    }

    private ItemBinder<T> binder;
    /**
     * Both flags start true, and only the disable methods change them.
     */
    private boolean showArrow = true;
    private boolean showCheckMark = true;

    public ItemAdapter(Context context) {
        super(context, true);
    }

    public void setItemBinder(ItemBinder<T> binder) {
        this.binder = binder;
    }

    /**
     * Only rows bound after this call are affected, because this method does not refresh the list.
     */
    public void disableArrow() {
        showArrow = false;
    }

    public void disableCheckMark() {
        showCheckMark = false;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
            holder = new ViewHolder();
            holder.labelView = (TextView) convertView.findViewById(R.id.key);
            holder.checkView = convertView.findViewById(R.id.check);
            holder.arrowView = convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reads the list directly, so position must be below getCount().
        T item = items.get(position);
        CharSequence label = binder.getLabel(item);
        holder.labelView.setText(label != null ? label : "");
        // When check marks are off, matches is never called, because && stops after the false
        // flag; with marks on, a row whose item doesn't match gets GONE.
        holder.checkView.setVisibility(showCheckMark && binder.matches(item) ? View.VISIBLE : View.GONE);
        // The arrow is set on every bind, so a recycled row can't keep a stale arrow.
        holder.arrowView.setVisibility(showArrow ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static final class ViewHolder {
        TextView labelView;
        View checkView;
        View arrowView;
    }
}
