/*
 * Draws a position marker for a train: a white filled disc with a coloured ring, centred
 * horizontally at a vertical pixel offset set by the caller. setPositionAndColor stores the offset
 * and ring colour and requests a redraw only when either value changes. Nothing is drawn until a
 * position has been set.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;

public class TrainPositionCircleView extends View
{
	/**
	 * Integer.MIN_VALUE means no position yet, and onDraw then draws nothing.
	 */
	private int position = Integer.MIN_VALUE;
	private final Paint strokePaint;
	private final Paint fillPaint;
	private final int fillRadius, strokeRadius;

	public TrainPositionCircleView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public TrainPositionCircleView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		this.strokePaint = new Paint();
		this.strokePaint.setDither(true);
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		// The ring is stroked 2.2 dp wide; its radius and the disc's radius are both 4.2 dp.
		this.strokePaint.setStrokeWidth(ViewUtils.dpToPx(context, 2.2f));

		this.fillPaint = new Paint();
		this.fillPaint.setDither(true);
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.fillPaint.setColor(ContextCompat.getColor(context, R.color.colorAppWhite));
		this.fillRadius = ViewUtils.dpToPx(context, 4.2f);
		this.strokeRadius = ViewUtils.dpToPx(context, 4.2f);
	}

	public void setPositionAndColor(final int position, final int color)
	{
		// The ring colour is kept only inside strokePaint, so the current colour is read back from
		// it for the comparison.
		if (this.position != position || color != this.strokePaint.getColor())
		{
			this.position = position;
			this.strokePaint.setColor(color);
			invalidate();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		final int position = this.position;
		if (position != Integer.MIN_VALUE)
		{
			final float x = getWidth() / 2;
			// The stored position is used directly as the y coordinate in this view's pixels.
			final float y = position;
			// The disc is painted first and the ring second, so the ring sits on top of the disc's
			// edge.
			canvas.drawCircle(x, y, this.fillRadius, this.fillPaint);
			canvas.drawCircle(x, y, this.strokeRadius, this.strokePaint);
		}
	}
}
