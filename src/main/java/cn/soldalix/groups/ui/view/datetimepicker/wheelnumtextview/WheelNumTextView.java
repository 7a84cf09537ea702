package cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * A vertical wheel of texts from a WheelAdapter. The current item sits in the middle between two
 * lines, drawn in the value colour; the items above and below fade out. Dragging turns the wheel,
 * a fling keeps it turning, a tap moves the tapped item to the middle, and it always comes to rest
 * on an item. Each change of the current item is reported to the OnWheelChangedListener.
 */
public class WheelNumTextView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int DEFAULT_TEXT_SIZE_SP = 18;
    private static final int SETTLE_DURATION = 200;

    private WheelAdapter adapter;
    private int currentItem;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private int itemTextSize;
    private int itemTextColor = 0xFF9E9E9E;
    private int valueTextColor = 0xFF212121;
    private int itemHeight;

    private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * How far, in pixels, the items are moved down from the place where the current item is
     * centred. Stays within half an item height except at the two ends.
     */
    private float scrollOffset;
    private final Scroller scroller;
    private int lastScrollerY;
    /**
     * True while the scroller brings the wheel to rest rather than running a fling.
     */
    private boolean settling;

    private VelocityTracker velocityTracker;
    private float downY;
    private float lastTouchY;
    private boolean dragging;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private OnWheelChangedListener listener;

    public WheelNumTextView(Context context) {
        this(context, null);
    }

    public WheelNumTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelNumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        itemPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        itemTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        applyDefaults();
    }

    public final void setOnWheelChangedListener(OnWheelChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the current item where it can; it is moved to the last item when the new adapter has
     * fewer.
     */
    public final void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        scrollOffset = 0;
        selectItem(currentItem);
        requestLayout();
        invalidate();
    }

    public final int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves straight to the item, clamped to the adapter's range.
     */
    public final void setCurrentItem(int index) {
        scroller.forceFinished(true);
        scrollOffset = 0;
        selectItem(index);
        invalidate();
    }

    /**
     * Five items in view, text and line paints set from the current size and colours.
     */
    public final void applyDefaults() {
        visibleItems = DEFAULT_VISIBLE_ITEMS;
        updateMetrics();
        updateColors();
    }

    /**
     * Size in pixels.
     */
    public final void setItemTextSize(int size) {
        itemTextSize = size;
        updateMetrics();
    }

    public final void setItemTextColor(int color) {
        itemTextColor = color;
        updateColors();
    }

    public final void setValueTextColor(int color) {
        valueTextColor = color;
        updateColors();
    }

    private void updateMetrics() {
        itemPaint.setTextSize(itemTextSize);
        valuePaint.setTextSize(itemTextSize);
        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        // A paint that reports no font metrics falls back to the text size.
        float textHeight = Math.max(fm.descent - fm.ascent, itemTextSize);
        itemHeight = Math.max(1, (int) Math.ceil(textHeight * 1.8f));
        requestLayout();
        invalidate();
    }

    private void updateColors() {
        itemPaint.setColor(itemTextColor);
        valuePaint.setColor(valueTextColor);
        linePaint.setColor(itemTextColor);
        invalidate();
    }

    private int getItemCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private void selectItem(int index) {
        int count = getItemCount();
        if (count == 0) {
            index = 0;
        } else if (index < 0) {
            index = 0;
        } else if (index >= count) {
            index = count - 1;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            if (listener != null) {
                listener.onWheelChanged(this, old);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int length = adapter == null ? 0 : adapter.getLength();
        float textWidth = Math.max(length, 2) * valuePaint.measureText("0");
        if (adapter != null && getItemCount() > 0) {
            String text = adapter.getItem(currentItem);
            if (text != null) {
                textWidth = Math.max(textWidth, valuePaint.measureText(text));
            }
        }
        int wantWidth = (int) Math.ceil(textWidth) + itemHeight / 2 + getPaddingLeft() + getPaddingRight();
        int wantHeight = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(wantWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        float centerX = left + (right - left) / 2f;
        float centerY = getCenterY();

        float lineTop = centerY - itemHeight / 2f;
        float lineBottom = centerY + itemHeight / 2f;
        canvas.drawLine(left, lineTop, right, lineTop, linePaint);
        canvas.drawLine(left, lineBottom, right, lineBottom, linePaint);

        int count = getItemCount();
        if (count == 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        float textShift = -(fm.ascent + fm.descent) / 2f;
        int half = visibleItems / 2 + 1;
        float fadeDistance = (half + 0.5f) * itemHeight;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            String text = adapter.getItem(i);
            if (text == null) {
                continue;
            }
            float y = centerY + (i - currentItem) * itemHeight + scrollOffset;
            float distance = Math.abs(y - centerY);
            boolean isValue = distance < itemHeight / 2f;
            Paint paint = isValue ? valuePaint : itemPaint;
            int color = isValue ? valueTextColor : itemTextColor;
            float fade = Math.max(0.15f, 1f - distance / fadeDistance);
            paint.setColor(color);
            paint.setAlpha((int) (Color.alpha(color) * fade));
            canvas.drawText(text, centerX, y + textShift, paint);
        }
        canvas.restore();
        itemPaint.setColor(itemTextColor);
        valuePaint.setColor(valueTextColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemCount() == 0) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                scroller.forceFinished(true);
                downY = event.getY();
                lastTouchY = downY;
                dragging = false;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollBy(y - lastTouchY);
                }
                lastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                if (dragging) {
                    if (Math.abs(velocity) > minFlingVelocity) {
                        fling((int) velocity);
                    } else {
                        settle();
                    }
                } else {
                    int rows = Math.round((event.getY() - getCenterY()) / itemHeight);
                    if (rows != 0) {
                        scrollToItem(currentItem + rows);
                    } else {
                        settle();
                    }
                    performClick();
                }
                recycleTracker();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                settle();
                recycleTracker();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Moves the items by dy pixels (down for a positive dy), passing the current item on as the
     * items cross the middle, and stops at the first and the last item.
     */
    private void scrollBy(float dy) {
        int count = getItemCount();
        scrollOffset += dy;
        while (scrollOffset > itemHeight / 2f && currentItem > 0) {
            scrollOffset -= itemHeight;
            selectItem(currentItem - 1);
        }
        while (scrollOffset < -itemHeight / 2f && currentItem < count - 1) {
            scrollOffset += itemHeight;
            selectItem(currentItem + 1);
        }
        boolean atEnd = false;
        if (currentItem == 0 && scrollOffset > 0) {
            scrollOffset = 0;
            atEnd = true;
        }
        if (currentItem >= count - 1 && scrollOffset < 0) {
            scrollOffset = 0;
            atEnd = true;
        }
        if (atEnd && !settling) {
            scroller.forceFinished(true);
        }
        invalidate();
    }

    private void fling(int velocity) {
        settling = false;
        lastScrollerY = 0;
        int range = getItemCount() * itemHeight;
        scroller.fling(0, 0, 0, velocity, 0, 0, -range, range);
        invalidate();
    }

    private void settle() {
        if (Math.round(scrollOffset) == 0) {
            scrollOffset = 0;
            invalidate();
            return;
        }
        settling = true;
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, Math.round(-scrollOffset), SETTLE_DURATION);
        invalidate();
    }

    private void scrollToItem(int index) {
        int count = getItemCount();
        index = Math.max(0, Math.min(index, count - 1));
        int distance = Math.round((currentItem - index) * itemHeight - scrollOffset);
        if (distance == 0) {
            settle();
            return;
        }
        settling = true;
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, distance, SETTLE_DURATION + 50 * Math.abs(currentItem - index));
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int y = scroller.getCurrY();
        int dy = y - lastScrollerY;
        lastScrollerY = y;
        if (dy != 0) {
            scrollBy(dy);
        }
        if (scroller.isFinished()) {
            if (settling) {
                settling = false;
                scrollOffset = 0;
                invalidate();
            } else {
                settle();
            }
        } else {
            postInvalidateOnAnimation();
        }
    }
}
