/*
 * Header of the camera sheet. It shows the camera's name, or the not-available string when the
 * name is null or empty, and forwards taps on the close area to an IBottomSheetCallbacks. The
 * context must be a BaseActivity.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Camera;
import com.ralnobex.zilina.R;

public class BottomSheetCamerasHeader extends LinearLayout {
    private BaseActivity activity;

    private LinearLayout closeLayout;
    private TextView nameView;

    private IBottomSheetCallbacks callbacks;

    public BottomSheetCamerasHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetCamerasHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameView = findViewById(R.id.tv_bts_header_camera_name);
        closeLayout = findViewById(R.id.ll_bts_header_camera_close);
    }

    /**
     * The close listener is attached only for a non-null callback. Passing null later does not
     * detach an earlier one.
     */
    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        if (callbacks != null) {
            closeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at tap time, so the latest callback stored is the one
                    // notified.
                    BottomSheetCamerasHeader.this.callbacks.onClose();
                }
            });
        }
    }

    public void setupData(Camera camera) {
        // A null camera leaves the previous name on screen.
        if (camera != null) {
            String name = camera.getName();
            if (name != null && name.length() > 0) {
                nameView.setText(name);
            } else {
                nameView.setText(activity.getString(R.string.string_na));
            }
        }
    }

    public interface IBottomSheetCallbacks {
        void onClose();
    }
}
