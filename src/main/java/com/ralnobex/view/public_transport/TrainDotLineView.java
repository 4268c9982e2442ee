/*
 * Draws a vertical column of evenly spaced filled dots down the horizontal middle of its padded
 * area. The drawn height is the view height plus a bottom overdraw set by the owner, so the column
 * can continue below the view when the parent does not clip. The dot count and the starting point
 * are chosen so the column is centred.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;

public class TrainDotLineView extends View {
	/**
	 * In pixels; added to the height used for drawing.
	 */
	private int bottomOverdraw = 0;
	private final Paint paint = new Paint();
	private final int dotRadius;
	private final int dotSpacing;

	public TrainDotLineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TrainDotLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(context.getResources().getColor(R.color.dot_line));
		dotRadius = ViewUtils.dpToPx(context, 1.2f);
		dotSpacing = ViewUtils.dpToPx(context, 3.0f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight() + bottomOverdraw;
		float x = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2;
		// One period is one dot diameter plus one gap.
		int dotPeriod = 2 * dotRadius + dotSpacing;
		// Example with radius 2 px, spacing 5 px, no padding and a height of 100: the period is 9,
		// and (100 + 5) / 9 gives 11 dots, because the last dot needs no trailing gap.
		int dots = ((int) height - getPaddingTop() - getPaddingBottom() + dotSpacing) / dotPeriod;
		// Centers the block of dots vertically. In the example, 11 × 9 - 5 = 94, so y starts at
		// (100 - 94) / 2 + 2 = 5.
		float y = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - dots * dotPeriod + dotSpacing) / 2 + dotRadius;
		for (int i = 0; i < dots; i++) {
			canvas.drawCircle(x, y + i * dotPeriod, dotRadius, paint);
		}
	}

	public void setBottomOverdraw(int bottomOverdraw) {
		// Redraws only when the value actually changes.
		if (this.bottomOverdraw != bottomOverdraw) {
			this.bottomOverdraw = bottomOverdraw;
			invalidate();
		}
	}
}
