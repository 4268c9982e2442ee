/*
 * Bottom sheet body for one Bus. It shows the getCapacity value as a delay, titled ahead or late
 * by its sign, and the getRouteId value in the occupancy row. A row is hidden when its value is
 * absent. Child views are looked up once in onFinishInflate, so setupData works only after
 * inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.Bus;
import com.ralnobex.zilina.R;

import java.util.Locale;

public class BottomSheetBusLinesContent extends LinearLayout {
    private LinearLayout delayLayout;
    private TextView delayTitleView;
    private TextView delayValueView;

    private LinearLayout occupancyLayout;
    private TextView occupancyValueView;

    private Context context;

    public BottomSheetBusLinesContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetBusLinesContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        delayLayout = findViewById(R.id.ll_bts_bus_lines_delay);
        occupancyLayout = findViewById(R.id.ll_bts_bus_lines_occupancy);

        // The value and title views are searched inside their own row layouts, not the whole
        // sheet.
        delayValueView = delayLayout.findViewById(R.id.tv_bts_bus_lines_delay_value);
        delayTitleView = delayLayout.findViewById(R.id.tv_bts_bus_lines_delay_title);

        occupancyValueView = occupancyLayout.findViewById(R.id.tv_bts_bus_lines_occupancy_value);
    }

    public void setupData(Bus bus) {

        // A null bus leaves the rows exactly as the previous call left them.
        if (bus != null) {
            // Integer.MIN_VALUE marks a missing value. Any other number, including 0, shows the
            // row.
            if (bus.getCapacity() > Integer.MIN_VALUE) {
                delayLayout.setVisibility(VISIBLE);

                // The sign only picks the title; the text below prints the magnitude.
                if (bus.getCapacity() < 0) {
                    delayTitleView.setText(context.getString(R.string.bus_lines_ahead));
                } else {
                    delayTitleView.setText(context.getString(R.string.bus_lines_delay));
                }

                int delay = Math.abs(bus.getCapacity());
                String text;
                // Values above 60 seconds are split into minutes and seconds. For example, 125
                // gives "2 " + min text + " 5 " + sec text. Exactly 60 stays in the seconds form.
                if (delay > 60) { // From a minute
                    text = String.format(Locale.getDefault(),"%d ", delay/60) + context.getString(R.string.bus_lines_min) + " " + String.format(Locale.getDefault(),"%d ", delay%60) + context.getString(R.string.bus_lines_sec);
                } else {
                    text = delay + " " + context.getString(R.string.bus_lines_sec);;
                }

                delayValueView.setText(text);
            } else {
                delayLayout.setVisibility(GONE);
            }

            // The same Integer.MIN_VALUE rule hides the occupancy row when getRouteId has no
            // value.
            if (bus.getRouteId() > Integer.MIN_VALUE) {
                occupancyLayout.setVisibility(VISIBLE);
                occupancyValueView.setText(String.valueOf(bus.getRouteId()));
            } else {
                occupancyLayout.setVisibility(GONE);
            }
        }
    }
}
