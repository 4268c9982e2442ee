package com.ralnobex.public_transport.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports scrolling to an OnScrollChangedListener. A list scrolls its rows
 * without calling onScrollChanged, so the top of the first visible row is reported instead.
 */
public class CustomListView extends ListView {
    private Common.OnScrollChangedListener onScrollChangedListener;
    private int lastTop;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int top = getFirstVisiblePositionOffset();
                if (onScrollChangedListener != null)
                    onScrollChangedListener.onScrollChanged(0, top, 0, lastTop);
                lastTop = top;
            }
        });
    }

    public void setOnScrollChangedListener(Common.OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    /**
     * @return The top of the first visible row, or 0 when there is none.
     */
    public int getFirstVisiblePositionOffset() {
        return getChildCount() > 0 ? getChildAt(0).getTop() : 0;
    }
}
