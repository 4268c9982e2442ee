/*
 * Converts dp to pixels and attaches one-shot and line-count callbacks to views through their view
 * tree observer. dpToPx applies the class-wide scaleFactor, which is initialized to 1, on top of
 * the display density. addOnGlobalLayoutListenerOnce wraps a listener so that it unregisters
 * itself before its first call. setLineCountListener reports a TextView's line count whenever it
 * differs from the last value reported, and it checks both after layout passes and after text
 * changes.
 */
package com.ralnobex.public_transport.lib.utils;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ralnobex.public_transport.lib.base.CommonClasses;

public class ViewUtils {
    private static float scaleFactor = 1;

    public static int dpToPx(Context context, float dp) {
        return scaleToPx(context, dp, scaleFactor);
    }

    public static int scaleToPx(Context context, float dp, float scaleFactor) {
        float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the int cast rounds positive values to the nearest integer, e.g. at
        // density 2.625 an input of 10 dp gives 26.25 and so 26, while 3 dp gives 7.875 and so 8.
        return (int) (dp * scale * scaleFactor + 0.5f);
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public static void addOnGlobalLayoutListenerOnce(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The observer is fetched again and checked with isAlive, because calling remove
                // on a dead observer throws IllegalStateException.
                ViewTreeObserver obs = view.getViewTreeObserver();
                if (obs != null && obs.isAlive()) {
                    // Before Jelly Bean (API 16) the only removal method is
                    // removeGlobalOnLayoutListener, which is deprecated on later versions.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeGlobalOnLayoutListener(this);
                    } else {
                        obs.removeOnGlobalLayoutListener(this);
                    }
                }

                // The wrapped listener still runs when the removal was skipped because the
                // observer was dead.
                listener.onGlobalLayout();
            }
        });
    }

    public interface OnLineCountChangedListener {
        void onLineCountChanged(TextView textView, int lineCount);
    }

    public static void setLineCountListener(final TextView textView, final OnLineCountChangedListener listener) {
        // Starts at Integer.MIN_VALUE, which getLineCount never returns, so the first check always
        // reports a count.
        final CommonClasses.IntMutableWrp preLineCount = new CommonClasses.IntMutableWrp(Integer.MIN_VALUE);

        final ViewTreeObserver.OnGlobalLayoutListener counterListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lineCount = textView.getLineCount();

                if (preLineCount.value != lineCount) {
                    preLineCount.value = lineCount;

                    listener.onLineCountChanged(textView, lineCount);
                }
            }
        };

        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text changes trigger the same check as layout passes, and the shared
                // preLineCount keeps a count seen by both paths from being reported twice.
                counterListener.onGlobalLayout();
            }
        });

        textView.getViewTreeObserver().addOnGlobalLayoutListener(counterListener);
    }
}
