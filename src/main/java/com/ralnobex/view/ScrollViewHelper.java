/*
 * Filters touch events for a scrollable host. When dragging is enabled and the host allows it at
 * touch-down, it records the pointer's starting Y. A later move below that start returns false;
 * the other handled events return true. A disabled helper returns false for every event. The host
 * is asked only on ACTION_DOWN, and the dragging state is cleared on up or cancel.
 */
package com.ralnobex.view;

import androidx.core.view.MotionEventCompat;

import android.view.MotionEvent;

public class ScrollViewHelper {

	private final ScrollViewHelperHost host;
	private float downPosition;
	private boolean enabled = true;
	private boolean dragEnabled = false;
	private boolean dragging = false;
	private int activePointerId = -1;

	private int findPointerIndex(MotionEvent e, int pointerId) {

		int pointerIndex = MotionEventCompat.findPointerIndex(e, pointerId);
		// The active pointer is forgotten once it no longer appears in the event, so later moves
		// skip the check.
		if (pointerIndex == -1) {
			activePointerId = -1;
		}

		return pointerIndex;
	}

	public ScrollViewHelper(ScrollViewHelperHost host) {
		this.host = host;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!enabled) {
			return false;
		}

		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				dragging = false;

				if (dragEnabled && host.canDrag()) {
					dragging = true;
					// The id is taken from the pointer bits of the action and is also passed as
					// the index when reading the starting Y.
					activePointerId = ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
					downPosition = MotionEventCompat.getY(ev, activePointerId);
				}
				break;

			case MotionEvent.ACTION_MOVE:

				if (dragging && (activePointerId != -1)) {
					final int pointerIndex = findPointerIndex(ev, activePointerId);

					// a pointer may have been removed from motion events
					if (pointerIndex >= 0) {

						float activeControlPosition = MotionEventCompat.getY(ev, pointerIndex);
						// Example: a touch down at Y 100 that has moved to Y 140 returns false.
						// Moves at or above the start fall through to true.
						if (activeControlPosition > downPosition) {
							return false;
						}
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:

				dragging = false;
				break;
		}

		return true;
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public interface ScrollViewHelperHost {
		boolean canDrag();
	}
}
