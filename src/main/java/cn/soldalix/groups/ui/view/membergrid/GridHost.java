package cn.soldalix.groups.ui.view.membergrid;

import android.view.View;

/**
 * A grid of members (or other items) from a GridAdapter, followed by the add and delete cells
 * that its mode turns on.
 */
public interface GridHost {

    /**
     * Mode bit: the add cell is shown.
     */
    int MODE_ADD = 1;
    /**
     * Mode bit: the delete cell is shown.
     */
    int MODE_DELETE = 2;
    /**
     * Mode bit: delete mode is on, the adapters show a delete badge on the items.
     */
    int MODE_DELETING = 4;

    /**
     * Kinds of cell passed to GridListener.onGridItemClick.
     */
    int ITEM_ADD = 0;
    int ITEM_DELETE = 1;
    int ITEM_DATA = 2;

    int getMode();

    interface GridListener {

        /**
         * @param kind ITEM_ADD, ITEM_DELETE, or ITEM_DATA for a cell of the adapter
         * @param item the adapter's item for ITEM_DATA, else null
         * @return true if the click was handled
         */
        boolean onGridItemClick(GridHost host, int position, int kind, View view, Object item);
    }
}
