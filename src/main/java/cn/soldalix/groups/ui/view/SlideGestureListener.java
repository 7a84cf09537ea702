/*
 * Turns touches on one view into tap, drag-start, drag-end and release callbacks. A drag means the
 * finger has moved upward more than 100 dp from where it went down. The listener registers itself
 * on the view when constructed and consumes down, move, up and cancel events.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import cn.rallatra.android.framework.util.KeyboardUtils;

public final class SlideGestureListener implements View.OnTouchListener {
    private View view;
    private GestureCallback callback;
    private long downTime;
    private boolean tracking;
    private boolean dragging;
    private float threshold;
    private float startY;

    public SlideGestureListener(Context context, View view, GestureCallback callback) {

        this.view = view;
        this.callback = callback;
        view.setOnTouchListener(this);
        this.threshold = KeyboardUtils.dpToPx(context, 100.0F);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            default:
                return false;
            case MotionEvent.ACTION_DOWN:
                this.startY = event.getRawY();
                this.tracking = true;
                this.dragging = false;
                this.downTime = event.getEventTime();
                this.callback.onDown();
                break;
            case MotionEvent.ACTION_CANCEL:
                this.callback.onRelease();
                break;

            case MotionEvent.ACTION_MOVE:
                // Upward travel is startY minus the current raw Y; for example, down at 900 px and
                // now at 600 px gives 300 px, which starts a drag if the threshold is lower than
                // that.
                if (this.startY - event.getRawY() > this.threshold) {
                    this.tracking = false;
                    // onDragStart fires once each time the threshold is crossed; further moves
                    // beyond it are ignored.
                    if (!this.dragging) {
                        this.dragging = true;
                        this.callback.onDragStart();
                    }
                } else {
                    this.dragging = false;
                    // Sliding back under the threshold fires onDragEnd once, and only after a drag
                    // has started in this gesture.
                    if (!this.tracking) {
                        this.tracking = true;
                        this.callback.onDragEnd();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting beyond the threshold counts as a release; otherwise it counts as a tap.
                if (this.dragging) {
                    this.callback.onRelease();
                } else {
                    this.callback.onTap();
                }
                break;
        }
        return true;
    }

    public static interface GestureCallback {
        public void onDown();

        public void onTap();

        public void onRelease();

        public void onDragStart();

        public void onDragEnd();
    }
}
