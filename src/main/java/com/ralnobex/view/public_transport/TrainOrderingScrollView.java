/*
 * A scroll view that takes over touch events for its own scrolling only when the gesture is mostly
 * vertical, leaving more horizontal moves to its children.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralnobex.view.CustomScrollView;

public class TrainOrderingScrollView extends CustomScrollView {
	private GestureDetector gestureDetector;

	public TrainOrderingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new YScrollDetector());
		// No fading edges are drawn.
		setFadingEdgeLength(0);
    }

	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepts only if the base scroll view would and the detector judges the move vertical.
        // Because of short-circuit evaluation, the detector sees an event only when super returns
        // true.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float dist = 1.5F;
            // Vertical wins when |dy| × 1.5 exceeds |dx|. With dx 10 and dy 8, 12 > 10, so the
            // event is intercepted; with dy 6 the product is 9, so it is not.
            return Math.abs(distanceY) * dist > Math.abs(distanceX);
        }
    }
}
