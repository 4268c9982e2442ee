/*
 * Shows a closure or roadwork item's title and its validity period in a bottom sheet header, and
 * forwards close-button taps to a callback supplied by the caller. Views are bound in
 * onFinishInflate, so setupCallbacks and setupData must follow inflation. The context must be a
 * BaseActivity because of the constructor's cast.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

public class BottomSheetTrafficInformationHeader extends LinearLayout {

    public interface IBottomSheetCallbacks {
        void onClose();
    }

    private Context context;
    private IBottomSheetCallbacks callbacks;

    private BaseActivity activity;

    private TextView nameText;
    private TextView dateText;
    private LinearLayout closeButton;

    public BottomSheetTrafficInformationHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetTrafficInformationHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        activity = (BaseActivity) context;
    }

    /**
     * Reads the callbacks field at tap time. It is registered only when a non-null callback was
     * supplied.
     */
    private void onCloseClicked(View v) {
        callbacks.onClose();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameText = findViewById(R.id.tv_bts_header_traffic_information_name);
        closeButton = findViewById(R.id.ll_bts_header_traffic_information_close);
        dateText = findViewById(R.id.tv_bts_header_traffic_information_date);
    }

    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        if (callbacks != null) {
            closeButton.setOnClickListener(v -> onCloseClicked(v));
        }
    }

    public void setupData(ClosureRoadworkTrafficInfo trafficInformation) {
        // A null item leaves both the title and the date unchanged.
        if (trafficInformation != null) {
            String trafficInformationName = trafficInformation.getTitle();
            if (trafficInformationName != null && trafficInformationName.length() > 0) {
                nameText.setText(trafficInformationName);
            }
            else {
                nameText.setText(activity.getString(R.string.string_na));
            }

            // There are four cases, depending on which bounds exist. Both give "from – to" joined
            // by an en dash, only one gives that single formatted value, and neither gives the
            // not-available string. Every date goes through Utils.formatDateTime with this
            // context.
            String dateString = trafficInformation.getFrom() != null && trafficInformation.getTo() != null ? Utils.formatDateTime(trafficInformation.getFrom(), context) + " \u2013 " + Utils.formatDateTime(trafficInformation.getTo(), context) :
                    trafficInformation.getFrom() != null && trafficInformation.getTo() == null ? Utils.formatDateTime(trafficInformation.getFrom(), context) :
                            trafficInformation.getFrom() == null && trafficInformation.getTo() != null ? Utils.formatDateTime(trafficInformation.getTo(), context) : activity.getString(R.string.string_na);

            dateText.setText(dateString);
        }
    }

}
