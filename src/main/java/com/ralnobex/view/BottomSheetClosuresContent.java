/*
 * Bottom sheet body for a ClosureRoadworkTrafficInfo, showing its description or the not-available
 * string. The description view is bound in onFinishInflate, and the context must be a
 * BaseActivity.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.zilina.R;

public class BottomSheetClosuresContent extends LinearLayout {
    private BaseActivity activity;

    private TextView descriptionView;

    public BottomSheetClosuresContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetClosuresContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        descriptionView = findViewById(R.id.tv_bts_content_description);
    }

    public void setupData(ClosureRoadworkTrafficInfo info) {
        // A null info leaves the previous description untouched, while a null or empty description
        // shows the not-available text.
        if (info != null) {
            if (info.getDescription() == null || info.getDescription().length() <= 0) {
                descriptionView.setText(activity.getString(R.string.string_na));
            } else {
                descriptionView.setText(info.getDescription());
            }
        }
    }
}
