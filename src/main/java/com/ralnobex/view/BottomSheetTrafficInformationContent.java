/*
 * Shows the description of a closure or roadwork item in a bottom sheet body. It falls back to the
 * not-available string when the description is null or empty. The constructor casts the context to
 * BaseActivity, so the view must be hosted by one.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.zilina.R;

public class BottomSheetTrafficInformationContent extends LinearLayout {

    private BaseActivity activity;

    private TextView descriptionText;

    public BottomSheetTrafficInformationContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetTrafficInformationContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        activity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        descriptionText = findViewById(R.id.tv_bts_content_description);
    }

    /**
     * A null item leaves the previously shown description untouched.
     */
    public void setupData(ClosureRoadworkTrafficInfo trafficInformation) {
        if (trafficInformation != null) {
            if (trafficInformation.getDescription() != null && trafficInformation.getDescription().length() > 0) {
                descriptionText.setText(trafficInformation.getDescription());
            }
            else {
                descriptionText.setText(activity.getString(R.string.string_na));
            }
        }
    }

}
