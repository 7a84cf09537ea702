/*
 * Extends TextView to report its laid-out line count to a single listener each time it is
 * measured, so a parent can react once wrapping is known.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 回调统计文本显示行的能力的文本控件.
 */
public class ExpandTextView extends TextView {

    // 文本视图的行数回调
    public interface LineCountListener {
        void onLineCountChanged(int lineCount);
    }

    // 行数回调
    private LineCountListener lineCountListener;

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    public final void setLineCountListener(LineCountListener l) {
        lineCountListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The count is read after super has measured; before the first layout getLayout returns
        // null and nothing is reported.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout != null && lineCountListener != null) {
            lineCountListener.onLineCountChanged(layout.getLineCount());
        }
    }

    public ExpandTextView(Context context) {
        super(context);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExpandTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
