/*
 * A ListView for a chat screen that can jump to its last row, and does so when its height shrinks
 * sharply, for example when a keyboard opens.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class IMListView extends ListView {

    private Runnable scrollTask = new ScrollToBottomTask(this);

    public IMListView(Context context) {
        super(context);
    }

    public IMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IMListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setSelectionFromTop(int position, int y) {
        super.setSelectionFromTop(position, y);
    }

    public final void scrollToBottom() {
        // Removing before posting means several calls before the task runs still run it only once.
        removeCallbacks(scrollTask);
        post(scrollTask);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 高度缩小超过 150 像素时滚动到底部
        if (oldh > h && (oldh - h) > 150) {
            scrollToBottom();
        }
    }
}
