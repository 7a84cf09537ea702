package cn.soldalix.groups.ui.view.membergrid;

import android.view.View;
import android.view.ViewGroup;

/**
 * The cells of a MemberGridExtGridView. The grid adds its add and delete cells after these.
 */
public abstract class GridAdapter {

    private GridHost host;

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract View getView(View convertView, ViewGroup parent, int position);

    /**
     * The mode of the grid showing this adapter (GridHost.MODE_* bits), 0 before it is shown.
     */
    public final int getMode() {
        return host == null ? 0 : host.getMode();
    }

    final void setHost(GridHost host) {
        this.host = host;
    }
}
