/*
 * Grid layout whose column count follows its measured width. It reads a minimum column width from
 * its own styleable and the standard columnCount attribute as a fallback. On each measure pass it
 * recomputes the count before GridLayout lays out the children.
 */
package com.ralnobex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridLayout;

import com.ralnobex.olomouc.R;

public class AutoGridLayout extends GridLayout {
    private int minColumnWidth;
    private int maxColumns;

    public AutoGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public AutoGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    /**
     * Index 0 of the AutoGridLayout styleable is read as the minimum column width in pixels. It
     * defaults to 0, which turns off the width-based count.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.AutoGridLayout, defStyle, 0);
        try {
            minColumnWidth = array.getDimensionPixelSize(0, 0);
            int[] theAttrs = new int[]{ android.R.attr.columnCount };
            TypedArray first = array;
            // The first array is recycled only after the second one is obtained. The finally block
            // then recycles whichever array is current, so each is released once.
            array = getContext().obtainStyledAttributes(attrs, theAttrs, defStyle, 0);
            first.recycle();
            maxColumns = array.getInt(0, 10);
        } finally {
            array.recycle();
        }
        // A single column is set until the first measure pass replaces it.
        setColumnCount(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (minColumnWidth > 0 && width > 0) {
            // The count is the inner width divided by the minimum column width. For example, width
            // 1000, padding 20 per side and minimum 300 give 960/300 = 3 columns. A width below
            // one column still yields 1.
            setColumnCount(Math.max(1, (width - getPaddingRight() - getPaddingLeft()) / minColumnWidth));
        } else {
            // This branch runs with no minimum width or an unspecified (0) width, and uses
            // columnCount, which defaults to 10.
            setColumnCount(maxColumns);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
