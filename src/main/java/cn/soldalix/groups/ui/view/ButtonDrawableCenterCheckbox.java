/*
 * A checkbox that keeps its own copy of the button drawable and draws it centred horizontally
 * within its bounds. setButtonDrawable stores the drawable and keeps its state, visibility and
 * callback in step with the view. onDraw places it by the view's vertical gravity, and
 * drawableStateChanged keeps it in step with checked and pressed states.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;

public class ButtonDrawableCenterCheckbox extends CheckBox {

    // Cache the drawable
    private Drawable buttonDrawable;

    private boolean ignorePadding = false;

    public ButtonDrawableCenterCheckbox(Context context) {
        super(context);
    }

    public ButtonDrawableCenterCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonDrawableCenterCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without this the cached drawable would keep its old checked or pressed look, since it is
        // not the base class's button.
        if (buttonDrawable != null) {
            int[] myDrawableState = getDrawableState();

            // Set the state of the Drawable
            buttonDrawable.setState(myDrawableState);

            invalidate();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Drawable buttonDrawable = this.buttonDrawable;

        if (buttonDrawable != null) {

            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int drawableWidth = buttonDrawable.getIntrinsicWidth();
            final int drawableHeight = buttonDrawable.getIntrinsicHeight();

            int drawableX = 0;

            if (!ignorePadding) {
                // Width 200, drawable 40 and compound paddings 20 and 20 give (200 - 40 + 20 - 20)
                // / 2 = 80.
                drawableX = (getWidth() - drawableWidth +
                        getCompoundPaddingLeft() - getCompoundPaddingRight()) / 2;
            } else {
                drawableX = (getWidth() - drawableWidth) / 2;
            }

            int drawableY = 0;

            // Bottom gravity places it above the bottom padding, centre splits the leftover space,
            // and anything else leaves it at the top (y 0). For example, height 100, drawable 40
            // and paddings 10 and 10 give (100 - 40 + 10 - 10) / 2 = 30 when centred.
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    if (!ignorePadding) {
                        drawableY = getHeight() - drawableHeight
                                - getCompoundPaddingBottom();
                    } else {
                        drawableY = getHeight() - drawableHeight;
                    }
                    break;
                case Gravity.CENTER_VERTICAL:
                    if (!ignorePadding) {
                        drawableY = (getHeight() - drawableHeight + getCompoundPaddingTop()
                                - getCompoundPaddingBottom()) / 2;
                    } else {
                        drawableY = (getHeight() - drawableHeight) / 2;
                    }
                    break;
            }

            // Bounds use the intrinsic size, so the drawable is never stretched to the view.
            buttonDrawable.setBounds(
                    drawableX,
                    drawableY,
                    drawableX + drawableWidth,
                    drawableY + drawableHeight
            );

            buttonDrawable.draw(canvas);
        }
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {

        // A null drawable keeps the previous one and only refreshes state.
        if (drawable != null) {

            if (buttonDrawable != null) {
                buttonDrawable.setCallback(null);
                unscheduleDrawable(buttonDrawable);
            }
            // The old drawable's callback is cleared first so it can no longer invalidate this
            // view; the new one is bound here so it can redraw and animate.
            drawable.setCallback(this);
            drawable.setState(getDrawableState());
            drawable.setVisible(getVisibility() == VISIBLE, false);
            buttonDrawable = drawable;
            buttonDrawable.setState(null);
            setMinHeight(buttonDrawable.getIntrinsicHeight());
        }
        refreshDrawableState();
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Accepting the cached drawable lets its invalidation and scheduled frames reach this
        // view, which the base check would not do.
        return super.verifyDrawable(drawable) || (drawable == buttonDrawable);
    }
}
