/*
 * Shows a GridAdapter's cells followed by up to two extra cells, add then delete. The extra cells
 * are made by a GridItemFactory and turned on by the MODE_ADD and MODE_DELETE bits. CellAdapter is
 * the only ListAdapter the GridView gets, and it counts and draws both parts from the current
 * gridAdapter, itemFactory and mode. For that reason setGridAdapter, setItemFactory and setMode
 * each end by refreshing it. Clicks are mapped back to a cell kind and sent to the GridListener.
 */
package cn.soldalix.groups.ui.view.membergrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalrovo.gz.yuyan.R;

/**
 * A GridView of the cells of a GridAdapter, then the add and delete cells of the item factory
 * when the mode's MODE_ADD and MODE_DELETE bits are set. Clicks on any cell go to the
 * GridListener with the kind of cell. Setting the mode redraws the cells, so the adapters can show
 * or hide their delete badges.
 */
public class MemberGridExtGridView extends GridView implements GridHost, AdapterView.OnItemClickListener {

    private GridAdapter gridAdapter;
    private GridItemFactory itemFactory;
    private GridListener gridListener;
    private int mode;
    private final CellAdapter cellAdapter = new CellAdapter();

    public MemberGridExtGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clicks reach the GridListener only through onItemClick, so replacing this listener from
        // outside would cut the GridListener off.
        setOnItemClickListener(this);
    }

    public final void setGridAdapter(GridAdapter adapter) {
        // The old adapter is detached so that its getMode falls back to 0.
        if (gridAdapter != null) {
            gridAdapter.setHost(null);
        }
        gridAdapter = adapter;
        if (adapter != null) {
            adapter.setHost(this);
        }
        // CellAdapter is set only once; later calls just notify it, so the GridView keeps the same
        // adapter object.
        if (getAdapter() != cellAdapter) {
            setAdapter(cellAdapter);
        } else {
            cellAdapter.notifyDataSetChanged();
        }
    }

    public final void setItemFactory(GridItemFactory factory) {
        itemFactory = factory;
        notifyDataChanged();
    }

    public final void setGridListener(GridListener listener) {
        gridListener = listener;
    }

    @Override
    public final int getMode() {
        return mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        notifyDataChanged();
    }

    /**
     * Redraws the cells after the adapter's data or the mode changed.
     */
    public final void notifyDataChanged() {
        cellAdapter.notifyDataSetChanged();
    }

    private int getDataCount() {
        return gridAdapter == null ? 0 : gridAdapter.getCount();
    }

    /**
     * The kind (ITEM_ADD or ITEM_DELETE) of the index-th cell after the adapter's cells.
     */
    private int getExtraKind(int index) {
        // With MODE_ADD the add cell takes index 0 and the delete cell moves to index 1. For
        // example, mode 3 puts add at 0 and delete at 1, while mode 2 puts delete at 0. An index
        // past the set bits gives -1.
        if ((mode & MODE_ADD) != 0) {
            if (index == 0) {
                return ITEM_ADD;
            }
            index--;
        }
        return index == 0 && (mode & MODE_DELETE) != 0 ? ITEM_DELETE : -1;
    }

    private int getExtraCount() {
        // Without a factory no extra cell can be drawn, so none is counted whatever the mode.
        if (itemFactory == null) {
            return 0;
        }
        int count = 0;
        if ((mode & MODE_ADD) != 0) {
            count++;
        }
        if ((mode & MODE_DELETE) != 0) {
            count++;
        }
        return count;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (gridListener == null) {
            return;
        }
        int dataCount = getDataCount();
        // With 3 data cells and mode 3, position 4 is extra index 1, which is the delete cell.
        if (position < dataCount) {
            gridListener.onGridItemClick(this, position, ITEM_DATA, view, gridAdapter.getItem(position));
        } else {
            gridListener.onGridItemClick(this, position, getExtraKind(position - dataCount), view, null);
        }
    }

    /**
     * The ListAdapter the GridView shows: the GridAdapter's cells, then the extra cells.
     */
    private final class CellAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getDataCount() + getExtraCount();
        }

        @Override
        public Object getItem(int position) {
            return position < getDataCount() ? gridAdapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Data cells come from the GridAdapter and extra cells from the factory layout; two
            // view types keep the GridView from recycling one kind's view for the other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < getDataCount() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int dataCount = getDataCount();
            if (position < dataCount) {
                // convertView here is null or a view that gridAdapter made for an earlier data
                // cell.
                return gridAdapter.getView(convertView, parent, position);
            }
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(itemFactory.getLayoutRes(), parent, false);
            }
            View icon = view instanceof ImageView ? view : view.findViewById(R.id.icon);
            // getIconRes gets the cell kind, ITEM_ADD or ITEM_DELETE, not the grid position.
            if (icon instanceof ImageView) {
                ((ImageView) icon).setImageResource(itemFactory.getIconRes(getExtraKind(position - dataCount)));
            }
            // If the factory layout has a name or delete view, the name is blanked and the delete
            // view hidden, so the extra cell shows only its icon.
            View name = view.findViewById(R.id.name);
            if (name instanceof TextView) {
                ((TextView) name).setText("");
            }
            View delete = view.findViewById(R.id.delete);
            if (delete != null) {
                delete.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
