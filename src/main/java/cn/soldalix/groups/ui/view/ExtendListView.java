/*
 * A ListView that can switch between normal measuring and measuring every row, so its height
 * covers the whole list.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExtendListView extends ListView {

    private boolean fullHeight;

    /** With true the list measures all of its rows, for a scrolling parent that shows it whole. */
    public final void setFullHeight(boolean fullHeight) {
        this.fullHeight = fullHeight;
        // Requesting layout makes the new mode apply on the next measure pass without waiting for
        // another change.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullHeight) {
            // AT_MOST with the largest size a MeasureSpec can carry lets ListView add up the
            // heights of all rows rather than clip to the parent.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public ExtendListView(Context context) {
        super(context);
    }

    public ExtendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
