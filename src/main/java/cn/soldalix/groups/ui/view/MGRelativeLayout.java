package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the screens that draw their own status bar view (see ViewUtil.applyStatusBarHeight).
 * Once that view's height is set, the status bar inset is no longer applied as top padding, so
 * the status bar is not covered twice; the other insets (e.g. the keyboard's) still are.
 */
public class MGRelativeLayout extends RelativeLayout {

    private int statusBarHeight;

    public MGRelativeLayout(Context context) {
        super(context);
    }

    public MGRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MGRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The height of the status bar view this layout holds at its top.
     */
    public final void setStatusBarHeight(int height) {
        if (statusBarHeight != height) {
            statusBarHeight = height;
            requestFitSystemWindows();
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (statusBarHeight > 0 && insets.top > 0) {
            Rect rest = new Rect(insets);
            rest.top = 0;
            return super.fitSystemWindows(rest);
        }
        return super.fitSystemWindows(insets);
    }
}
