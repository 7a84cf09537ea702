/*
 * Reports once per touch-driven scroll whether an AbsListView is being dragged up or down, and
 * forwards every scroll callback to an optional delegate. The inner TouchTracker records finger
 * positions into the outer object's fields, so it must be created from this instance and set as
 * the list's touch listener. onScrollStateChanged restarts measurement when touch scrolling
 * begins, and onScroll fires the direction once the finger has moved at least touchSlop from that
 * point.
 */
package cn.soldalix.groups.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public final class ScrollDirectionDetector implements AbsListView.OnScrollListener {
    
    /**
     * Defaults to 0, so unless set, the first onScroll during a touch reports a direction at once.
     */
    private int touchSlop;
    private float startY;
    private float currentY;
    private boolean touching;
    private boolean directionReported;
    
    private AbsListView.OnScrollListener scrollListener;
    private OnScrollDirectionListener directionListener;
    
    public final void setTouchSlop(int touchSlop) {
        this.touchSlop = touchSlop;
    }
    
    public final void setScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public final void setDirectionListener(OnScrollDirectionListener directionListener) {
        this.directionListener = directionListener;
    }


    @Override
    public final void onScroll(AbsListView view, int firstVisibleItemIndex, int visibleItemCount, int totalItemCount) {
        // With startY 500, currentY 470 and slop 24 the distance 30 is enough, and 470 < 500
        // reports up as true; directionReported blocks further reports until the next touch
        // scroll.
        if (touching && !directionReported && Math.abs(currentY - startY) >= touchSlop) {
            if (directionListener != null) {
                directionListener.onScrollDirection(currentY < startY);
            }
            directionReported = true;
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItemIndex, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // Starting a touch scroll measures from the current finger position and allows one new
        // report.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            startY = currentY;
            directionReported = false;
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public static interface OnScrollDirectionListener {
        public void onScrollDirection(boolean up); // Up为true,Down为false
    }
    
    /**
     * Inner class so it shares startY, currentY and touching with the detector.
     */
    public final class TouchTracker implements View.OnTouchListener {
        
        private View.OnTouchListener touchListener;
        
        public final void setTouchListener(View.OnTouchListener touchListener) {
            this.touchListener = touchListener;
        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                startY = currentY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE without a preceding DOWN still sets a starting point.
                if (!touching) {
                    startY = event.getRawY();
                }
                touching = true;
                currentY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // -1 marks no active touch; touching false also blocks reports in onScroll.
                currentY = startY = -1;
                break;
            }
            
            if (touchListener != null) {
                touchListener.onTouch(v, event);
            }
            
            // Returns false so the list still receives the event; the delegate's return value is
            // ignored.
            return false;
        }

    }
    
}
