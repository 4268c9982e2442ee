package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for support-v4's ViewCompat, which hellocharts-library calls at run time (support-v4
 * itself is left out of the build): the one member it calls, handed on to the platform View.
 */
public final class ViewCompat {

    private ViewCompat() {
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
