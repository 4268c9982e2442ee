/*
 * Draws a progress indicator inside a rectangular band of a view's canvas. It shows either a
 * single circle sized by a progress fraction, or a looping 2000 ms animation of colored circles
 * growing from the center. Behind the circles, the background changes color each quarter cycle.
 * start and stop only record timestamps: draw works out the whole animation from the elapsed time
 * and keeps posting invalidations while it runs or finishes. After stop, a half-cycle finish phase
 * draws into a layer whose width grows from the center. setBounds must be called before anything
 * appears, because bounds start as an empty Rect.
 */
package com.ralnobex.view;

import androidx.core.view.ViewCompat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

final class SwipeProgressBar {

    // Default progress animation colors are grays.
    private final static int COLOR1 = 0xB3000000;
    private final static int COLOR2 = 0x80000000;
    private final static int COLOR3 = 0x4D000000;
    private final static int COLOR4 = 0x1A000000;

    // The number of milliseconds for the progress animation to complete.
    private final static int ANIMATION_DURATION_MS = 2000;

    // interpolator is used by the circles in the swipe animation.
    private final static Interpolator interpolator = BakedBezierInterpolator.getInstance();

    /**
     * One Paint is shared by every circle; only its color changes between draws.
     */
    private final Paint paint = new Paint();
    /**
     * Reused rectangle for the bounds of the finish-phase layer.
     */
    private final RectF layerRect = new RectF();
    private View view;
    private float progress;
    private long startTime;
    /**
     * A stopTime above 0 while not running means the finish phase is still pending; draw resets it
     * to 0 once that phase is over.
     */
    private long stopTime;
    private boolean running;
    private Rect bounds = new Rect();
    private int firstColor;
    private int secondColor;
    private int thirdColor;
    private int fourthColor;

    public SwipeProgressBar(View view) {

        this.view = view;

        firstColor = COLOR1;
        secondColor = COLOR2;
        thirdColor = COLOR3;
        fourthColor = COLOR4;
    }

    private void drawScaledCircle(Canvas canvas, float centerX, float centerY, int paintColor, float fraction) {

        paint.setColor(paintColor);

        canvas.save();

        canvas.translate(centerX, centerY);

        // The interpolated fraction is used directly as the scale factor.
        float scale = interpolator.getInterpolation(fraction);
        canvas.scale(scale, scale);

        // The circle is drawn at the origin because the canvas is already translated to the
        // center. With radius centerX, scale 1 spans the full band width.
        canvas.drawCircle(0, 0, centerX, paint);

        canvas.restore();
    }

    private void drawProgressCircle(Canvas canvas, int centerX, int centerY) {
        paint.setColor(firstColor);
        // The radius grows linearly with progress; at 1.0 the circle spans the full band width.
        canvas.drawCircle(centerX, centerY, centerX * progress, paint);
    }

    void draw(Canvas canvas) {

        final int width = bounds.width();
        final int height = bounds.height();
        final int cx = width / 2;
        final int cy = bounds.top + (height / 2);
        boolean drawTriggerWhileFinishing = false;

        int restoreCount = canvas.save();
        canvas.clipRect(bounds);

        if (running || (stopTime > 0)) {

            long now = AnimationUtils.currentAnimationTimeMillis();
            // Example: 2500 ms after start gives elapsed 500 and iterations 1, so animationPercent
            // is 25.
            long elapsed = (now - startTime) % ANIMATION_DURATION_MS;
            long iterations = (now - startTime) / ANIMATION_DURATION_MS;

            // The result is the percent through the current cycle, from 0 up to just under 100.
            float animationPercent = elapsed / (ANIMATION_DURATION_MS / 100f);

            if (!running) {
                // The animation was recently stopped

                if (now - stopTime >= ANIMATION_DURATION_MS / 2) {

                    // The finish animation is over. Fix state and continue.
                    stopTime = 0;

                    // The clip save is restored before the early return, so saves and restores
                    // stay balanced.
                    canvas.restoreToCount(restoreCount);
                    return;
                }

                long finishElapsed = (now - stopTime) % (ANIMATION_DURATION_MS / 2);
                // Example: 500 ms after stop gives 500 / 10 / 100 = 0.5, so the layer covers the
                // middle half of the band's width.
                float finishPercent = (finishElapsed / (ANIMATION_DURATION_MS / 200f)) / 100;

                layerRect.set(cx - (cx * interpolator.getInterpolation(finishPercent)), bounds.top,
                        cx + (cx * interpolator.getInterpolation(finishPercent)), bounds.bottom);

                // The background and circles drawn below go into an offscreen layer bounded by
                // layerRect, which is composited with alpha 0.
                canvas.saveLayerAlpha(layerRect, 0, 0);

                drawTriggerWhileFinishing = true;
            }

            int firstColorModifier = 25;
            int secondColorModifier = 50;
            int thirdColorModifier = 75;
            int fourthColorModifier = 100;

            // Background
            if (iterations == 0) {

                // In the first cycle the background stays the first color. In later cycles each
                // quarter takes the color of the circle that just reached full size, so the band
                // never flashes.
                canvas.drawColor(firstColor);

            } else {

                if ((animationPercent >= 0) && (animationPercent < firstColorModifier)) {

                    canvas.drawColor(fourthColor);

                } else if ((animationPercent >= firstColorModifier) &&
                        (animationPercent < secondColorModifier)) {

                    canvas.drawColor(firstColor);

                } else if ((animationPercent >= secondColorModifier) &&
                        (animationPercent < thirdColorModifier)) {

                    canvas.drawColor(secondColor);

                } else {

                    canvas.drawColor(thirdColor);
                }
            }

            // First section
            if ((animationPercent >= 0) && (animationPercent <= 25)) {
                // The first-color circle starts at fraction 0.5 at 0% and reaches 1 at 25%. This
                // continues the first-color circle from the fifth section, which reached 0.5 at
                // 100%.
                float fraction = (animationPercent + firstColorModifier) * 2 / 100;
                drawScaledCircle(canvas, cx, cy, firstColor, fraction);
            }

            // Second section
            if ((animationPercent >= 0) && (animationPercent <= secondColorModifier)) {
                // The second circle grows from fraction 0 to 1 over 0–50%, so it fills the band
                // just as the background turns to the second color.
                float fraction = (animationPercent * 2) / 100;
                drawScaledCircle(canvas, cx, cy, secondColor, fraction);
            }

            // Third section
            if ((animationPercent >= firstColorModifier) && (animationPercent <= thirdColorModifier)) {
                // The third circle grows from 0 at 25% to 1 at 75%, matching the third-color
                // background in the last quarter.
                float fraction = ((animationPercent - firstColorModifier) * 2) / 100;
                drawScaledCircle(canvas, cx, cy, thirdColor, fraction);
            }

            // Fourth section
            if ((animationPercent >= secondColorModifier) &&
                    (animationPercent <= fourthColorModifier)) {

                // The fourth circle reaches full size at 100%, which is why the next cycle begins
                // with the fourth-color background.
                float fraction = ((animationPercent - secondColorModifier) * 2) / 100;
                drawScaledCircle(canvas, cx, cy, fourthColor, fraction);
            }

            // Fifth section
            if ((animationPercent >= thirdColorModifier) &&
                    (animationPercent <= fourthColorModifier)) {

                // This first-color circle reaches only fraction 0.5 by 100%; the first section
                // picks it up from there in the next cycle.
                float fraction = ((animationPercent - thirdColorModifier) * 2) / 100;
                drawScaledCircle(canvas, cx, cy, firstColor, fraction);
            }

            if ((progress > 0) && drawTriggerWhileFinishing) {

                // There was a progress bar trigger showing while the finish animation was executing.
                // Continue showing the trigger outside of the fading layer.
                canvas.restoreToCount(restoreCount);
                // The save is redone so the closing restoreToCount still has a matching save, and
                // the trigger circle stays clipped to the bounds.
                restoreCount = canvas.save();
                canvas.clipRect(bounds);

                drawProgressCircle(canvas, cx, cy);
            }

            // Redraws are scheduled every frame until the finish phase resets stopTime and draw
            // returns early.
            ViewCompat.postInvalidateOnAnimation(view);

        } else if (progress > 0 && progress <= 1.0) {

            // When idle, only a progress in (0, 1] draws the trigger circle.
            drawProgressCircle(canvas, cx, cy);
        }

        canvas.restoreToCount(restoreCount);
    }

    void setBounds(int left, int top, int right, int bottom) {
        bounds.left = left;
        bounds.top = top;
        bounds.right = right;
        bounds.bottom = bottom;
    }

    void setColors(int colorOne, int colorTwo, int colorThree, int colorFour) {
        firstColor = colorOne;
        secondColor = colorTwo;
        thirdColor = colorThree;
        fourthColor = colorFour;
    }

    void setProgress(float progress) {
        this.progress = progress;
        this.startTime = 0;
        ViewCompat.postInvalidateOnAnimation(view);
    }

    void start() {
        // Repeated start calls keep the first start time, so a running cycle is not restarted.
        if (!running) {
            // If the animation isn't already running.

            progress = 0;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            running = true;
            view.postInvalidate();
        }
    }

    void stop() {
        if (running) {
            // Progress is cleared, so no trigger circle is drawn over the finish phase unless
            // setProgress sets one again.
            progress = 0;

            // A stopTime above 0 with running false makes draw play the half-cycle finish phase.
            stopTime = AnimationUtils.currentAnimationTimeMillis();
            running = false;
            view.postInvalidate();
        }
    }
}
