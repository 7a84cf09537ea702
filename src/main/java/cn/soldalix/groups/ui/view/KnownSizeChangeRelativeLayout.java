/*
 * Relative layout that passes each new and old height to an optional SizeChangeListener whenever
 * its size changes, leaving out the width.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 可以获得大小改变事件的相对布局
 */
public class KnownSizeChangeRelativeLayout extends MGRelativeLayout {
    public interface SizeChangeListener {
        void onLayoutSizeChanged(int h, int oldh);
    }

    private SizeChangeListener sizeListener;

    public final void setSizeChangeListener(SizeChangeListener listener) {
        sizeListener = listener;
    }

    public KnownSizeChangeRelativeLayout(Context context) {
        super(context);
    }

    public KnownSizeChangeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KnownSizeChangeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KnownSizeChangeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener runs after the superclass has handled the change; without a listener, size
        // changes are only handled by the superclass.
        if (sizeListener != null) {
            sizeListener.onLayoutSizeChanged(h, oldh);
        }
    }
}
