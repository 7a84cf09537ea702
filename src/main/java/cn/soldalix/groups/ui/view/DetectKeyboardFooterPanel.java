/*
 * Hosts footer panels, plain views or ViewStubs, shown in place of the soft keyboard, and reacts
 * to keyboard events passed in through PanelStateListener. When the keyboard appears,
 * onKeyboardHeight hides every panel and drops the placeholder background; when it leaves,
 * onKeyEvent sizes all children to the keyboard's height and, if a panel is waiting, adds a
 * placeholder. scheduleChild shows a panel at once when no keyboard is up, and otherwise records
 * its index and posts a delayed message so handleMessage shows it later. Listeners hear about
 * inflations, shows and hides.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jalrovo.gz.yuyan.R;

public class DetectKeyboardFooterPanel extends FrameLayout implements Handler.Callback, PanelStateListener {
    /**
     * Set by onKeyboardHeight and cleared by onKeyEvent; decides whether scheduleChild shows a
     * panel now or defers it.
     */
    private boolean keyboardShowing;
    /**
     * Holds the index of the child waiting to be shown by handleMessage, or -1 when none is
     * pending.
     */
    private int pendingHeight = -1;
    /**
     * Placeholder filled with bg_content, added while a panel is pending so the footer keeps the
     * keyboard's space until the panel appears.
     */
    private ImageView backgroundView;

    private DetectKeyboardRelativeLayout keyboardLayout;

    private ChildShowListener showListener;
    private ChildInflateListener inflateListener;
    private PanelHideListener hideListener;

    private Handler handler;

    public DetectKeyboardFooterPanel(Context context) {
        super(context);
        initHandler();
    }

    public DetectKeyboardFooterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    public DetectKeyboardFooterPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHandler();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DetectKeyboardFooterPanel(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initHandler();
    }

    private void initHandler() {
        handler = new Handler(this);
    }

    /**
     * A ViewStub is inflated on first show and replaced at the same index, so later calls find the
     * real view; the inflate listener receives the stub's id, not the index. With a single input
     * method, a fixed positive height below the saved keyboard height is raised to it: 200 with a
     * keyboard of 300 becomes 300, while negative values such as MATCH_PARENT are left alone. A
     * failed inflation removes the background and returns false without notifying the show
     * listener.
     */
    private boolean showChildAt(int index) {
        boolean res;
        View child = getChildAt(index);
        if (child instanceof ViewStub) {
            int id = child.getId();
            child = ((ViewStub) child).inflate();
            res = child != null;
            if (res) {
                if (inflateListener != null) {
                    inflateListener.onChildInflated(child, id);
                }
                if (KeyboardHeightHelper.hasSingleInputMethod(getContext())) {
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    int keyboardHeight = KeyboardHeightHelper.getKeyboardHeight();
                    if (lp.height > 0 && lp.height < keyboardHeight) {
                        lp.height = keyboardHeight;
                    }
                }
            } else {
                removeBackground();
                return false;
            }
        } else {
            res = true;
        }

        if (showListener != null) {
            showListener.onChildShown(child, index);
        }
        child.setVisibility(VISIBLE);
        removeBackground();
        return res;
    }

    private void setChildHeight(int height) {
        // Returns early when the first child already has the height, relying on this loop to keep
        // every child at the same height; reading child 0 needs at least one child.
        if (((LayoutParams) getChildAt(0).getLayoutParams()).height == height) {
            return;
        }
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.height = height;
            child.setLayoutParams(lp);
        }
    }

    public final int getPendingHeight() {
        return pendingHeight;
    }

    /**
     * True while one of the panels (not the placeholder background) is shown.
     */
    public final boolean isPanelShown() {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child != backgroundView && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onKeyboardHeight(int height) {
        keyboardShowing = true;
        hideAllChildren();
        if (backgroundView != null) {
            if (backgroundView.getParent() != null) {
                removeViewInLayout(backgroundView);
            }
        }
    }

    public final void setHideListener(PanelHideListener l) {
        hideListener = l;
    }

    public final void setInflateListener(ChildInflateListener l) {
        inflateListener = l;
    }

    public final void setShowListener(ChildShowListener l) {
        showListener = l;
    }

    public final void setKeyboardLayout(DetectKeyboardRelativeLayout l) {
        keyboardLayout = l;
    }

    @Override
    public final void onLayoutChanged(boolean changed, int l, int t, int r, int b) {

    }

    /**
     * Cancels a deferred show and forgets its index before hiding, so a delayed message cannot
     * bring a panel back; returns whether any visible child, placeholder included, was hidden.
     */
    public final boolean hideAllChildren() {
        boolean hidden = false;
        handler.removeMessages(0);
        pendingHeight = -1;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.setVisibility(View.GONE);
                if (hideListener != null) {
                    hideListener.onHide(i);
                }
                hidden = true;
            }
        }
        return hidden;
    }

    @Override
    public final boolean onKeyEvent(int height) {
        keyboardShowing = false;
        if (pendingHeight >= 0) {
            for (int i = 0, count = getChildCount(); i < count; i++) {
                if (getChildAt(i).getVisibility() == View.VISIBLE) {
                    return false;
                }
            }
            if (pendingHeight >= 0) {
                if (backgroundView == null) {
                    backgroundView = new ImageView(getContext());
                    backgroundView.setBackgroundResource(R.drawable.bg_content);
                }
                if (backgroundView.getParent() != null) {
                    removeViewInLayout(backgroundView);
                }
                // Detached first if attached, so the placeholder is present once and as the last
                // child.
                addViewInLayout(backgroundView, getChildCount(),
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
                setChildHeight(height);
            }
        } else {
            setChildHeight(height);
        }
        return false;
    }

    public final void scheduleChild(int index) {
        // Example: with the keyboard up, scheduleChild(1) posts message 0 for 300 ms later;
        // onKeyEvent reserves the space meanwhile, and handleMessage shows child 1 unless
        // hideAllChildren or hideOtherChildren removes the message first.
        if (!keyboardShowing) {
            showChildAt(index);
        } else {
            handler.sendEmptyMessageDelayed(0, 300L);
            pendingHeight = index;
        }
    }

    @Override
    public final boolean canSwipe() {
        return true;
    }

    public final void removeBackground() {
        if (backgroundView != null && backgroundView.getParent() != null) {
            removeView(backgroundView);
        }
    }

    /**
     * Cancels any deferred show, then hides each visible child other than index and reports it to
     * the hide listener; the child at index is not made visible here.
     */
    public final void hideOtherChildren(int index) {
        handler.removeMessages(0);
        for (int i = 0, count = getChildCount(); i < count; i++) {
            if (i == index) {
                continue;
            }
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.setVisibility(View.GONE);
                if (hideListener != null) {
                    hideListener.onHide(i);
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Only message 0 is handled, and it does nothing once the pending index is back at
                // -1.
                if (pendingHeight >= 0) {
                    showChildAt(pendingHeight);
                    return true;
                }
        }
        return false;
    }

    public interface PanelHideListener {
        void onHide(int index);
    }

    public interface ChildInflateListener {
        void onChildInflated(View child, int index);
    }

    public interface ChildShowListener {
        void onChildShown(View childAt, int index);
    }
}
