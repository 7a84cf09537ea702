/*
 * Detects the soft keyboard showing and hiding from three signals: the bottom system-window inset
 * in fitSystemWindows, jumps of the bottom edge in onLayout, and, after enableMeasure, drops of
 * the height in onMeasure. Each signal reports a show to the PanelStateListener through
 * onKeyboardHeight, storing the height with KeyboardHeightHelper, and a hide through onKeyEvent;
 * the shared keyboardShown flag keeps the signals from reporting the same change twice. A change
 * counts only when it reaches minKeyboardHeight.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import cn.rallatra.android.framework.util.KeyboardUtils;

public class DetectKeyboardRelativeLayout extends MGRelativeLayout {
    public DetectKeyboardRelativeLayout(Context context) {
        super(context);
    }

    public DetectKeyboardRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectKeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DetectKeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Set by whichever signal sees the keyboard first; cleared when the listener's onKeyEvent
     * returns false or by resetKeyboardShown.
     */
    private boolean keyboardShown;
    private PanelStateListener keyboardListener;

    private int keyboardHeight;
    /**
     * First bottom inset seen; inset-based heights add it to the change in inset.
     */
    private int initialBottom = -1;
    private int prevBottom;
    private int lastBottom;
    private int minKeyboardHeight;
    /**
     * Gap between bottom edges measured once on the first eligible layout and added to inset-based
     * heights afterwards; -1 means not measured yet.
     */
    private int layoutOffset = -1;
    private boolean adjustOnLayout = false;
    private boolean measureEnabled;
    private int maxHeight;

    /**
     * Needed before detection works: it turns on fitsSystemWindows on API 14 and up so
     * fitSystemWindows is called, and sets the 120 dp threshold, which is 0 until then.
     */
    public final void setKeyboardListener(PanelStateListener panelStateListener) {
        keyboardListener = panelStateListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setFitsSystemWindows(true);
        }
        minKeyboardHeight = KeyboardUtils.dpToPx(getContext(), 120f);
    }

    public final void resetKeyboardShown() {
        keyboardShown = false;
    }

    public final void enableMeasure() {
        measureEnabled = true;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (initialBottom == -1) {
            initialBottom = insets.bottom;
        }
        // Example: initialBottom 96, prevBottom 96 and a new inset of 900 give 900 - 96 + 96 =
        // 900, plus layoutOffset once known. A show is reported only if the listener's canSwipe
        // allows it.
        if (insets.bottom - prevBottom >= minKeyboardHeight) {
            if (!keyboardShown) {
                PanelStateListener l = keyboardListener;
                if (l != null && l.canSwipe()) {
                    keyboardShown = true;
                    keyboardHeight = insets.bottom - prevBottom + initialBottom;
                    keyboardHeight += (layoutOffset != -1 ? layoutOffset : 0);
                    l.onKeyboardHeight(keyboardHeight);
                    KeyboardHeightHelper.saveKeyboardHeight(keyboardHeight);
                }
            }
        } else if (prevBottom - insets.bottom >= minKeyboardHeight) {
            // A drop of at least the threshold is a hide; onKeyEvent gets the shrink plus
            // initialBottom and offset, and a false return clears keyboardShown.
            if (keyboardShown) {
                PanelStateListener l = keyboardListener;
                if (l != null) {
                    int t = prevBottom - insets.bottom + initialBottom;
                    if (!l.onKeyEvent(t + (layoutOffset != -1 ? layoutOffset : 0))) {
                        keyboardShown = false;
                    }
                }
            }
        }
        // Updated on every call, since both branches compare against the previous inset rather
        // than the first.
        prevBottom = insets.bottom;
        return super.fitSystemWindows(insets);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // A rise of the bottom edge by more than the threshold is a show: lastBottom 1800 and
            // b 1000 give a height of 800. Unlike the inset path, this comparison is strict.
            if (lastBottom - b > minKeyboardHeight) {
                if (!keyboardShown) {
                    PanelStateListener listener = keyboardListener;
                    if (listener != null && listener.canSwipe()) {
                        keyboardShown = true;
                        keyboardHeight = lastBottom - b;
                        listener.onKeyboardHeight(keyboardHeight);
                        KeyboardHeightHelper.saveKeyboardHeight(keyboardHeight);
                    }
                }
            } else if (b - lastBottom > minKeyboardHeight) {
                if (keyboardShown) {
                    PanelStateListener listener = keyboardListener;
                    if (listener != null) {
                        if (!listener.onKeyEvent(b - lastBottom)) {
                            keyboardShown = false;
                        }
                    }
                }
            }
            // Computed only once an inset-based bottom and an earlier layout both exist; an offset
            // whose size equals the keyboard height is taken as the keyboard's own move and stored
            // as 0.
            if (layoutOffset == -1) {
                if (prevBottom > 0 && lastBottom > 0) {
                    layoutOffset = lastBottom - b;
                    if (Math.abs(layoutOffset) == keyboardHeight) {
                        layoutOffset = 0;
                    } else {
                        if (adjustOnLayout) {
                            if (keyboardShown) {
                                PanelStateListener listener = keyboardListener;
                                if (listener != null) {
                                    keyboardHeight += layoutOffset;
                                    listener.onKeyboardHeight(keyboardHeight);
                                    KeyboardHeightHelper.saveKeyboardHeight(keyboardHeight);
                                }
                            }
                        }
                    }
                }
            }
        }
        super.onLayout(changed, l, t, r, b);
        // Recorded after the parent lays out, so the next call compares against this bottom.
        lastBottom = b;
        PanelStateListener l2 = keyboardListener;
        if (l2 != null) {
            l2.onLayoutChanged(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureEnabled) {
            // The largest height seen counts as the keyboard-free height. Example: maxHeight 1800
            // and a spec of 1000 give a keyboard height of 800; a spec back at maxHeight reports
            // the hide with the stored keyboardHeight.
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (height > maxHeight) {
                maxHeight = height;
            }
            if (height > 0 && height < maxHeight && (maxHeight - height) >= minKeyboardHeight) {
                if (!keyboardShown) {
                    PanelStateListener l = keyboardListener;
                    if (l != null) {
                        keyboardShown = true;
                        keyboardHeight = maxHeight - height;
                        l.onKeyboardHeight(keyboardHeight);
                        KeyboardHeightHelper.saveKeyboardHeight(keyboardHeight);
                    }
                }
            } else if (height > 0 && height == maxHeight) {
                if (keyboardShown) {
                    PanelStateListener l = keyboardListener;
                    if (l != null) {
                        if (!l.onKeyEvent(keyboardHeight)) {
                            keyboardShown = false;
                        }
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // maxHeight is also raised from the height the parent measured.
        if (measureEnabled) {
            int height = getMeasuredHeight();
            if (height > maxHeight) {
                maxHeight = height;
            }
        }
    }
}
