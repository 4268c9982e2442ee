/*
 * Draws one vertical segment of a train's route track: an optional line from the centre up to the
 * top edge, an optional line from the centre down to the bottom edge, and a filled dot at the
 * centre. PathSegmentState is an immutable value that holds the two line styles and three colours.
 * onDraw reads only the current state, so a caller changes the drawing just by passing a new state
 * to setState. One Path and one stroke Paint are reused for both lines, so each line resets and
 * recolours them before it is drawn.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ralnobex.utils.ViewUtils;

public class TrainPathSegmentView extends View
{
	/**
	 * Immutable description of one segment, compared by value so that setState can tell when a
	 * redraw is needed.
	 */
	public static class PathSegmentState
	{
		// line styles: 0 = no line, 1 = thin line, anything else = thick line
		public final int topLineStyle;
		public final int bottomLineStyle;
		public final int topLineColor, centerColor, bottomLineColor;
		public PathSegmentState(final int topLineStyle, final int bottomLineStyle, final int topLineColor, final int centerColor, final int bottomLineColor)
		{
			super();
			this.topLineStyle = topLineStyle;
			this.bottomLineStyle = bottomLineStyle;
			this.topLineColor = topLineColor;
			this.centerColor = centerColor;
			this.bottomLineColor = bottomLineColor;
		}

		/**
		 * Two states are equal only when all five style and colour fields match.
		 */
		@Override
		public boolean equals(final Object o)
		{
			if (this == o)
				return true;

			if (! (o instanceof PathSegmentState))
				return false;

			final PathSegmentState other = (PathSegmentState) o;
			return other != null
					&& this.topLineStyle == other.topLineStyle
					&& this.bottomLineStyle == other.bottomLineStyle
					&& this.topLineColor == other.topLineColor
					&& this.centerColor == other.centerColor
					&& this.bottomLineColor == other.bottomLineColor;
		}

		@Override
		public int hashCode()
		{
			// Combines the same five fields that equals compares, using seed 17 and multiplier 29,
			// so equal states always hash equally.
			int hash = 17 * 29 + topLineStyle;
			hash = hash * 29 + bottomLineStyle;
			hash = hash * 29 + topLineColor;
			hash = hash * 29 + centerColor;
			hash = hash * 29 + bottomLineColor;
			return hash;
		}
	}

	private final Paint strokePaint = new Paint();
	private final Paint fillPaint;
	private final Path path;

	/**
	 * Radius in pixels of the centre dot, converted once from 3.5 dp.
	 */
	private final int circleRadius;
	private PathSegmentState state;

	public TrainPathSegmentView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public TrainPathSegmentView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		this.strokePaint.setDither(true);
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setStyle(Paint.Style.STROKE);

		this.fillPaint = new Paint();
		this.fillPaint.setDither(true);
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setStyle(Paint.Style.FILL);

		this.path = new Path();
		this.circleRadius = ViewUtils.dpToPx(context, 3.5f);
		// Until setState is called, the view draws thick red lines in both directions with a red
		// dot.
		this.state = new PathSegmentState(2, 2, Color.RED, Color.RED, Color.RED);
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);

		final int width = getWidth();
		final int height = getHeight();
		// Both lines start from this centre point, so the top line spans half the height upward
		// and the bottom line spans half the height downward.
		final float cx = width / 2f;
		final float cy = height / 2f;

		final PathSegmentState state = this.state;
		if (state.topLineStyle != 0)
		{
			this.strokePaint.setColor(state.topLineColor);
			// Style 1 gives a 1 dp stroke; any other non-zero style gives 2 dp.
			this.strokePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), state.topLineStyle == 1 ? 1 : 2));

			// rewind clears the segment added for the previous line, so a line is never drawn
			// twice with the wrong colour or width.
			this.path.rewind();
			this.path.moveTo(cx, cy);
			this.path.lineTo(cx, 0);
			canvas.drawPath(this.path, this.strokePaint);
		}

		if (state.bottomLineStyle != 0)
		{
			this.strokePaint.setColor(state.bottomLineColor);
			this.strokePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), state.bottomLineStyle == 1 ? 1 : 2));

			this.path.rewind();
			this.path.moveTo(cx, cy);
			this.path.lineTo(cx, height);
			canvas.drawPath(this.path, this.strokePaint);
		}

		// The dot is drawn after both lines so it covers the point where they meet.
		this.fillPaint.setColor(state.centerColor);
		canvas.drawCircle(cx, cy, this.circleRadius, this.fillPaint);
	}

	public void setState(final PathSegmentState state)
	{
		// Only a state that differs by value replaces the current one and schedules a redraw; an
		// equal state leaves the view untouched.
		if (!this.state.equals(state))
		{
			this.state = state;
			invalidate();
		}
	}
}
