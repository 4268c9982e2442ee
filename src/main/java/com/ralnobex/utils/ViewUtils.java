/*
 * View helpers: a one-shot global-layout callback, height animations that collapse a view to GONE
 * or expand it to its natural height, dp-to-pixel conversion by display density, a background swap
 * that keeps padding, and replacement of the alpha in an ARGB int.
 */
package com.ralnobex.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewUtils {

    private static float scaleFactor = 1;

    public static void onGlobalLayoutOnce(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The wrapper unregisters itself before delegating, so the listener runs on the
                // first layout pass only. isAlive is checked because removing from a dead observer
                // throws.
                ViewTreeObserver observer = view.getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    if (Build.VERSION.SDK_INT < 16) {
                        observer.removeGlobalOnLayoutListener(this);
                    } else {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                }
                listener.onGlobalLayout();
            }
        });
    }

    public static void collapseView(final View view) {
        if (view != null) {
            final int initialHeight = view.getMeasuredHeight();

            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            // Collapse speed of 0.5dp/ms
            anim.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density) * 2);
            view.startAnimation(anim);
        }
    }

    public static void expandView(final View view) {
        if (view != null) {
            // Measures at the parent's exact width with unbounded height to get the natural
            // height. The parent must be a View that has already been laid out, otherwise its
            // width is 0.
            view.measure(View.MeasureSpec.makeMeasureSpec(((View)view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int targetHeight = view.getMeasuredHeight();

            // Setting height 1 before the view becomes visible keeps the first frame from showing
            // it at full size.
            view.getLayoutParams().height = 1;
            view.setVisibility(View.VISIBLE);
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Ending at WRAP_CONTENT lets the view resize with its content later instead
                    // of keeping the measured pixel height.
                    view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Expansion speed of 0.5dp/ms
            anim.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density) * 2);
            view.startAnimation(anim);
        }
    }

    public static int dpToPx(Context context, float dp) {
        return dpToPxWithScale(context, dp, scaleFactor);
    }

    public static int dpToPxWithScale(Context context, float dp, float scaleFactor) {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5, which is 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density * scaleFactor + 0.5f);
    }

    public static void setBackgroundKeepPadding(View view, int resId) {
        int l = view.getPaddingLeft();
        int t = view.getPaddingTop();
        int r = view.getPaddingRight();
        int b = view.getPaddingBottom();
        // Setting a background resource can replace the padding with the drawable's own, so the
        // saved values are put back right after.
        view.setBackgroundResource(resId);
        view.setPadding(l, t, r, b);
    }

    public static int withAlpha(int colorInt, float alpha) {
        if (alpha >= 0 && alpha <= 1) {
            int maxAlpha = (int) (255 * alpha);
            // Replaces the alpha byte and keeps RGB: alpha 0.5 gives 127, so 0xFF336699 becomes
            // 0x7F336699. An alpha outside 0 to 1 returns the color unchanged.
            return maxAlpha << 24 | (colorInt & 0xffffff);
        } else {
            return colorInt;
        }
    }
}
