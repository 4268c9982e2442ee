package com.ralnobex.view;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * The ease-in-out curve (a cubic Bezier) of the swipe progress circles; one instance is shared.
 */
final class BakedBezierInterpolator implements Interpolator {

    private static final BakedBezierInterpolator INSTANCE = new BakedBezierInterpolator();

    private final Interpolator curve = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    static BakedBezierInterpolator getInstance() {
        return INSTANCE;
    }

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
