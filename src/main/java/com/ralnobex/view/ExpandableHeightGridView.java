/*
 * Grid view that, when expanded, measures all of its rows at once and writes that height into its
 * own layout parameters.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView
{

	public ExpandableHeightGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public boolean isExpanded()
	{		
		return expanded;
	}
	
	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Off by default, so the grid measures like a plain GridView until setExpanded(true).
	 */
	boolean expanded = false;
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		if (isExpanded())
		{
			// Calculate entire height by providing a very large height hint.
			// View.MEASURED_SIZE_MASK represents the largest height possible.
			int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK,
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);

			ViewGroup.LayoutParams params = getLayoutParams();
			// Keeping the measured height in the layout parameters carries the full content height
			// into later measure passes by the parent.
			params.height = getMeasuredHeight();
		} 
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
}
