package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.ui.view.membergrid.GridHost;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;

/**
 * The member grid of a group: tells a listener after each layout (when its column count is
 * known) and can leave delete mode.
 */
public class MembersGridView extends MemberGridExtGridView {

    public interface OnLayoutListener {

        void onGridLayout(MembersGridView view);
    }

    private OnLayoutListener onLayoutListener;

    public MembersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnLayoutListener(OnLayoutListener listener) {
        this.onLayoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        OnLayoutListener listener = onLayoutListener;
        if (listener != null) {
            listener.onGridLayout(this);
        }
    }

    public final void exitDeleteMode() {
        setMode(getMode() & ~GridHost.MODE_DELETING);
    }

    /**
     * The columns that fit the width, from the column width and spacing; 0 while either is
     * unknown.
     */
    public final int computeNumColumns() {
        int columnWidth = getColumnWidth();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (columnWidth <= 0 || width <= 0) {
            return 0;
        }
        int spacing = getHorizontalSpacing();
        return Math.max(1, (width + spacing) / (columnWidth + spacing));
    }
}
