package com.ralnobex.public_transport.lib.view;

import androidx.core.view.MotionEventCompat;

import android.view.MotionEvent;

/**
 * Decides for a host view whether to intercept touches. With the host check on and the host
 * scrollable, a down event starts a drag, and only a drag intercepts.
 */
public class ScrollViewHelper {
    public interface ScrollViewHelperHost {
        boolean isScrollable();
    }

    private boolean enabled = true;
    private final ScrollViewHelperHost host;
    private boolean hostCheckEnabled = false;
    private boolean dragging = false;
    private float startX;
    private int activePointerId = -1;

    public ScrollViewHelper(ScrollViewHelperHost host) {
        this.host = host;
    }

    /**
     * A -1 index also clears the active pointer, so later moves skip the position check.
     */
    private int findPointerIndex(MotionEvent ev, int pointerId) {
        int activePointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
        if (activePointerIndex == -1) {
            activePointerId = -1;
        }
        return activePointerIndex;
    }

    public boolean interceptTouchEvent(MotionEvent ev) {
        if (!enabled) {
            return false;
        }

        final int action = ev.getAction();

        // Up and cancel end any drag.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (hostCheckEnabled && host.isScrollable()) {
                    dragging = true;
                    int index = action & MotionEvent.ACTION_POINTER_INDEX_MASK;
                    startX = MotionEventCompat.getX(ev, index);
                    activePointerId = ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK;
                } else {
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    break;
                }

                // stop intercepting once the pointer moves past its starting x
                final int activePointerId = this.activePointerId;
                if (activePointerId != -1) {
                    final int pointerIndex = findPointerIndex(ev, this.activePointerId);
                    if (pointerIndex >= 0) {
                        float x = MotionEventCompat.getX(ev, pointerIndex);
                        // Moving right of the start releases the event. Moving left or staying
                        // keeps it intercepted.
                        if (x > startX) {
                            return false;
                        }
                    }
                }
                break;
            }
        }

        // The events reaching here are intercepted only while a drag goes on, so touches that
        // start no drag reach the child views.
        return dragging;
    }

    public void setHostCheckEnabled(boolean hostCheckEnabled) {
        this.hostCheckEnabled = hostCheckEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
