/*
 * GridView that measures the full height of its content rather than a bounded viewport, by handing
 * its superclass a very large AT_MOST height.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AutoHeightGridView extends GridView {
    public AutoHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Integer.MAX_VALUE >> 2 keeps the size inside the 30 bits a MeasureSpec reserves for
        // size, so it does not spill into the mode bits.
        int height_spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, height_spec);
    }
}
