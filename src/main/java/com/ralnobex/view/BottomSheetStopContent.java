/*
 * Lists a stop's upcoming departures in a bottom sheet. Each departure gets an inflated row with
 * route name, direction, scheduled time as HH:mm and an optional colored delay. With no departures
 * the list is hidden and a no-information text is shown instead. The inflater comes from the
 * hosting BaseActivity, so the context must be one or the constructor's cast throws.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Departure;
import com.ralnobex.model.Stop;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

public class BottomSheetStopContent extends LinearLayout {

    private Context context;
    private LayoutInflater layoutInflater;

    private LinearLayout departuresContainer;
    private TextView noInformationText;

    public BottomSheetStopContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetStopContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        BaseActivity baseActivity = (BaseActivity) context;
        layoutInflater = baseActivity.getLayoutInflater();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        departuresContainer = findViewById(R.id.ll_stop_information);
        noInformationText = findViewById(R.id.tv_no_stop_information);
    }

    /**
     * A null stop, null departures or an empty list all take the no-information branch. That
     * branch hides the container without clearing it, so rows are rebuilt only when there is
     * something to show.
     */
    public void setupData(Stop stop) {
        if (stop != null && stop.getDepartures() != null && !stop.getDepartures().isEmpty()) {
            departuresContainer.setVisibility(VISIBLE);
            noInformationText.setVisibility(GONE);

            departuresContainer.removeAllViews();

            for (Departure departure : stop.getDepartures()) {
                RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.layout_bts_stop_detail_departure, departuresContainer, false);
                TextView routeNameView = layout.findViewById(R.id.tv_departure_name);
                TextView routeDirectionView = layout.findViewById(R.id.tv_departure_direction);
                TextView routeScheduleTimeView = layout.findViewById(R.id.tv_departure_time);
                TextView routeDelayView = layout.findViewById(R.id.tv_departure_deviation);

                routeNameView.setText(departure.getRouteName());
                routeDirectionView.setText(departure.getDirection());
                routeScheduleTimeView.setText(Utils.formatDate(departure.getScheduleTime(), "HH:mm"));
                // Integer.MIN_VALUE marks a missing deviation, which hides the delay view.
                if (departure.getDeviation() != Integer.MIN_VALUE) {
                    routeDelayView.setTextColor(ContextCompat.getColor(context, AppUtils.getDelayColor(departure.getDeviation())));
                    // The deviation is divided by 60 with integer division, so 150 shows 2 and 59
                    // shows 0. Negative values truncate toward zero, so -90 becomes -1. The color
                    // comes from AppUtils.getDelayColor applied to the raw, undivided deviation.
                    routeDelayView.setText(context.getString(R.string.stop_bts_delay_hint, departure.getDeviation() / 60));
                    routeDelayView.setVisibility(VISIBLE);
                }
                else {
                    routeDelayView.setVisibility(GONE);
                }

                departuresContainer.addView(layout);
            }
        }
        else {
            departuresContainer.setVisibility(GONE);
            noInformationText.setVisibility(VISIBLE);
        }
    }

}
