/*
 * Shows the header of a pedestrian-zone bottom sheet: the zone's name, an opened, closed or N/A
 * state, and a close control that calls back to the owner. Views are found in onFinishInflate, and
 * setupData and setupCallbacks use them afterwards.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.PedestrianZoneZone;
import com.ralnobex.zilina.R;

public class BottomSheetPedestrianZoneHeader extends LinearLayout {

    private Context context;

    private TextView nameText;
    private LinearLayout closeLayout;
    private TextView stateText;

    private IBottomSheetCallbacks callbacks;


    public BottomSheetPedestrianZoneHeader(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public BottomSheetPedestrianZoneHeader(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);

        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameText = findViewById(R.id.tv_bts_header_pedestrian_name);
        closeLayout = findViewById(R.id.ll_bts_header_pedestrian_close);
        stateText = findViewById(R.id.tv_bts_header_pedestrian_state);
    }

    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        // A null callback object is stored, but no click listener is attached.
        if (this.callbacks == null) {
            return;
        }

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomSheetPedestrianZoneHeader.this.callbacks.onClose();
            }
        });
    }

    public void setupData(PedestrianZoneZone data) {
        if (data == null) {
            return;
        }

        nameText.setText(data.getName());

        // getActive is a nullable Boolean with three outcomes: true shows the opened string, false
        // shows the closed string, and null shows the N/A string. The null checks come first, so
        // the Boolean is never unboxed while null.
        String state =
                data.getActive() != null && data.getActive() == true
                        ? context.getString(R.string.workspace_pedestrian_zone_opened)
                        : (data.getActive() != null && data.getActive() == false
                        ? context.getString(R.string.workspace_pedestrian_zone_closed)
                        : context.getString(R.string.string_na)
                );

        stateText.setText(state);
    }

    public interface IBottomSheetCallbacks {

        void onClose();
    }

}
