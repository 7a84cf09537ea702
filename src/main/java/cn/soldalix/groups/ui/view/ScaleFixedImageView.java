/*
 * Image view whose height is its measured width times the factor set with setScale. An exact
 * positive height from the parent overrides the scale; otherwise the scaled height is capped by
 * the value from setMaxHeight and by any AT_MOST limit.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleFixedImageView extends ImageView {

	private float scale;
	private int maxHeight;

	public ScaleFixedImageView(Context context) {
		super(context);
	}

	public ScaleFixedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleFixedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ScaleFixedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public final void setScale(float scale) {
		this.scale = scale;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// A zero width or an unset scale falls back to ImageView's normal measuring.
		if (width > 0 && scale > 0) {
			int expectedHeight = (int) (width * scale);
			int modified = MeasureSpec.EXACTLY;
			// An EXACTLY spec of 0 is not honoured; the scaled height is used instead.
			if (MeasureSpec.getMode(heightMeasureSpec) == modified) {
				int actualHeight = MeasureSpec.getSize(heightMeasureSpec);
				if (actualHeight > 0) {
					setMeasuredDimension(width, actualHeight);
					return;
				}
			}
			int maxHeight = this.maxHeight;
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			if ((mode == MeasureSpec.AT_MOST)) {
				maxHeight = Math.min(MeasureSpec.getSize(heightMeasureSpec), maxHeight);
			}
			// The height is capped by maxHeight, which is 0 until setMaxHeight is called, and by an AT_MOST parent size.
			// Example: width 640 and scale 0.5 give 320 before the cap.
			expectedHeight = Math.min(expectedHeight, maxHeight);
			setMeasuredDimension(width, expectedHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setMaxHeight(int maxHeight) {
		// Only stores the cap for onMeasure; ImageView's own maximum height is left untouched.
		this.maxHeight = maxHeight;
	}
}
