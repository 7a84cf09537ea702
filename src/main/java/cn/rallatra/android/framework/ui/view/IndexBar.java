/*
 * Measures and draws count dots in a centred row, each in a cell twice the dot size wide, with the
 * dot at currentIndex drawn in the darker color. setCount also requests layout, because the
 * measured width grows with count.
 */
package cn.rallatra.android.framework.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a pager, one a page; the dot of the current page is drawn darker.
 */
public class IndexBar extends View
{
	/**
	 * Told which index letter a finger is on, and when it lifts.
	 */
	public interface OnSectionTouchListener
	{
		void onSectionTouched(char section);

		void onTouchUp();
	}

	public interface OnVisibilityChangedListener
	{
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int count;
	/**
	 * Not checked against count; a value outside 0 to count-1 leaves every dot in the light color.
	 */
	private int currentIndex;

	public IndexBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCount(int count)
	{
		this.count = count;
		// Moves the highlight back to the first dot when the old index no longer exists, for
		// example index 4 after setCount(3).
		if (currentIndex >= count)
		{
			currentIndex = 0;
		}
		requestLayout();
		invalidate();
	}

	public int getCount()
	{
		return count;
	}

	public int getIndexCount()
	{
		return count;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
		invalidate();
	}

	public void setSelectedIndex(int index)
	{
		setCurrentIndex(index);
	}

	public void setCurrentPage(int page)
	{
		setCurrentIndex(page);
	}

	private float getDotSize()
	{
		return 6 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float dot = getDotSize();
		// Example: 5 dots at density 2 give a dot size of 12 px, a wanted width of 5 * 12 * 2 =
		// 120 and a height of 24; resolveSize then fits these to the parent's limits.
		int width = (int) (count * dot * 2);
		int height = (int) (dot * 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float dot = getDotSize();
		// This is the x of the first dot's centre: half the spare width plus half a cell. With
		// width 200 and the numbers above, (200 - 120) / 2 + 12 = 52, so the dots sit at 52, 76,
		// 100, 124 and 148.
		float left = (getWidth() - count * dot * 2) / 2 + dot;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++)
		{
			paint.setColor(i == currentIndex ? 0xFF555555 : 0xFFCCCCCC);
			// A radius of dot / 2 makes each dot as wide as the dot size, which is half of its
			// cell.
			canvas.drawCircle(left + i * dot * 2, y, dot / 2, paint);
		}
	}
}
