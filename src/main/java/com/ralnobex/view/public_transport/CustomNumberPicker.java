/*
 * A NumberPicker that sets a 20 sp text size on each EditText child as it is added, including the
 * input field the platform picker adds while it is being built. Each of the three addView
 * overloads applies the size after calling the superclass.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {
    public CustomNumberPicker(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    /**
     * Only EditText children change. setTextSize with a float argument is in scaled pixels.
     */
    private void applyTextSize(View view) {
      if (view instanceof EditText) {
        ((EditText) view).setTextSize(20.0f);
      }
    }

    @Override
    public void addView(View child) {
      super.addView(child);
      applyTextSize(child);
    }

    @Override
    public void addView(View child, int index,
        ViewGroup.LayoutParams params) {
      super.addView(child, index, params);
      applyTextSize(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
      super.addView(child, params);
      applyTextSize(child);
    }
}
