/*
 * A TableLayout that clips each child tagged as an intermediate stop to the area below its second
 * child. Intermediate stop rows slide vertically while they are inserted or removed, and this
 * clipping keeps them from painting over the rows above while they are shifted upward.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import com.ralnobex.zilina.R;

public class TrainStopsTableLayout extends TableLayout
{
	public TrainStopsTableLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected void dispatchDraw(final Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}

	@Override
	protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime)
	{
		if (child.getTag(R.id.fj_detail_trip_intermediate_stop) != null)
		{
			// intermediate stops are only drawn below the second row, so they stay hidden while sliding in or out
			canvas.save();
			// The clip runs from the bottom of the child at index 1 to this layout's bottom, so
			// the layout needs at least two children when a tagged row is drawn.
			canvas.clipRect(0, this.getChildAt(1).getBottom(), child.getWidth(), this.getBottom());
			final boolean rv = super.drawChild(canvas, child, drawingTime);
			canvas.restore();
			return rv;
		}

		return super.drawChild(canvas, child, drawingTime);
	}
}
