/*
 * Header of the closure sheet. It shows the item's title and a validity period built from getFrom
 * and getTo with Utils.formatDate, falling back to the not-available string. Taps on the close
 * area go to an IBottomSheetCallbacks. The context must be a BaseActivity.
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

public class BottomSheetClosuresHeader extends LinearLayout {
    private Context context;
    private BaseActivity activity;

    private LinearLayout closeLayout;
    private TextView nameView;
    private TextView dateView;

    private IBottomSheetCallbacks callbacks;

    public BottomSheetClosuresHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetClosuresHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        activity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameView = findViewById(R.id.tv_bts_header_closures_name);
        closeLayout = findViewById(R.id.ll_bts_header_closures_close);
        dateView = findViewById(R.id.tv_bts_header_closures_date);
    }

    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        // The close listener is attached only for a non-null callback. Passing null later does not
        // detach an earlier one.
        if (callbacks != null) {
            closeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at tap time, so the latest callback stored is the one
                    // notified.
                    BottomSheetClosuresHeader.this.callbacks.onClose();
                }
            });
        }
    }

    public void setupData(ClosureRoadworkTrafficInfo info) {
        if (info != null) {
            // A null or empty title falls back to the not-available text.
            if (info.getTitle() == null || info.getTitle().length() <= 0) {
                nameView.setText(activity.getString(R.string.string_na));
            } else {
                nameView.setText(info.getTitle());
            }

            String period = "";
            // When both dates exist, they are joined with an en dash. When only one exists, that
            // date alone is shown, with no mark of whether it is the start or the end. When
            // neither exists, the not-available text is shown.
            if (info.getFrom() != null && info.getTo() != null) {
                period = Utils.formatDate(info.getFrom(), context) + " \u2013 " + Utils.formatDate(info.getTo(), context);
            } else if (info.getFrom() != null && info.getTo() == null) {
                period = Utils.formatDate(info.getFrom(), context);
            } else if (info.getFrom() == null && info.getTo() != null) {
                period = Utils.formatDate(info.getTo(), context);
            } else {
                period = activity.getString(R.string.string_na);
            }
            dateView.setText(period);
        }
    }


    /**
     * Implemented by the owner and notified when the close area is tapped.
     */
    public interface IBottomSheetCallbacks {
        void onClose();
    }
}
