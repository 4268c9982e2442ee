package com.ralnobex.public_transport.lib.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class AnimationUtils$1 extends AnimatorListenerAdapter {
    View view;

    /**
     * Alpha is reset after the view is hidden, so it is fully opaque when it is next made visible.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        this.view.setAlpha(1.0F);
        this.view.setVisibility(View.GONE);
    }
}
