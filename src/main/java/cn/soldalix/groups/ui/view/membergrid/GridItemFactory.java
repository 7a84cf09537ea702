package cn.soldalix.groups.ui.view.membergrid;

/**
 * Makes the add (position 0) and delete (position 1) cells of a member grid.
 */
public abstract class GridItemFactory {

    /**
     * The cell layout; its image is the view with id R.id.icon, or the root if that is an
     * ImageView.
     */
    protected abstract int getLayoutRes();

    protected abstract int getIconRes(int position);
}
