/*
 * Frame layout that confines its content to a chosen width by adding horizontal padding on the
 * left, right or both sides, on top of a remembered base padding. Each size, width or alignment
 * change recomputes the applied padding from that base, and a listener hears when the applied
 * padding changes.
 */
package com.ralnobex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralnobex.olomouc.R;

public class PaddedFrameLayout extends FrameLayout {

	private int paddedWidth;
	private int paddedAlign;	
	private int basePaddingLeft = Integer.MIN_VALUE;
	private int basePaddingRight = Integer.MIN_VALUE;
	private CommonPaddedLayout.OnPaddingChangedListener paddingListener;
    
    public PaddedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaddedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PaddedFrameLayout);
            // Styleable index 0 is the content width in pixels and index 1 the alignment; a width
            // of 0 disables the extra padding.
            paddedWidth = typedArray.getDimensionPixelSize(0, 0);
            paddedAlign = typedArray.getInt(1, 0);
            typedArray.recycle();
        }
    }
    
    private void applyAlignedPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, boolean force) {
		int parentWidth = getWidth();
		if (parentWidth > 0 && paddedWidth > 0) {
			int paddingX = 0;
			switch (paddedAlign) {
				// content centered
				case 0:
					// Extra space is split evenly, e.g. width 1000, padded width 600 and base 16
					// give 216 on each side; an odd shift drops one pixel.
					int shift = Math.max(0, parentWidth - paddedWidth);
					paddingX = shift / 2;
					paddingLeft += paddingX;
					paddingRight += paddingX;
					break;

				// content on the left
				case 1:
					// All extra space goes to the right, e.g. 16 left and 416 right for the
					// numbers above; alignments other than 0, 1 and 2 add nothing.
					paddingRight += Math.max(0, parentWidth - paddedWidth);
					break;
	
				// content on the right
				case 2:
					paddingLeft += Math.max(0, parentWidth - paddedWidth);
					break;
			}
			applyPadding(paddingLeft, paddingTop, paddingRight, paddingBottom, force);
		} else {
			applyPadding(paddingLeft, paddingTop, paddingRight, paddingBottom, force);
		}
	}
    
    private void updateBasePadding(boolean force) {    	
    	// Integer.MIN_VALUE means no base has been recorded yet, so the current padding becomes
    	// the base once.
    	if (basePaddingLeft == Integer.MIN_VALUE) {
    		basePaddingLeft = getPaddingLeft();
    	}
		if (basePaddingRight == Integer.MIN_VALUE) {
			basePaddingRight = getPaddingRight();
		}
		applyAlignedPadding(basePaddingLeft, getPaddingTop(), basePaddingRight, getPaddingBottom(), force);
    }
    
    private void applyPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, boolean force) {
		boolean notify = force;
		if (paddingLeft != getPaddingLeft() ||
			paddingTop != getPaddingTop() ||
			paddingRight != getPaddingRight() ||
			paddingBottom != getPaddingBottom()) {
			// super.setPadding bypasses the override below, so the base padding is not replaced by
			// these aligned values.
			super.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			notify = true;
			// requestLayout is posted to run after the current call, so the new padding is laid
			// out on a following pass.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
		if (notify) {
			notifyPaddingChanged(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}
    
    protected void notifyPaddingChanged(int l, int t, int r, int b) {
		if (paddingListener != null) {
			paddingListener.onPaddingChanged(l, t, r, b);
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
		// The first change from no size to a real size forces a notification, so the listener sees
		// the initial padding even when it is unchanged.
		updateBasePadding(oldw <= 0 && oldh <= 0 && (w > 0 || h > 0));
	}

	public void setOnPaddingChangedListener(CommonPaddedLayout.OnPaddingChangedListener paddingListener) {
		this.paddingListener = paddingListener;
	}

	public void setPaddedAlign(int paddedAlign) {
		if (this.paddedAlign != paddedAlign) {
			this.paddedAlign = paddedAlign;
			updateBasePadding(false);
		}
	}
	
	public void setPaddedWidth(int paddedWidth) {
		if (this.paddedWidth != paddedWidth) {
			this.paddedWidth = paddedWidth;
			updateBasePadding(false);
		}
	}
	
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Only left and right are kept as base; top and bottom are read from the current padding
		// on each recompute.
		this.basePaddingLeft = left;
		this.basePaddingRight = right;

		applyAlignedPadding(left, top, right, bottom, false);
	}
}
