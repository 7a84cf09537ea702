/*
 * Builds a vertical list of labelled action rows, reusing detached rows before inflating new ones.
 * removeAllItems moves every row into a pool that addItem draws from, and the pool can be supplied
 * from outside to share it between views. The first row gets one background and each later row
 * gets a divider background.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class CardActionItemsView extends LinearLayout {

    private LayoutInflater inflater;

    private ArrayList<View> recycledItems;

    public CardActionItemsView(Context context) {
        super(context);
    }

    public CardActionItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardActionItemsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CardActionItemsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Rows are appended in call order; a null label shows as empty text, and a null listener makes
     * the row not clickable. Pooled rows must come from card_action_item so they have a key text
     * view.
     */
    public final View addItem(CharSequence key, OnClickListener listener) {
        View itemView;
        if (recycledItems != null && !recycledItems.isEmpty()) {
            itemView = recycledItems.remove(0);
        } else {
            if (inflater == null) {
                inflater = LayoutInflater.from(getContext());
            }
            itemView = inflater.inflate(R.layout.card_action_item, this, false);
        }
        if (listener != null) {
            itemView.setOnClickListener(listener);
        } else {
            itemView.setClickable(false);
        }
        TextView keyText = (TextView) itemView.findViewById(R.id.key);
        keyText.setText(key == null ? "" : key);

        addView(itemView);

        // The count is taken after addView, so it includes this row; the first row sees 1 and gets
        // the plain background.
        if (getChildCount() < 2) {
            itemView.setBackgroundResource(R.drawable.bg_card_action_item);
        } else {
            itemView.setBackgroundResource(R.drawable.bg_pref_item_divider);
        }
        return itemView;
    }

    /**
     * Rows go to the pool in display order, so the next addItem calls reuse them in the same
     * order.
     */
    public final void removeAllItems() {
        while (getChildCount() > 0) {
            View itemView = getChildAt(0);
            removeViewAt(0);
            if (recycledItems == null) {
                recycledItems = new ArrayList<View>();
            }
            recycledItems.add(itemView);
        }
    }

    /**
     * Sharing a pool lets rows removed from one view be reused by another.
     */
    public final void setRecycledViews(ArrayList<View> recycledItems) {
        this.recycledItems = recycledItems;
    }
}
