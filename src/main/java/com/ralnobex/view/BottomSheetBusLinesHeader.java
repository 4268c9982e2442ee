/*
 * Collapsed header of the bus sheet. It fills direction, name, delay and the getRouteId value, and
 * forwards taps on the close area to an IBottomSheetCallbacks. Unlike the content view it never
 * hides a field; a missing one shows the not-available string. Views are bound in onFinishInflate,
 * so setupCallbacks and setupData must come after inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Bus;
import com.ralnobex.zilina.R;

import java.util.Locale;

public class BottomSheetBusLinesHeader extends LinearLayout {
    private Context context;

    private LinearLayout closeLayout;

    private IBottomSheetCallbacks callbacks;

    private TextView delayValueView;
    private TextView delayTitleView;
    private TextView occupancyValueView;
    private TextView lineValueView;
    private TextView busValueView;

    public BottomSheetBusLinesHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetBusLinesHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        BaseActivity activity = (BaseActivity)context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        closeLayout = findViewById(R.id.ll_bts_header_bus_line_close);

        delayValueView = findViewById(R.id.tv_bts_bus_lines_delay_value);
        delayTitleView = findViewById(R.id.tv_bts_bus_lines_delay_title);
        occupancyValueView = findViewById(R.id.tv_bts_bus_lines_occupancy_value);
        lineValueView =  findViewById(R.id.tv_bts_bus_lines_line_value);
        busValueView =  findViewById(R.id.tv_bts_bus_lines_bus_value);
    }

    /**
     * The listener is attached only for a non-null callback. Passing null afterwards does not
     * detach a listener attached earlier.
     */
    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        if (callbacks != null) {
            closeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at tap time, so the callback stored by the latest non-null
                    // setup call is the one notified.
                    BottomSheetBusLinesHeader.this.callbacks.onClose();
                }
            });
        }
    }

    public void setupData(Bus bus) {
        if (bus != null) {
            // Null and empty direction both fall back to the not-available text. The name below
            // follows the same rule.
            if (bus.getDirection() == null || bus.getDirection().length() <= 0) {
                lineValueView.setText(context.getString(R.string.string_na));
            } else {
                lineValueView.setText(bus.getDirection());
            }

            if (bus.getName() == null || bus.getName().length() <= 0) {
                busValueView.setText(context.getString(R.string.string_na));
            } else {
                busValueView.setText(bus.getName());
            }

            // Integer.MIN_VALUE means no delay. Here the field stays visible and shows the
            // not-available text.
            if (bus.getCapacity() > Integer.MIN_VALUE) {
                if (bus.getCapacity() < 0) {
                    delayTitleView.setText(context.getString(R.string.bus_lines_ahead));
                } else {
                    delayTitleView.setText(context.getString(R.string.bus_lines_delay));
                }

                // The magnitude is formatted as in the content view. For example, -90 picks the
                // ahead title and gives "1 " + min text + " 30 " + sec text.
                int delay = Math.abs(bus.getCapacity());
                String text;
                if (delay > 60) { // From a minute
                    text = String.format(Locale.getDefault(),"%d ", delay/60) + context.getString(R.string.bus_lines_min) + " " + String.format(Locale.getDefault(),"%d ", delay%60) + context.getString(R.string.bus_lines_sec);
                } else {
                    text = delay + " " + context.getString(R.string.bus_lines_sec);;
                }

                delayValueView.setText(text);
            } else {
                delayValueView.setText(context.getString(R.string.string_na));
            }

            // Integer.MIN_VALUE from getRouteId shows the not-available text instead of a number.
            if (bus.getRouteId() > Integer.MIN_VALUE) {
                occupancyValueView.setText(String.valueOf(bus.getRouteId()));
            } else {
                occupancyValueView.setText(context.getString(R.string.string_na));
            }
        }
    }

    /**
     * Implemented by the owner and notified when the close area is tapped.
     */
    public interface IBottomSheetCallbacks {
        void onClose();
    }
}
