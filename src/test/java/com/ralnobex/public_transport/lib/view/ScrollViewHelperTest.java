/*
 * A down event, then a move 10 px to the left at the same height, are both passed through to the
 * children while the host check is off. The same two events are both intercepted once it is turned
 * on.
 */
package com.ralnobex.public_transport.lib.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollViewHelperTest {

    @Test
    public void onlyADragIsIntercepted() {
        ScrollViewHelper helper = new ScrollViewHelper(() -> true);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0);
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 10, 0);
        // with the host check off a tap and a move reach the children
        assertFalse(helper.interceptTouchEvent(down));
        assertFalse(helper.interceptTouchEvent(move));

        // The same event objects are reused, so only the enabled host check differs between the
        // two halves.
        helper.setHostCheckEnabled(true);
        assertTrue(helper.interceptTouchEvent(down));
        assertTrue(helper.interceptTouchEvent(move));
    }
}
