/*
 * Builds the layout from attributes with a 600px padded width and an alignment. It sets 10px
 * padding on each side, then measures and lays it out at exactly 1000x100. The test checks the
 * left and right padding the layout ends up with.
 */
package com.ralnobex.view;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.view.View;

import com.ralnobex.zilina.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PaddedFrameLayoutTest {

    private PaddedFrameLayout layout(String align) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.paddedWidth, "600px")
                .addAttribute(R.attr.paddedWidthAlign, align)
                .build();
        PaddedFrameLayout view = new PaddedFrameLayout(RuntimeEnvironment.getApplication(), attrs);
        view.setPadding(10, 0, 10, 0);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 100);
        // Runs work posted to the main looper during measure or layout, so the padding is read
        // after any such update.
        ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    public void attributesGiveTheAlignedPadding() {
        PaddedFrameLayout centered = layout("center");
        // Centred: the 400px left over from 1000 wide minus 600 is split 200 per side, on top of
        // the 10px set, giving 210 each.
        assertEquals(210, centered.getPaddingLeft());
        assertEquals(210, centered.getPaddingRight());

        PaddedFrameLayout left = layout("left");
        // Left-aligned: the left keeps the 10px set, and the right takes all 400 spare pixels,
        // giving 10 + 400 = 410.
        assertEquals(10, left.getPaddingLeft());
        assertEquals(410, left.getPaddingRight());
    }
}
