/*
 * Image view that measures itself to keep a source aspect ratio within a maximum width and height.
 * setSourceSize fixes the ratio before an image is loaded; otherwise onMeasure takes the ratio
 * from the drawable's intrinsic size. The limits come from setMaxWidth and setMaxHeight, narrowed
 * by any AT_MOST size from the parent, and both limits start at 0.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ResizingImageView automatically adjusts the layout_height to maintain the aspect
 * ratio, given the source image's width and height.
 */
public class ResizingImageView extends ImageView {
	public ResizingImageView(Context context) {
		super(context);
	}

	public ResizingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The ratio is updated only for a pair in which both sides are positive. A zero or negative
	 * side leaves the old ratio in place, and onMeasure then uses the drawable's own size instead.
	 */
	public final void setSourceSize(int srcWidth, int srcHeight) {
		this.sourceWidth = srcWidth;
		this.sourceHeight = srcHeight;
		if (sourceWidth > 0 && sourceHeight > 0) {
			aspectRatio = (float) sourceWidth / sourceHeight;
		}
	}

	private int sourceWidth, sourceHeight;
	private int maxWidth, maxHeight;
	private float aspectRatio; // sourceWidth / sourceHeight

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable drawable = getDrawable();
		// Without a drawable, the size computed by ImageView.onMeasure is kept.
		if (drawable != null) {
			int maxWidth = this.maxWidth;
			int maxHeight = this.maxHeight;
			// In case we let ResizingImageView's parent set the max width and height,
			// compute the actual max width and height in onMeasure().
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
				maxWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), maxWidth);
			}
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				maxHeight = Math.min(MeasureSpec.getSize(heightMeasureSpec), maxHeight);
			}
			int widthUsed;
			float aspectRatio;
			int sourceWidth = this.sourceWidth, sourceHeight = this.sourceHeight;
			if (sourceWidth > 0 && sourceHeight > 0) {
				aspectRatio = this.aspectRatio;
			} else {
				sourceWidth = drawable.getIntrinsicWidth();
				sourceHeight = drawable.getIntrinsicHeight();
				aspectRatio = (float) sourceWidth / sourceHeight;
			}
			// Example: source 800x600 (ratio 1.333), maxWidth 400 and maxHeight 200. Width 800 is
			// capped to 400, height 400 / 1.333 = 300 is capped to 200, and the width is
			// recomputed as 266, which fits, giving 266x200.
			widthUsed = Math.max(sourceWidth, getSuggestedMinimumWidth());
			widthUsed = Math.min(widthUsed, maxWidth);
			int heightUsed = (int) (widthUsed / aspectRatio);
			heightUsed = Math.max(heightUsed, getSuggestedMinimumHeight());
			heightUsed = Math.min(heightUsed, maxHeight);
			int widthUsed2 = (int) (heightUsed * aspectRatio);
			if (widthUsed2 > maxWidth) {
				widthUsed2 = maxWidth;
				heightUsed = (int) (widthUsed2 / aspectRatio);
			}
			widthUsed = widthUsed2;
			setMeasuredDimension(widthUsed, heightUsed);
		}
	}

	@Override
	public void setMaxHeight(int maxHeight) {
		super.setMaxHeight(maxHeight);
		this.maxHeight = maxHeight;
	}

	@Override
	public void setMaxWidth(int maxWidth) {
		super.setMaxWidth(maxWidth);
		this.maxWidth = maxWidth;
	}
}
