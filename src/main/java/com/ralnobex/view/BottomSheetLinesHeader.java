/*
 * Shows the title of the lines bottom sheet, which names the selected line numbers, and a clear
 * action shown only while lines are selected. setLinesSelected updates the text and the
 * linesSelected flag, setShowAllVisibility reads that flag, and a click on clear resets the header
 * before notifying the callbacks.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.listeners.ILinesBottomSheetCallbacks;
import com.ralnobex.zilina.R;

import java.util.TreeSet;

public class BottomSheetLinesHeader extends LinearLayout {

    private TextView titleText;
    private TextView clearText;

    private boolean linesSelected = false;

    public BottomSheetLinesHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLinesHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleText = this.findViewById(R.id.tv_bts_header_lines_title);
        clearText = this.findViewById(R.id.tv_bts_header_lines_clear);
    }

    /**
     * Joins the numbers in set order with ", " and removes the final separator, so {3, 12} gives
     * "3, 12"; the count picks the plural form. A null or empty set uses quantity 0 with an empty
     * argument and hides the clear action.
     */
    public void setLinesSelected(TreeSet<Integer> selectedLines) {
        if (getResources() != null) {
            if (selectedLines != null && !selectedLines.isEmpty()) {
                StringBuilder linesSb = new StringBuilder();

                for (Integer line : selectedLines) {
                    linesSb.append(line);
                    linesSb.append(", ");
                }

                linesSb.replace(linesSb.length() - 2, linesSb.length(), "");

                titleText.setText(getResources().getQuantityString(R.plurals.lines_title, selectedLines.size(), linesSb.toString()));

                clearText.setVisibility(View.VISIBLE);

                linesSelected = true;
            } else {
                titleText.setText(getResources().getQuantityString(R.plurals.lines_title, 0, ""));

                clearText.setVisibility(View.INVISIBLE);

                linesSelected = false;
            }
        }
    }

    public void setOnLinesSelectedListener(ILinesBottomSheetCallbacks callbacks) {
        if (callbacks != null) {
            clearText.setOnClickListener(view -> onClearClick(callbacks, view));
        } else {
            clearText.setOnClickListener(null);
        }
    }

    /**
     * The header is reset first, so it is already empty when the callback runs.
     */
    private void onClearClick(ILinesBottomSheetCallbacks callbacks, View view) {
        setLinesSelected(null);
        callbacks.onSelectionCleared();
    }

    /**
     * Shows the clear action only when visible is true and lines are selected; the null check lets
     * this run before inflation.
     */
    public void setShowAllVisibility(boolean visible) {
        if (clearText != null) {
            clearText.setVisibility(visible && linesSelected ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
