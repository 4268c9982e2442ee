/*
 * Shows a bottom sheet header for an environment, with its name and a close button.
 * onFinishInflate finds both views, and setupCallbacks then attaches the close click, which
 * forwards to IBottomSheetCallbacks.onClose, so setupCallbacks must run after inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.Environment;
import com.ralnobex.zilina.R;

public class BottomSheetEnvironmentHeader extends LinearLayout {

    /**
     * Implemented by the owner of the sheet, which decides what closing does.
     */
    public interface IBottomSheetCallbacks {

        void onClose();

    }

    private IBottomSheetCallbacks callbacks;

    private LinearLayout closeButton;
    private TextView nameText;

    public BottomSheetEnvironmentHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetEnvironmentHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        closeButton = this.findViewById(R.id.ll_bts_header_environment_close);
        nameText = this.findViewById(R.id.tv_bts_header_environment_name);
    }

    /**
     * The click listener is attached only for a non-null argument, but a null argument still
     * replaces the stored reference.
     */
    public void setupCallbacks(IBottomSheetCallbacks callbacksToSet) {
        callbacks = callbacksToSet;

        if (callbacks != null) {
            closeButton.setOnClickListener(this::onCloseClick);
        }
    }

    /**
     * A null environment leaves the previous name on screen.
     */
    public void setupData(Environment environment) {
        if (environment != null) {
            nameText.setText(environment.getName());
        }
    }

    private void onCloseClick(View view) {
        callbacks.onClose();
    }
}
