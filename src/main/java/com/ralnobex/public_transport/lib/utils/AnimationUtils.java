/*
 * Provides animator listeners that change a view around an animation: one puts it on a hardware
 * layer for the run, and the other hides the view when the run ends.
 */
package com.ralnobex.public_transport.lib.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class AnimationUtils {

    public static class LayerEnablingAnimatorListener extends AnimatorListenerAdapter {
        private View view;
        private int originalLayerType;

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            // Saved here so that onAnimationEnd restores whatever layer type the view had before,
            // not a fixed default.
            originalLayerType = view.getLayerType();
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            view.setLayerType(originalLayerType, null);
        }
    }

    static final class HidingAnimatorListener extends AnimatorListenerAdapter {
        View view;

        @Override
        public void onAnimationEnd(Animator animation) {
            // Alpha is reset to opaque before hiding, so the view is not left at the alpha the
            // animation ended on if it is shown again later.
            this.view.setAlpha(1.0F);
            this.view.setVisibility(View.GONE);
        }
    }
}
