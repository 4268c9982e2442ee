/*
 * Wraps the AndroidX pull-to-refresh layout with one optional listener, asked on every intercepted
 * touch. When the listener says no, the layout leaves the gesture to its child and no pull starts.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pull-to-refresh layout whose pull can be held back, for example right after the list scrolled.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public interface OnCanStartAnimListener {
        boolean canStartAnim();
    }

    private OnCanStartAnimListener onCanStartAnimListener;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCanStartAnimListener(OnCanStartAnimListener listener) {
        this.onCanStartAnimListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no listener set, the layout acts just like its parent.
        if (onCanStartAnimListener != null && !onCanStartAnimListener.canStartAnim())
            return false;
        return super.onInterceptTouchEvent(ev);
    }
}
