package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the first-run guide. Dragging on past the last page by more than the exceed
 * distance ends the guide, as back does: the listener is told once per drag.
 */
public class GuideViewPager extends ViewPager {

    public interface OnScrollListener {

        /**
         * @return true if the guide was left
         */
        boolean onBackPressed();
    }

    private OnScrollListener onScrollListener;
    private int pageCount;
    private int exceedDistance;
    private float downX;
    private boolean exceeded;

    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Distance in pixels.
     */
    public final void setExceedDistance(int exceedDistance) {
        this.exceedDistance = exceedDistance;
    }

    public final void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            exceeded = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                exceeded = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!exceeded && pageCount > 0 && getCurrentItem() == pageCount - 1
                        && downX - ev.getX() > exceedDistance) {
                    exceeded = true;
                    if (onScrollListener != null) {
                        onScrollListener.onBackPressed();
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
