/*
 * Forwards list item clicks to an ItemSelectListener, passing the clicked adapter item as a Choice
 * along with the stored data object.
 */
package cn.soldalix.groups.ui.view;

import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.widget.AdapterView;

public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {
    private ItemSelectListener listener;
    private SparseArrayCompat<Choice> cache;
    private Object data;

    /**
     * A null cache is skipped, so this is harmless before any cache exists.
     */
    public final void clear() {
        if (this.cache != null) {
            this.cache.clear();
        }
    }

    public final void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        // Clicks are dropped while no listener is set.
        if (this.listener != null) {
            Object localObject = paramAdapterView.getItemAtPosition(paramInt);
            // The adapter must hold Choice items at every position, or this cast throws
            // ClassCastException.
            this.listener.onItemSelected((Choice) localObject, this.data);
        }
    }

    public static final class Choice {
        private int value;

        public final int getValue() {
            return this.value;
        }

    }

    public static abstract interface ItemSelectListener {
        public abstract void onItemSelected(Choice paramValue, Object paramObject);
    }
}
