/*
 * Clamps a LinearLayout's measured height to 70% of the screen height, which is computed once when
 * the layout is inflated.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * 设置对话框视图最大高度是屏幕高度的70%, 防止对话框过大
 */
public class MGDialogLayout extends LinearLayout {

    /**
     * Set only in onFinishInflate; when the layout is not inflated from XML it stays 0, and any
     * positive measured height is then clamped to 0.
     */
    private int maxHeight;

    public MGDialogLayout(Context context) {
        super(context);
    }

    public MGDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGDialogLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MGDialogLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Integer arithmetic: a 1920-pixel-high screen gives 1344.
        maxHeight = metrics.heightPixels * 7 / 10;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures normally first and then shortens only this layout's height; the children keep
        // the sizes measured under the original spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        if (height > maxHeight) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, maxHeight);
        }
    }
}
