/*
 * Linear layout whose measured height is capped at a configurable maximum by rewriting the height
 * spec before the normal measure pass.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CustomMaxHeightLinearLayout extends LinearLayout {

	private int maxHeight = Integer.MAX_VALUE;

	public CustomMaxHeightLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomMaxHeightLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // A zero or negative maximum turns the cap off and the parent's spec passes through
	    // unchanged.
	    if (getMaxHeight() > 0) {
	        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
	        switch (View.MeasureSpec.getMode(heightMeasureSpec)) {
	            case View.MeasureSpec.UNSPECIFIED:
	                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getMaxHeight(), View.MeasureSpec.AT_MOST);
	                break;
	            case View.MeasureSpec.AT_MOST:
	                // The smaller of parent limit and maximum wins while the mode is kept, e.g.
	                // AT_MOST 800 with a maximum of 500 becomes AT_MOST 500, and EXACTLY 300 stays
	                // EXACTLY 300.
	                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight < getMaxHeight() ? measuredHeight : getMaxHeight(), View.MeasureSpec.AT_MOST);
	                break;
	            case View.MeasureSpec.EXACTLY:
	                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight < getMaxHeight() ? measuredHeight : getMaxHeight(), View.MeasureSpec.EXACTLY);
	                break;
	        }
	    }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public int getMaxHeight(){
	    return maxHeight;
	}

	/**
	 * Takes effect on the next measure pass; no layout is requested here.
	 */
	public void setMaxHeight(int maxHeight){
	    this.maxHeight = maxHeight;
	}
}
