/*
 * Relative layout tile kept square by measuring its height with the width spec.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DashboardTileView extends RelativeLayout {

    public DashboardTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public DashboardTileView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    /**
     * An exact width of 300px yields a 300px height, whatever height the parent offered.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square tile: the height is measured with the width spec
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
