/*
 * Fills the content part of a pedestrian-zone bottom sheet from a PedestrianZoneZone: seven
 * opening-hour texts and a list of entrances that can be tapped. onFinishInflate finds the views
 * once. setupData needs those views and may be called again for another zone, because it sets each
 * section's visibility and clears the entrance list before refilling it. Each entrance row with a
 * valid location opens its coordinates through Utils.openLocation, and the exits section is always
 * hidden.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Entrance;
import com.ralnobex.model.PedestrianZoneZone;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

public class BottomSheetPedestrianZoneContent extends LinearLayout {

    private Context context;
    private BaseActivity activity;

    private LinearLayout openingHoursLayout;
    private TextView mondayText;
    private TextView tuesdayText;
    private TextView wednesdayText;
    private TextView thursdayText;
    private TextView fridayText;
    private TextView saturdayText;
    private TextView sundayText;
    private LinearLayout entriesContainer;
    private LinearLayout exitsLayout;
    private LinearLayout entriesLayout;


    public BottomSheetPedestrianZoneContent(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public BottomSheetPedestrianZoneContent(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);

        this.context = context;
        // The context must be a BaseActivity, because its inflater builds the entrance rows; any
        // other context makes this cast throw.
        this.activity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        openingHoursLayout = findViewById(R.id.ll_bts_content_opening_hours);
        // The weekday texts are looked up inside the opening-hours block rather than in the whole
        // view.
        mondayText = openingHoursLayout.findViewById(R.id.tv_opening_hours_monday_value);
        tuesdayText = openingHoursLayout.findViewById(R.id.tv_opening_hours_tuesday_value);
        wednesdayText = openingHoursLayout.findViewById(R.id.tv_opening_hours_wednesday_value);
        thursdayText = openingHoursLayout.findViewById(R.id.tv_opening_hours_thursday_value);
        fridayText = openingHoursLayout.findViewById(R.id.tv_opening_hours_friday_value);
        saturdayText = openingHoursLayout.findViewById(R.id.tv_opening_hours_saturday_value);
        sundayText = openingHoursLayout.findViewById(R.id.tv_opening_hours_sunday_value);

        entriesContainer = findViewById(R.id.ll_entries);
        LinearLayout exitsContainer = findViewById(R.id.ll_exits);
        exitsLayout = findViewById(R.id.ll_bts_content_exits);
        entriesLayout = findViewById(R.id.ll_bts_content_entries);
    }

    public void setupData(PedestrianZoneZone data) {
        if (data == null) {
            return;
        }

        // Each day's value passes through AppUtils.getTextOrNa before it is displayed; a null
        // opening-hours object hides the whole block.
        if (data.getOpeningHours() != null) {
            openingHoursLayout.setVisibility(View.VISIBLE);
            mondayText.setText(AppUtils.getTextOrNa(context, data.getOpeningHours().getMonday()));
            tuesdayText.setText(AppUtils.getTextOrNa(context, data.getOpeningHours().getTuesday()));
            wednesdayText.setText(AppUtils.getTextOrNa(context, data.getOpeningHours().getWednesday()));
            thursdayText.setText(AppUtils.getTextOrNa(context, data.getOpeningHours().getThursday()));
            fridayText.setText(AppUtils.getTextOrNa(context, data.getOpeningHours().getFriday()));
            saturdayText.setText(AppUtils.getTextOrNa(context, data.getOpeningHours().getSaturday()));
            sundayText.setText(AppUtils.getTextOrNa(context, data.getOpeningHours().getSunday()));
        } else {
            openingHoursLayout.setVisibility(View.GONE);
        }

        if (data.getEntrances() != null && data.getEntrances().size() > 0) {
            entriesLayout.setVisibility(View.VISIBLE);
            // Old rows are removed, so a second call does not append to the previous zone's list.
            entriesContainer.removeAllViews();
            for (final Entrance entrance : data.getEntrances()) {
                LinearLayout pointLayout = (LinearLayout) activity.getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_content_entrance_exit_line, null);
                TextView nameText = pointLayout.findViewById(R.id.tv_pin_name);
                nameText.setText(entrance.getName());
                // Only entrances with a valid location get a click listener. The others are still
                // listed by name but do nothing when tapped.
                if (Utils.isValidLocation(entrance.getLatitude(), entrance.getLongitude()) == true) {
                    pointLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The geo URI puts the coordinates in the query, with the entrance
                            // name in parentheses as the label.
                            String geoUrl = "geo:0,0?q=" + entrance.getLatitude() + "," + entrance.getLongitude() + " (" + entrance.getName() + ")";
                            Utils.openLocation(context, geoUrl);
                        }
                    });
                }
                entriesContainer.addView(pointLayout);
            }
        } else {
            entriesLayout.setVisibility(View.GONE);
        }

        // The exits section is hidden for every zone, whatever the data.
        exitsLayout.setVisibility(View.GONE);


    }
}
