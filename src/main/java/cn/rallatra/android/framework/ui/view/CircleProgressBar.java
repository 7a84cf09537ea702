/*
 * Draws a full ring and then an arc over it whose sweep follows the stored progress; setProgress
 * clamps the value and asks for a redraw.
 */
package cn.rallatra.android.framework.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress from 0 to 100 drawn as an arc on a grey ring.
 */
public class CircleProgressBar extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public CircleProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setProgress(int progress)
	{
		// Out-of-range values are clamped, so setProgress(150) stores 100 and setProgress(-5)
		// stores 0.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float stroke = 4 * getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		// Inset by the stroke width on every side so the line, which is centred on the oval's
		// edge, stays inside the view.
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(0xFFDDDDDD);
		canvas.drawOval(oval, paint);
		paint.setColor(0xFF2E7D32);
		// Starts at -90 degrees (the top) and sweeps clockwise; progress 25 gives 360f * 25 / 100
		// = 90 degrees.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
	}
}
