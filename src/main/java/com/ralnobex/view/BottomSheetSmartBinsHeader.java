/*
 * Shows a smart bin station's location as the sheet title and routes its close-button tap to a
 * callback supplied by the caller. Views are bound in onFinishInflate, so setupCallbacks and
 * setupData must come after inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.SmartBin;
import com.ralnobex.zilina.R;

public class BottomSheetSmartBinsHeader extends LinearLayout {

    public interface IBottomSheetCallbacks {
        void onClose();
    }

    private IBottomSheetCallbacks callbacks;

    private LinearLayout closeButton;
    private TextView binsName;

    public BottomSheetSmartBinsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetSmartBinsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads the callbacks field at tap time. The listener that calls it is registered only for a
     * non-null callback.
     */
    private void onCloseClicked(View v) {
        callbacks.onClose();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        closeButton = findViewById(R.id.ll_bts_header_smart_bins_close);
        binsName = findViewById(R.id.tv_bts_header_smart_bins_name);
    }

    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        if (callbacks != null) {
            closeButton.setOnClickListener(v -> onCloseClicked(v));
        }
    }

    /**
     * A null station leaves the previous title in place.
     */
    public void setupData(SmartBin smartBin) {
        if (smartBin != null) {
            binsName.setText(smartBin.getLocation());
        }
    }

}
