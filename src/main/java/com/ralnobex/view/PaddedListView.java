/*
 * Keeps the list's content inside a band of a set pixel width by adding extra left and/or right
 * padding, chosen by an alignment mode. The caller's own left and right padding are saved as a
 * base, so the extra padding is always recomputed from that base and never added on top of itself.
 * Size changes, width or alignment setters, and setPadding all feed computeAlignedPadding, then
 * applyPadding. applyPadding changes the padding only when it differs, posts a relayout and tells
 * an optional listener.
 */
package com.ralnobex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.ralnobex.olomouc.R;
import com.ralnobex.public_transport.lib.base.Exceptions;
import com.ralnobex.public_transport.lib.view.CustomListView;

public class PaddedListView extends CustomListView {

	private int paddedWidth;
	private int paddedAlign;
	/**
	 * Integer.MIN_VALUE means the base padding has not been captured yet; refreshPadding then
	 * reads the current padding once.
	 */
	private int savedPaddingLeft = Integer.MIN_VALUE;
	private int savedPaddingRight = Integer.MIN_VALUE;
	private CommonPaddedLayout.OnPaddingChangedListener paddingListener;

	public PaddedListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PaddedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			// Attributes are read by index: 0 is the band width in pixels and 1 is the alignment
			// mode. A missing band width of 0 turns the adjustment off.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PaddedListView);
			paddedWidth = a.getDimensionPixelSize(0, 0);
			paddedAlign = a.getInt(1, 0);
			a.recycle();
		}
	}

	private void computeAlignedPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, boolean force) {
		// expects left/right padding as not yet modified taking into account padded width/align

		final int width = getWidth();
		// With no measured width yet, or no band width, the base padding passes through unchanged.
		if ((width > 0) && (paddedWidth > 0)) {
			switch (paddedAlign) {
				case 0: // center
					// Example: width 1001 and band 600 give 401 / 2 = 200 extra on each side, and
					// the odd pixel stays with the content. A view narrower than the band is
					// clamped to 0 extra.
					final int halfPadding = Math.max(0, (width - paddedWidth) / 2);
					paddingLeft += halfPadding;
					paddingRight += halfPadding;
					break;
				case 1: // left
					final int rightPadding = Math.max(0, (width - paddedWidth));
					paddingRight += rightPadding;
					break;
				case 2: // right
					final int leftPadding = Math.max(0, (width - paddedWidth));
					paddingLeft += leftPadding;
					break;
				default:
					// Any alignment other than 0, 1 or 2 throws, whether it came from the layout
					// attribute or from setPaddedAlign.
					throw new Exceptions.NotImplementedException();
			}


		}

		applyPadding(paddingLeft, paddingTop, paddingRight, paddingBottom, force);
	}

	private void refreshPadding(boolean force) {
		// The base is captured only once, so later calls never read back padding that already
		// includes the band and add to it again.
		if (savedPaddingLeft == Integer.MIN_VALUE) {
			savedPaddingLeft = getPaddingLeft();
		}

		if (savedPaddingRight == Integer.MIN_VALUE) {
			savedPaddingRight = getPaddingRight();
		}

		computeAlignedPadding(savedPaddingLeft, getPaddingTop(), savedPaddingRight, getPaddingBottom(), force);
	}

	private void applyPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, boolean force) {
		// applies the given padding - needed padding adjustments were already computed by computeAlignedPadding (no additional left/rights padding changes)

		// update the padding
		if ((paddingLeft != getPaddingLeft()) ||
			(paddingTop != getPaddingTop()) ||
			(paddingRight != getPaddingRight()) ||
			(paddingBottom != getPaddingBottom())) {

			// The call goes to super so the override does not store the adjusted values as the new
			// base padding.
			super.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			force = true; // force invocation of the listener

			// update the layout to force arranging content
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}

		// notify about the padding change
		if (force) {
			notifyPaddingChanged(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	/**
	 * Reports the final padding, with the band adjustment included.
	 */
	protected void notifyPaddingChanged(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		if (paddingListener != null) {
			paddingListener.onPaddingChanged(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	public int getPaddedAlign() {
		return paddedAlign;
	}

	public int getPaddedWidth() {
		return paddedWidth;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// force is true only on the first change from an unmeasured size to a real one. This lets
		// the listener hear the initial padding even if it did not change.
		boolean force = (oldw <= 0) && (oldh <= 0) && // the size was not valid before
			((w > 0) || (h > 0)); // the size is now valid

		refreshPadding(force);
	}

	public void setOnPaddingChangedListener(CommonPaddedLayout.OnPaddingChangedListener listener) {
		paddingListener = listener;
	}

	public void setPaddedAlign(int paddedAlign) {
		if (this.paddedAlign != paddedAlign) {
			this.paddedAlign = paddedAlign;
			refreshPadding(false);
		}
	}

	public void setPaddedWidth(int paddedWidth) {
		if (this.paddedWidth != paddedWidth) {
			this.paddedWidth = paddedWidth;
			refreshPadding(false);
		}
	}

	@Override
	public void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		// The caller's values become the new base, and computeAlignedPadding adds the band padding
		// on top.
		savedPaddingLeft = paddingLeft;
		savedPaddingRight = paddingRight;

		computeAlignedPadding(paddingLeft, paddingTop, paddingRight, paddingBottom, false);
	}
}
